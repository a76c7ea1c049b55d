// Stand-in for Minecraft's KeyBinding / KeyMapping (class_304): a named binding with a held state and a count of presses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    /** The binding of each key, as Minecraft keeps them. */
    private static final Map<class_3675.class_306, class_304> field_1658 = new HashMap<>();
    private boolean pressed;
    private int timesPressed;

    /** The translation key and the category name and group the binding in the controls menu, which the stand-in does not have. */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        field_1658.put(type.method_1447(code), this);
    }

    /** setKeyPressed: the key went down or up. */
    public static void method_1416(class_3675.class_306 key, boolean pressed) {
        class_304 binding = field_1658.get(key);
        if (binding != null) {
            binding.pressed = pressed;
        }
    }

    /** onKeyPressed: counts one press of the key, for wasPressed. */
    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = field_1658.get(key);
        if (binding != null) {
            binding.timesPressed++;
        }
    }

    public boolean method_1434() {
        return pressed;
    }

    /** wasPressed: takes one counted press. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }
}
