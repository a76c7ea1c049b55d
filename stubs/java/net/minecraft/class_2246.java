// Stand-in for Minecraft's Blocks (class_2246): the block constants in use, each registered in Registries.BLOCK by its id.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = register("air", false);
    public static final class_2248 field_10340 = register("stone", true);
    public static final class_2248 field_10566 = register("dirt", true);
    public static final class_2248 field_37576 = register("mud", true);

    private class_2246() {
    }

    private static class_2248 register(String path, boolean solid) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_2378.method_10230(class_7923.field_41175, id, new class_2248(id, solid));
    }
}
