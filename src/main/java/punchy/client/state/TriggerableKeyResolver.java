package punchy.client.state;

import java.util.Locale;

import net.minecraft.class_3675;

/**
 * Reads the key a "triggerable" entry names as a GLFW key code: digits give the code itself, and
 * a name is a Minecraft key name ("key.keyboard.g") or its short form ("g", "left.shift").
 */
public final class TriggerableKeyResolver {
    private static final String KEYBOARD_PREFIX = "key.keyboard.";

    private TriggerableKeyResolver() {
    }

    /**
     * Returns -1 for a blank or unknown key, and for a key that is not on the keyboard (mouse
     * buttons cannot be polled as keys).
     */
    public static int resolveKeyCode(String key) {
        if (key == null || key.isBlank()) {
            return -1;
        }
        String name = key.trim().toLowerCase(Locale.ROOT);
        try {
            if (name.chars().allMatch(Character::isDigit)) {
                return Integer.parseInt(name);
            }
            if (!name.startsWith("key.")) {
                name = KEYBOARD_PREFIX + name;
            }
            class_3675.class_306 input = class_3675.method_15981(name);
            return input.method_1442() == class_3675.class_307.field_1668 ? input.method_1444() : -1;
        } catch (RuntimeException e) {
            // Minecraft throws for names it does not know.
            return -1;
        }
    }

    public static boolean matches(String key, int keyCode) {
        return keyCode >= 0 && resolveKeyCode(key) == keyCode;
    }
}
