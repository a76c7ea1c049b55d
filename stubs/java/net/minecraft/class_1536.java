// Stand-in for Minecraft's FishingBobberEntity / FishingHook (class_1536): a cast hook, owned by a player.
package net.minecraft;

public class class_1536 extends class_1297 {
    /** The owner is the player who cast it; nothing reads it back here. */
    public class_1536(class_1657 owner, class_1937 world) {
        super(world);
    }
}
