// Stand-in for Minecraft's CrossbowItem (class_1764): the item kind the mod tests with instanceof; used for its pull time
// (25 ticks) plus 3, as in Minecraft; charged while it holds projectiles, loaded with an arrow when let go fully pulled.
package net.minecraft;

import java.util.List;

public class class_1764 extends class_1792 {
    public class_1764(class_2960 id) {
        super(id, class_1839.field_8947, 28);
    }

    /** onStoppedUsing: let go after the full pull time, an uncharged crossbow loads an arrow. */
    @Override
    public boolean method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
        if (method_7881(stack, user) - remainingUseTicks < 25 || method_7781(stack)) {
            return false;
        }
        stack.components.values.put(class_9334.field_49649, new class_9278(List.of(new class_1799(class_1802.field_8107))));
        return true;
    }

    public static boolean method_7781(class_1799 stack) {
        class_9278 projectiles = stack.method_58694(class_9334.field_49649);
        return projectiles != null && !projectiles.method_57442();
    }
}
