// Stand-in for Minecraft's Enchantments (class_1893): the registry keys of the enchantments the mod looks up.
package net.minecraft;

public final class class_1893 {
    public static final class_5321<class_1887> field_9104 = key("riptide");
    public static final class_5321<class_1887> field_9120 = key("loyalty");

    private class_1893() {
    }

    private static class_5321<class_1887> key(String id) {
        return class_5321.method_29179(class_7924.field_41265, class_2960.method_60655("minecraft", id));
    }
}
