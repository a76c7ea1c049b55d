package punchy.compat;

import java.lang.reflect.Field;

import punchy.platform.Services;

/**
 * Spell Engine: its own first-person spell animations are switched off while Punchy animates the
 * first-person view, and the player's setting comes back when Punchy stops. Inactive unless that
 * mod is loaded; its client config is reached through reflection, so this class loads without it.
 */
public final class SpellEngineCompat {
    private static final String MOD_ID = "spell_engine";
    private static final String CLIENT_CLASS = "net.spell_engine.client.SpellEngineClient";

    private static boolean available;
    /** SpellEngineClient.config and its firstPersonAnimations field; null when absent. */
    private static Field clientConfig;
    private static Field firstPersonAnimations;
    private static Object firstPersonAnimationsOff;
    /** The player's setting while Punchy holds it off; null when not held. */
    private static Object savedFirstPersonAnimations;

    private SpellEngineCompat() {
    }

    public static void initialize() {
        available = false;
        if (!Services.PLATFORM.isModLoaded(MOD_ID)) {
            return;
        }
        try {
            clientConfig = Class.forName(CLIENT_CLASS).getField("config");
            firstPersonAnimations = clientConfig.getType().getField("firstPersonAnimations");
            firstPersonAnimationsOff = enumConstant(firstPersonAnimations.getType(), "NO");
            available = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            // A Spell Engine without that setting counts as absent.
            clientConfig = null;
            firstPersonAnimations = null;
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * On (Punchy animates the first-person view): Spell Engine's first-person animations are
     * switched off. Off: the player's own setting comes back.
     */
    public static void applyFirstPersonAnimations(boolean punchyAnimates) {
        if (!available) {
            return;
        }
        try {
            Object config = clientConfig.get(null);
            if (config == null) {
                return;
            }
            if (punchyAnimates && savedFirstPersonAnimations == null) {
                savedFirstPersonAnimations = firstPersonAnimations.get(config);
                firstPersonAnimations.set(config, firstPersonAnimationsOff);
            } else if (!punchyAnimates && savedFirstPersonAnimations != null) {
                firstPersonAnimations.set(config, savedFirstPersonAnimations);
                savedFirstPersonAnimations = null;
            }
        } catch (ReflectiveOperationException e) {
            // Left as it is.
        }
    }

    static Object enumConstant(Class<?> type, String name) throws NoSuchFieldException {
        if (type.getEnumConstants() != null) {
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(name)) {
                    return constant;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }
}
