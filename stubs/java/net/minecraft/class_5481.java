// Stand-in for Minecraft's OrderedText / FormattedCharSequence (class_5481): a styled run of text ready to draw.
package net.minecraft;

public final class class_5481 {
    public final String text;
    public final class_2583 style;

    private class_5481(String text, class_2583 style) {
        this.text = text;
        this.style = style;
    }

    public static class_5481 method_30747(String text, class_2583 style) {
        return new class_5481(text, style);
    }
}
