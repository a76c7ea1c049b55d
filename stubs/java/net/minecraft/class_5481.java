// Stand-in for Minecraft's OrderedText / FormattedCharSequence (class_5481): a styled run of text ready to draw.
package net.minecraft;

public final class class_5481 {
    public final String text;

    private class_5481(String text) {
        this.text = text;
    }

    /** styled: the style is only ever the empty one, so the stand-in keeps just the text. */
    public static class_5481 method_30747(String text, class_2583 style) {
        return new class_5481(text);
    }
}
