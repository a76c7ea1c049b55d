// Stand-in for Sword Blocking Mechanics' SwordBlockingHandler: whether a player is blocking with a sword. With that mod,
// swords (the minecraft:swords item tag) are used to block; the launcher makes them usable while it is loaded.
package fuzs.swordblockingmechanics.handler;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public class SwordBlockingHandler {
    private static final class_6862<class_1792> SWORDS = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "swords"));

    public static boolean isActiveItemStackBlocking(class_1657 player) {
        return player.method_6115() && player.method_6030().method_31573(SWORDS);
    }
}
