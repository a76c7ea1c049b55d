package punchy.compat.entityculling;

import java.lang.reflect.Method;

import net.minecraft.class_1536;
import net.minecraft.class_310;

import punchy.platform.Services;

/**
 * Entity Culling hides (and stops ticking) entities it finds out of sight. The local player's
 * fishing hook may sit behind a block while its line, which Punchy starts at the animated hand,
 * is in view; so each tick the hook is kept visible through the mod's Cullable timeout. Inactive
 * unless that mod is loaded; it is reached through reflection, so this class loads without it.
 */
public final class EntityCullingCompat {
    private static final String MOD_ID = "entityculling";
    /** The interface Entity Culling puts on every entity; it moved between versions. */
    private static final String[] CULLABLE_CLASSES = {
        "dev.tr7zw.entityculling.versionless.access.Cullable",
        "dev.tr7zw.entityculling.access.Cullable"
    };

    private static boolean resolved;
    private static Class<?> cullable;
    /** Cullable.setTimeout(): keeps the entity from being culled for a short while. */
    private static Method setTimeout;

    private EntityCullingCompat() {
    }

    public static void tick() {
        if (!isAvailable()) {
            return;
        }
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) {
            return;
        }
        class_1536 hook = client.field_1724.field_7513;
        if (hook == null || !cullable.isInstance(hook)) {
            return;
        }
        try {
            setTimeout.invoke(hook);
        } catch (ReflectiveOperationException e) {
            // Left to the culling.
        }
    }

    /**
     * Looks the mod and its interface up once.
     */
    private static boolean isAvailable() {
        if (!resolved) {
            resolved = true;
            if (Services.PLATFORM.isModLoaded(MOD_ID)) {
                for (String name : CULLABLE_CLASSES) {
                    try {
                        cullable = Class.forName(name);
                        setTimeout = cullable.getMethod("setTimeout");
                        break;
                    } catch (ReflectiveOperationException | LinkageError e) {
                        cullable = null;
                        setTimeout = null;
                    }
                }
            }
        }
        return setTimeout != null;
    }
}
