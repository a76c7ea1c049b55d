/*
 * Registers two key mappings and a client-tick-end callback once through Services.CLIENT. On each
 * tick it toggles a screen for each key: one key opens or closes TuningWorkbenchScreen, the other
 * PunchyConfigScreen. Until register has run, onClientTick returns immediately.
 */
package punchy.client.tuning;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import punchy.client.config.PunchyConfigScreen;
import punchy.platform.Services;

/**
 * Client-only keybinds: F9 toggles the Tuning Workbench; F8 toggles the Punchy config.
 */
public final class TuningEditorKeybinds {
    private static final String CATEGORY = "key.categories.punchy.tuning_editor";
    private static class_304 openEditorKey;
    private static class_304 openConfigKey;
    /**
     * Makes repeated register calls no-ops. It also stops onClientTick from touching the
     * still-null key fields.
     */
    private static boolean registered = false;

    private TuningEditorKeybinds() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        openEditorKey = new class_304(
                "key.punchy.tuning.open_editor",
                class_3675.class_307.field_1668,
                298,
                CATEGORY
        );
        openConfigKey = new class_304(
                "key.punchy.open_config",
                class_3675.class_307.field_1668,
                297,
                CATEGORY
        );
        Services.CLIENT.registerKeyMapping(openEditorKey);
        Services.CLIENT.registerKeyMapping(openConfigKey);
        Services.CLIENT.registerClientTickEnd(TuningEditorKeybinds::onClientTick);
        // Set last, after both mappings and the tick callback are registered.
        registered = true;
    }

    private static void onClientTick(class_310 client) {
        if (client == null || !registered) {
            return;
        }
        // Repeats the toggle for as long as method_1436 returns true. An even number of true
        // results in one tick leaves the screen as it was.
        while (openEditorKey.method_1436()) {
            if (client.field_1755 instanceof TuningWorkbenchScreen) {
                client.method_1507(null);
            } else {
                client.method_1507(new TuningWorkbenchScreen());
            }
        }
        while (openConfigKey.method_1436()) {
            if (client.field_1755 instanceof PunchyConfigScreen) {
                client.method_1507(null);
            } else {
                // The screen that is open at the moment of the press, possibly null, is passed to
                // the config screen's constructor.
                client.method_1507(new PunchyConfigScreen(client.field_1755));
            }
        }
    }
}
