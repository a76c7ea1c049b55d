package punchy.client.state;

import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Holds back the screen a block interaction opens while its clip plays. schedule starts a delay
 * (seconds, the interaction entry's interfaceDelay); a screen opened before it runs out is kept
 * and opened by tick once it has. All state is static.
 */
public final class InterfaceDelayState {
    /** One client tick, in seconds. */
    private static final float TICK_SECONDS = 0.05f;

    private static float remainingSeconds;
    private static class_437 heldScreen;

    private InterfaceDelayState() {
    }

    /**
     * A longer delay already running is kept.
     */
    public static void schedule(float delaySeconds) {
        remainingSeconds = Math.max(remainingSeconds, delaySeconds);
    }

    /**
     * Asked by the client's setScreen hook. Returns true when the screen is held back (the open
     * is then cancelled). Closing (null) during the delay drops a held screen. Without a player
     * nothing is held and the delay ends, so menus outside a world always open.
     */
    public static boolean holdScreen(class_310 client, class_437 screen) {
        if (remainingSeconds <= 0.0f) {
            return false;
        }
        if (client == null || client.field_1724 == null) {
            remainingSeconds = 0.0f;
            heldScreen = null;
            return false;
        }
        heldScreen = screen;
        return screen != null;
    }

    public static void tick(class_310 client) {
        if (remainingSeconds <= 0.0f) {
            return;
        }
        remainingSeconds -= TICK_SECONDS;
        if (remainingSeconds > 0.0f) {
            return;
        }
        remainingSeconds = 0.0f;
        class_437 screen = heldScreen;
        heldScreen = null;
        // The delay is over before the screen is set, so the hook lets it through.
        if (screen != null && client != null) {
            client.method_1507(screen);
        }
    }
}
