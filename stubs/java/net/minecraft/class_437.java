// Stand-in for Minecraft's Screen (class_437): holds widgets, draws them into a DrawContext and routes input to them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): called by the client when the screen is shown; runs init() the first time only, as Minecraft does. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = new class_327();
        this.field_22789 = width;
        this.field_22790 = height;
        if (!initialized) {
            method_25426();
        }
        initialized = true;
    }

    /** init(): the subclass builds its widgets here. */
    protected void method_25426() {
    }

    /** removed(): called by the client when another screen replaces this one. */
    public void method_25432() {
    }

    /** tick(): called by the client every tick while shown. */
    public void method_25393() {
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** renderBackground: blur, then the in-game backdrop (the stand-in has no menu background texture). */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        method_57734();
        method_52752(context);
    }

    /** renderInGameBackground: Minecraft's dark gradient, drawn here as a fill of its top colour. */
    public void method_52752(class_332 context) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    /** applyBlur: a post effect of the game renderer, which the stand-in does not run. */
    protected void method_57734() {
    }

    protected <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        if (child instanceof class_4068 drawable) {
            drawables.remove(drawable);
        }
        children.remove(child);
    }

    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    public List<? extends class_364> method_25396() {
        return children;
    }

    public void method_25395(class_364 element) {
        if (focused == element) {
            return;
        }
        if (focused != null) {
            focused.method_25365(false);
        }
        if (element != null) {
            element.method_25365(true);
        }
        focused = element;
    }

    @Override
    public void method_25365(boolean focus) {
        if (!focus) {
            method_25395(null);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) {
                return focused.method_25406(mouseX, mouseY, button);
            }
        }
        class_364 hovered = hoveredChild(mouseX, mouseY);
        return hovered != null && hovered.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        class_364 hovered = hoveredChild(mouseX, mouseY);
        return hovered != null && hovered.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /** Escape (256) closes the screen; other keys go to the focused child. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    private class_364 hoveredChild(double mouseX, double mouseY) {
        for (class_364 child : children) {
            if (child.method_25405(mouseX, mouseY)) {
                return child;
            }
        }
        return null;
    }
}
