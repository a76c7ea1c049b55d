// Stand-in for Minecraft's ConfirmScreen (class_410): a title, a message and yes/no buttons that answer a callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_410 extends class_437 {
    /** Minecraft's BooleanConsumer (fastutil), which is a Consumer<Boolean>. */
    protected final Consumer<Boolean> field_2403;
    private final class_2561 message;
    private final class_2561 yesText;
    private final class_2561 noText;

    public class_410(Consumer<Boolean> callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
        super(title);
        this.field_2403 = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        int y = field_22790 / 6 + 96;
        method_37063(class_4185.method_46430(yesText, b -> field_2403.accept(true)).method_46433(field_22789 / 2 - 155, y).method_46437(150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, b -> field_2403.accept(false)).method_46433(field_22789 / 2 + 5, y).method_46437(150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFFFF);
        // The message is drawn as one centred line. Minecraft wraps it to the screen width less
        // 50.
        context.method_27534(field_22793, message, field_22789 / 2, 90, 0xFFFFFFFF);
    }

    /** Escape answers "no". */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            field_2403.accept(false);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
