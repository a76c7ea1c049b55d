package punchy.compat;

import java.lang.reflect.Method;

import net.minecraft.class_310;

import punchy.config.PunchyConfig;
import punchy.platform.Services;

/**
 * Works alongside the First-person Model mod (id "firstperson"), which draws the player's own body
 * in first person. The mod is found through the platform's loaded-mod check; without it everything
 * here stays inactive. With it, its published API class is reached by reflection, so nothing here
 * needs that mod to load.
 */
public final class FirstPersonModelCompat {
    private static final String MOD_ID = "firstperson";
    private static final String API_CLASS = "dev.tr7zw.firstperson.api.FirstPersonAPI";

    private static boolean resolved;
    private static Method isEnabled;
    private static Method isRenderingPlayer;
    private static boolean hideHands;

    private FirstPersonModelCompat() {
    }

    /**
     * True while that mod is drawing the player model in first person.
     */
    public static boolean isRenderingPlayer() {
        return isAvailable() && call(isRenderingPlayer);
    }

    /**
     * True while that mod is switched on and the view is first person: the player's body is drawn
     * then, so it should take the third-person animations.
     */
    public static boolean shouldApplyThirdPersonAnimations(class_310 client) {
        return isAvailable() && client != null && client.field_1690.method_31044().method_31034() && call(isEnabled);
    }

    /**
     * Once a tick: the hands are hidden while that mod shows the body and the player looks down by
     * at least the configured pitch, where the body's own arms come into view.
     */
    public static void tick(class_310 client) {
        hideHands = PunchyConfig.firstPersonModelHideEnabled()
                && shouldApplyThirdPersonAnimations(client)
                && client.field_1724 != null
                && client.field_1724.method_36455() >= PunchyConfig.getFirstPersonModelHidePitch();
    }

    public static boolean shouldHideHands() {
        return hideHands;
    }

    /**
     * Looks the mod and its API up once. A missing API method leaves the compat inactive.
     */
    private static boolean isAvailable() {
        if (!resolved) {
            resolved = true;
            if (Services.PLATFORM.isModLoaded(MOD_ID)) {
                try {
                    Class<?> api = Class.forName(API_CLASS);
                    isEnabled = api.getMethod("isEnabled");
                    isRenderingPlayer = api.getMethod("isRenderingPlayer");
                } catch (ReflectiveOperationException | LinkageError e) {
                    isEnabled = null;
                    isRenderingPlayer = null;
                }
            }
        }
        return isEnabled != null && isRenderingPlayer != null;
    }

    private static boolean call(Method method) {
        try {
            return Boolean.TRUE.equals(method.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
