// Stand-in for Minecraft's SliderWidget / AbstractSliderButton (class_357): a 0..1 value set by clicking or arrow keys.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    /** updateMessage: the subclass sets the message from the value. */
    protected abstract void method_25346();

    /** applyValue: the subclass acts on a changed value. */
    protected abstract void method_25344();

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        boolean lit = field_22762 || method_25370();
        context.method_52706(class_2960.method_60655("minecraft", lit ? "widget/slider_highlighted" : "widget/slider"),
                method_46426(), method_46427(), field_22758, field_22759);
        context.method_52706(class_2960.method_60655("minecraft", lit ? "widget/slider_handle_highlighted" : "widget/slider_handle"),
                method_46426() + (int) (field_22753 * (field_22758 - 8)), method_46427(), 8, field_22759);
        drawMessage(context);
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    /** Left (263) and right (262) arrows move the handle by one pixel's worth. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 263 || keyCode == 262) {
            setValue(field_22753 + (keyCode == 263 ? -1.0 : 1.0) / (field_22758 - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (method_46426() + 4)) / (field_22758 - 8));
    }

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }
}
