// Stand-in for Minecraft's StatusEffects / MobEffects (class_1294): the status effect holders the mod checks.
package net.minecraft;

public final class class_1294 {
    public static final class_6880<class_1291> field_5919 = new class_6880<>(
            class_5321.method_29179(class_7924.field_41208, class_2960.method_60655("minecraft", "blindness")), new class_1291());

    private class_1294() {
    }
}
