// Stand-in for Minecraft's ParticleTypes (class_2398): the particle types in use, registered by id.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11202 = register("splash");
    public static final class_2400 field_11205 = register("crit");

    private class_2398() {
    }

    private static class_2400 register(String path) {
        return class_2378.method_10230(class_7923.field_41180, class_2960.method_60655("minecraft", path), new class_2400());
    }
}
