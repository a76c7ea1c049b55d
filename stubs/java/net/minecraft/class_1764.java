// Stand-in for Minecraft's CrossbowItem (class_1764): the item kind the mod tests with instanceof; used for its pull time
// (25 ticks) plus 3, as in Minecraft; charged while it holds projectiles.
package net.minecraft;

public class class_1764 extends class_1792 {
    public class_1764(class_2960 id) {
        super(id, class_1839.field_8947, 28);
    }

    public static boolean method_7781(class_1799 stack) {
        class_9278 projectiles = stack.method_58694(class_9334.field_49649);
        return projectiles != null && !projectiles.method_57442();
    }
}
