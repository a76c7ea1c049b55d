// Stand-in for Minecraft's InputUtil / InputConstants (class_3675): key codes and names, and the raw key state in a public set.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class class_3675 {
    /** Keyboard key codes (GLFW) currently held down; set by the launcher or tests in place of GLFW. */
    public static final Set<Integer> heldKeys = new HashSet<>();
    /** Minecraft's key names ("key.keyboard.g", "key.mouse.left") and their codes. */
    private static final Map<String, class_306> NAMED = new HashMap<>();

    static {
        for (int i = 0; i < 26; i++) {
            name("key.keyboard." + (char) ('a' + i), class_307.field_1668, 65 + i);
        }
        for (int i = 0; i < 10; i++) {
            name("key.keyboard." + i, class_307.field_1668, 48 + i);
            name("key.keyboard.keypad." + i, class_307.field_1668, 320 + i);
        }
        for (int i = 1; i <= 25; i++) {
            name("key.keyboard.f" + i, class_307.field_1668, 289 + i);
        }
        String[] keys = ("unknown=-1 apostrophe=39 backslash=92 comma=44 equal=61 grave.accent=96 left.bracket=91 minus=45 "
                + "period=46 right.bracket=93 semicolon=59 slash=47 space=32 tab=258 left.alt=342 left.control=341 "
                + "left.shift=340 left.win=343 right.alt=346 right.control=345 right.shift=344 right.win=347 enter=257 "
                + "escape=256 backspace=259 delete=261 end=269 home=268 insert=260 page.down=267 page.up=266 caps.lock=280 "
                + "pause=284 scroll.lock=281 menu=348 print.screen=283 world.1=161 world.2=162 num.lock=282 up=265 down=264 "
                + "left=263 right=262 keypad.add=334 keypad.decimal=330 keypad.enter=335 keypad.equal=336 "
                + "keypad.multiply=332 keypad.divide=331 keypad.subtract=333").split(" ");
        for (String key : keys) {
            String[] pair = key.split("=");
            name("key.keyboard." + pair[0], class_307.field_1668, Integer.parseInt(pair[1]));
        }
        name("key.mouse.left", class_307.field_1672, 0);
        name("key.mouse.right", class_307.field_1672, 1);
        name("key.mouse.middle", class_307.field_1672, 2);
    }

    private class_3675() {
    }

    private static void name(String name, class_307 type, int code) {
        NAMED.put(name, type.method_1447(code));
    }

    /** isKeyPressed(window handle, key code) */
    public static boolean method_15987(long window, int code) {
        return heldKeys.contains(code);
    }

    /** fromTranslationKey: a named key, or "<type prefix>.<number>"; throws for anything else, as Minecraft does. */
    public static class_306 method_15981(String name) {
        class_306 named = NAMED.get(name);
        if (named != null) {
            return named;
        }
        for (class_307 type : class_307.values()) {
            if (name.startsWith(type.prefix + ".")) {
                int number = Integer.parseInt(name.substring(type.prefix.length() + 1));
                return type.method_1447(type == class_307.field_1672 ? number - 1 : number);
            }
        }
        throw new IllegalArgumentException("Unknown key name: " + name);
    }

    /** Type: KEYSYM, SCANCODE, MOUSE. */
    public enum class_307 {
        field_1668("key.keyboard"), field_1671("scancode"), field_1672("key.mouse");

        private final String prefix;

        class_307(String prefix) {
            this.prefix = prefix;
        }

        /** createFromCode */
        public class_306 method_1447(int code) {
            // Each call here builds a new Key, matched by equals. Minecraft caches one Key per
            // type and code.
            return new class_306(this, code);
        }
    }

    /** Key: an input type and code. */
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        private class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public class_307 method_1442() {
            return type;
        }

        public int method_1444() {
            return code;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_306 other && other.type == type && other.code == code;
        }

        @Override
        public int hashCode() {
            return 31 * type.hashCode() + code;
        }
    }
}
