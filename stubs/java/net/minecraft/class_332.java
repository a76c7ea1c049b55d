// Stand-in for Minecraft's DrawContext / GuiGraphics (class_332): records every GUI draw call as an entry instead of drawing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** One recorded draw call: kind "fill", "text", "sprite" or "item", its box, colour and text (sprite or item id). */
    public record Entry(String kind, int x1, int y1, int x2, int y2, int color, String text) {
    }

    public final List<Entry> entries = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        entries.add(new Entry("fill", Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color, null));
    }

    public void method_25292(int x1, int x2, int y, int color) {
        method_25294(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void method_25301(int x, int y1, int y2, int color) {
        method_25294(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    /** drawGuiTexture: a widget sprite stretched over the box. */
    public void method_52706(class_2960 sprite, int x, int y, int width, int height) {
        entries.add(new Entry("sprite", x, y, x + width, y + height, -1, sprite.toString()));
    }

    /** The text drawing calls return the x just past the text. */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        int width = textRenderer.method_1727(text);
        entries.add(new Entry("text", x, y, x + width, y + textRenderer.field_2000, color, text));
        return x + width;
    }

    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_25303(textRenderer, text.getString(), x, y, color);
    }

    public int method_51430(class_327 textRenderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return method_25303(textRenderer, text.text, x, y, color);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String string = text.getString();
        method_25303(textRenderer, string, centerX - textRenderer.method_1727(string) / 2, y, color);
    }

    /** drawItem: a 16x16 item icon, recorded with the item's registry id. */
    public void method_51427(class_1799 stack, int x, int y) {
        if (!stack.method_7960()) {
            entries.add(new Entry("item", x, y, x + 16, y + 16, -1, String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()))));
        }
    }
}
