// Stand-in for Minecraft's ClickableWidget / AbstractWidget (class_339): a box with a message that is clicked, dragged and drawn.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {
    protected static final class_327 FONT = new class_327();
    private int field_22760;
    private int field_22761;
    protected int field_22758;
    protected int field_22759;
    private class_2561 field_22754;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    protected boolean field_22762;
    private boolean focused;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.field_22754 = message;
    }

    public int method_46426() {
        return field_22760;
    }

    public int method_46427() {
        return field_22761;
    }

    public void method_46421(int x) {
        field_22760 = x;
    }

    public void method_46419(int y) {
        field_22761 = y;
    }

    public int method_25368() {
        return field_22758;
    }

    public int method_25364() {
        return field_22759;
    }

    public void method_25358(int width) {
        field_22758 = width;
    }

    public void method_53533(int height) {
        field_22759 = height;
    }

    public class_2561 method_25369() {
        return field_22754;
    }

    public void method_25355(class_2561 message) {
        field_22754 = message;
    }

    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            field_22762 = within(mouseX, mouseY);
            method_48579(context, mouseX, mouseY, delta);
        }
    }

    /** renderWidget: draws the widget once it is known to be visible. */
    protected abstract void method_48579(class_332 context, int mouseX, int mouseY, float delta);

    /** Draws the message centred in the box, white when active and grey when not. */
    protected void drawMessage(class_332 context) {
        context.method_27534(FONT, field_22754, field_22760 + field_22758 / 2, field_22761 + (field_22759 - 8) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** onClick: a left click landed on the active widget. */
    public void method_25348(double mouseX, double mouseY) {
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Minecraft plays the button click sound before calling onClick; this stub only calls
        // onClick.
        if (field_22763 && field_22764 && button == 0 && within(mouseX, mouseY)) {
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return button == 0;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && within(mouseX, mouseY);
    }

    private boolean within(double mouseX, double mouseY) {
        return mouseX >= field_22760 && mouseY >= field_22761 && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25370() {
        return focused;
    }
}
