// Stand-in for Sword Blocking Mechanics' SwordBlockingHandler: whether a player is blocking with a sword.
package fuzs.swordblockingmechanics.handler;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1657;
import net.minecraft.class_1792;

public class SwordBlockingHandler {
    /** The items that can block (the mod's item tag); tests and the launcher fill it. */
    public static final Set<class_1792> BLOCKING_ITEMS = new HashSet<>();

    public static boolean isActiveItemStackBlocking(class_1657 player) {
        return player.method_6115() && BLOCKING_ITEMS.contains(player.method_6030().method_7909());
    }
}
