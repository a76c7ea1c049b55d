// Stand-in for Minecraft's TextRenderer / Font (class_327): a fixed-pitch font, 6 px per character and 9 px tall.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    /** trimToWidth: the longest prefix that fits in maxWidth. */
    public String method_27523(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / 6)));
    }
}
