// Stand-in for Minecraft's TextFieldWidget / EditBox (class_342): a one-line text box that takes typed characters when focused.
package net.minecraft;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public String method_1882() {
        return text;
    }

    /** setText: cut to the maximum length. */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** Printable characters (not the section sign or DEL) are appended while the box is shown and focused. */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || chr < ' ' || chr == 127 || chr == '\u00a7') {
            return false;
        }
        method_1852(text + chr);
        return true;
    }

    /** Backspace (259) erases the last character while the box is shown and focused. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !method_25370() || keyCode != 259) {
            return false;
        }
        if (!text.isEmpty()) {
            text = text.substring(0, text.length() - 1);
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_52706(class_2960.method_60655("minecraft", method_25370() ? "widget/text_field_highlighted" : "widget/text_field"),
                method_46426(), method_46427(), field_22758, field_22759);
        context.method_25303(textRenderer, text, method_46426() + 4, method_46427() + (field_22759 - 8) / 2, 0xFFE0E0E0);
    }
}
