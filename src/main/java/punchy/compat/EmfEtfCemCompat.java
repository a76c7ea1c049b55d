package punchy.compat;

import java.lang.reflect.Field;

import net.minecraft.class_2960;
import net.minecraft.class_3300;

import punchy.platform.Services;

/**
 * Entity Model Features (with Entity Texture Features, which it runs on) draws custom entity models
 * (CEM) from resource packs, the player's included, and would also run a custom player model's
 * animations on the first-person hand that Punchy poses. On each reload, while the packs hold a
 * custom player model, EMF is told to leave the first-person hand alone; without one, the player's
 * own EMF setting comes back. Inactive unless EMF is loaded; EMF is reached through reflection, so
 * this class loads without it.
 */
public final class EmfEtfCemCompat {
    private static final String MOD_ID = "entity_model_features";
    private static final String EMF_CLASS = "traben.entity_model_features.EMF";
    private static final String PREVENT_HAND_FIELD = "preventFirstPersonHandAnimating";
    /** Where EMF looks for the player's custom models: its own folder, then the OptiFine one. */
    private static final String[] PLAYER_MODELS = {
        "emf/cem/player.jem", "emf/cem/player_slim.jem",
        "optifine/cem/player.jem", "optifine/cem/player_slim.jem"
    };

    /** The player's EMF setting while Punchy holds it on; null when not held. */
    private static Boolean savedPreventHandAnimating;

    private EmfEtfCemCompat() {
    }

    public static void onResourceReload(class_3300 resourceManager) {
        if (resourceManager == null || !Services.PLATFORM.isModLoaded(MOD_ID)) {
            return;
        }
        try {
            Object handler = Class.forName(EMF_CLASS).getMethod("config").invoke(null);
            Object config = handler.getClass().getMethod("getConfig").invoke(handler);
            Field preventHand = config.getClass().getField(PREVENT_HAND_FIELD);
            boolean customPlayerModel = hasCustomPlayerModel(resourceManager);
            if (customPlayerModel && savedPreventHandAnimating == null) {
                savedPreventHandAnimating = preventHand.getBoolean(config);
                preventHand.setBoolean(config, true);
            } else if (!customPlayerModel && savedPreventHandAnimating != null) {
                preventHand.setBoolean(config, savedPreventHandAnimating);
                savedPreventHandAnimating = null;
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // An EMF without that setting is left as it is.
        }
    }

    private static boolean hasCustomPlayerModel(class_3300 resourceManager) {
        for (String path : PLAYER_MODELS) {
            if (resourceManager.method_14486(class_2960.method_60655("minecraft", path)).isPresent()) {
                return true;
            }
        }
        return false;
    }
}
