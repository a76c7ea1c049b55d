// Stand-in for Minecraft's Text / Component (class_2561): literal or translatable text with appended siblings.
package net.minecraft;

public interface class_2561 {
    /** The plain string, with translation keys resolved through the mod's en_us.json. */
    String getString();

    class_5250 method_27661();

    static class_5250 method_43470(String text) {
        return new class_5250(text, null, new Object[0]);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(null, key, new Object[0]);
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(null, key, args);
    }

    static class_5250 method_43473() {
        return method_43470("");
    }
}
