// Stand-in for Minecraft's Registries / BuiltInRegistries (class_7923): the built-in registries in use.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197, class_2960.method_60655("minecraft", "air"));
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254, class_2960.method_60655("minecraft", "air"));
    public static final class_2378<class_2396<?>> field_41180 = new class_2378<>(class_7924.field_41210);

    static {
        // Bootstrap: reading a constant initializes Items, Blocks and ParticleTypes, which register their values here.
        Object[] bootstrap = {class_1802.field_8162, class_2246.field_10124, class_2398.field_11205};
    }

    private class_7923() {
    }
}
