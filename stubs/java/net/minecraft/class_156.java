// Stand-in for Minecraft's Util (class_156): the platform's file/link opener, which here records what it is asked to open
// for the launcher to tell.
package net.minecraft;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class class_156 {
    /** What the opener was asked to open since the launcher last told, in order; nothing is really opened. */
    public static final List<Object> opened = new ArrayList<>();

    private class_156() {
    }

    public static class_158 method_668() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return class_158.field_1133;
        }
        if (name.contains("mac")) {
            return class_158.field_1137;
        }
        if (name.contains("solaris") || name.contains("sunos")) {
            return class_158.field_1134;
        }
        return name.contains("linux") || name.contains("unix") ? class_158.field_1135 : class_158.field_1132;
    }

    /** OperatingSystem: LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN. */
    public enum class_158 {
        field_1135, field_1134, field_1133, field_1137, field_1132;

        public void method_60932(Path path) {
            opened.add(path);
        }
    }
}
