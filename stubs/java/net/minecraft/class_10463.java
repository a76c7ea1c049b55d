// Stand-in for Minecraft's FishingRodCastProperty / FishingRodCast (class_10463): the "fishing_rod/cast" item-model condition.
package net.minecraft;

public class class_10463 {
    /** getValue: the holder has a hook out and this very stack is in the arm holding the rod. */
    public boolean method_65638(class_1799 stack, class_638 world, class_1309 entity, int seed, class_811 displayContext) {
        if (entity instanceof class_1657 player && player.field_7513 != null) {
            return player.method_61420(class_906.method_65567(player)) == stack;
        }
        return false;
    }
}
