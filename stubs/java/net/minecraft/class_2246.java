// Stand-in for Minecraft's Blocks (class_2246): the block constants in use, each registered in Registries.BLOCK by its id,
// and a few blocks that have a use in the game, registered by id only (the launcher targets them by id).
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = register("air", false, false);
    public static final class_2248 field_10340 = register("stone", true, false);
    public static final class_2248 field_37576 = register("mud", true, false);

    static {
        register("chest", true, true);
        register("barrel", true, true);
        register("crafting_table", true, true);
        register("furnace", true, true);
        register("oak_door", true, true);
        register("lever", false, true);
        register("stone_button", false, true);
    }

    private class_2246() {
    }

    private static class_2248 register(String path, boolean solid, boolean usable) {
        class_2960 id = class_2960.method_60655("minecraft", path);
        return class_2378.method_10230(class_7923.field_41175, id, new class_2248(id, solid, usable));
    }
}
