package punchy.compat;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_1268;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.config.PunchyConfig;
import punchy.platform.Services;

/**
 * Sword Blocking Mechanics: whether the player is blocking with a sword, so the
 * "sword_blocking_compat" clip plays for that hand. Inactive unless that mod is loaded and the
 * compat setting is on; the mod is reached through reflection, so this class loads without it.
 */
public final class SwordBlockingMechanicsCompat {
    private static final String MOD_ID = "swordblockingmechanics";
    /** The blocking handler moved between versions. */
    private static final String[] HANDLER_CLASSES = {
        "fuzs.swordblockingmechanics.handler.SwordBlockingHandler",
        "fuzs.swordblockingmechanics.common.handler.SwordBlockingHandler"
    };

    /** SwordBlockingHandler.isActiveItemStackBlocking(player); null when the mod is absent. */
    private static Method isActiveItemStackBlocking;

    private SwordBlockingMechanicsCompat() {
    }

    public static void initialize() {
        isActiveItemStackBlocking = null;
        if (!Services.PLATFORM.isModLoaded(MOD_ID)) {
            return;
        }
        for (String name : HANDLER_CLASSES) {
            try {
                for (Method method : Class.forName(name).getMethods()) {
                    if (method.getName().equals("isActiveItemStackBlocking")
                            && Modifier.isStatic(method.getModifiers())
                            && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(class_746.class)) {
                        isActiveItemStackBlocking = method;
                        return;
                    }
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // Try the next location.
            }
        }
    }

    /**
     * True while the player blocks with a sword held in {@code hand}.
     */
    public static boolean shouldUseBlockingAnimation(class_310 client, class_1268 hand) {
        if (isActiveItemStackBlocking == null || !PunchyConfig.isSwordBlockingCompatEnabled()
                || client == null || client.field_1724 == null || hand == null) {
            return false;
        }
        class_746 player = client.field_1724;
        if (!player.method_6115() || player.method_6058() != hand) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(isActiveItemStackBlocking.invoke(null, player));
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
