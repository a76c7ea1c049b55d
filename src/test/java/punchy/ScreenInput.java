package punchy;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3675;
import net.minecraft.class_437;

/** Test helper: the player's input, as the game passes it on: keys, and clicks, drags and typing on labelled widgets. */
public final class ScreenInput {
    private ScreenInput() {}

    /** One press of a key ("key.keyboard.f8"), then the client's end tick: an open screen takes it, else the key mappings. */
    public static void press(class_310 client, String name) {
        class_3675.class_306 key = class_3675.method_15981(name);
        if (client.field_1755 != null) {
            client.field_1755.method_25404(key.method_1444(), 0, 0);
        } else {
            class_304.method_1416(key, true);
            class_304.method_1420(key);
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        class_304.method_1416(key, false);
    }

    /** The labels of the screen's shown widgets. */
    public static List<String> labels(class_437 screen) {
        return screen.method_25396().stream().filter(c -> c instanceof class_339 w && w.field_22764)
                .map(c -> ((class_339) c).method_25369().getString()).toList();
    }

    /** The first shown widget whose label starts with {@code label}. */
    public static class_339 widget(class_437 screen, String label) {
        return (class_339) screen.method_25396().stream()
                .filter(c -> c instanceof class_339 w && w.field_22764 && w.method_25369().getString().startsWith(label))
                .findFirst().orElseThrow(() -> new AssertionError("No widget " + label + " in " + labels(screen)));
    }

    public static void click(class_437 screen, String label) {
        class_339 w = widget(screen, label);
        double x = w.method_46426() + w.method_25368() / 2.0;
        double y = w.method_46427() + w.method_25364() / 2.0;
        screen.method_25402(x, y, 0);
        screen.method_25406(x, y, 0);
    }

    /** Presses the slider in its middle, drags the handle to {@code fraction} of its track and lets go. */
    public static void drag(class_437 screen, String label, double fraction) {
        class_339 w = widget(screen, label);
        double from = w.method_46426() + w.method_25368() / 2.0;
        double to = w.method_46426() + 4 + fraction * (w.method_25368() - 8);
        double y = w.method_46427() + w.method_25364() / 2.0;
        screen.method_25402(from, y, 0);
        screen.method_25403(to, y, 0, to - from, 0);
        screen.method_25406(to, y, 0);
    }

    /** Clicks the text field, erases its text with backspace and types {@code text}. */
    public static void type(class_437 screen, String label, String text) {
        click(screen, label);
        while (!((class_342) widget(screen, label)).method_1882().isEmpty()) {
            screen.method_25404(259, 0, 0);
        }
        text.chars().forEach(c -> screen.method_25400((char) c, 0));
    }
}
