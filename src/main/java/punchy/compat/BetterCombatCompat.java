package punchy.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_746;

import punchy.platform.Services;

/**
 * Better Combat: which stacks it treats as weapons, and handing the first-person view to Punchy
 * (vanilla item display, no attack animation, no item poses) while Punchy animates. Inactive
 * unless that mod is loaded; every call into it goes through reflection, so this class loads
 * without it.
 */
public final class BetterCombatCompat {
    private static final String MOD_ID = "bettercombat";
    /** The client config holder moved between versions. */
    private static final String[] CLIENT_MOD_CLASSES = {
        "net.bettercombat.client.BetterCombatClientMod",
        "net.bettercombat.client.BetterCombatClient"
    };
    /** The item pose layers Better Combat adds to the client player. */
    private static final String[] ITEM_POSE_FIELDS = {"mainHandItemPose", "offHandItemPose"};

    private static boolean available;
    /** WeaponRegistry.getAttributes(ItemStack): non-null for a weapon. */
    private static Method getAttributes;
    /** The client config object's holder field and its firstPersonAnimations field; null when absent. */
    private static Field clientConfig;
    private static Field firstPersonAnimations;
    private static Object firstPersonAnimationsOff;
    /** The player's setting while Punchy holds it off; null when not held. */
    private static Object savedFirstPersonAnimations;
    /** PlayerAttackAnimatable and its stopAttackAnimation(float); null when absent. */
    private static Class<?> attackAnimatable;
    private static Method stopAttackAnimation;
    private static Class<?> itemPosePlayerClass;
    private static List<Field> itemPoseFields = List.of();

    private BetterCombatCompat() {
    }

    public static void initialize() {
        available = false;
        if (!Services.PLATFORM.isModLoaded(MOD_ID)) {
            return;
        }
        try {
            getAttributes = Class.forName("net.bettercombat.logic.WeaponRegistry").getMethod("getAttributes", class_1799.class);
            available = true;
        } catch (ReflectiveOperationException | LinkageError e) {
            // A Better Combat without its weapon registry counts as absent.
            return;
        }
        for (String name : CLIENT_MOD_CLASSES) {
            try {
                clientConfig = Class.forName(name).getField("config");
                firstPersonAnimations = clientConfig.getType().getField("firstPersonAnimations");
                firstPersonAnimationsOff = SpellEngineCompat.enumConstant(firstPersonAnimations.getType(), "NO");
                break;
            } catch (ReflectiveOperationException | LinkageError e) {
                clientConfig = null;
                firstPersonAnimations = null;
            }
        }
        try {
            attackAnimatable = Class.forName("net.bettercombat.client.animation.PlayerAttackAnimatable");
            stopAttackAnimation = attackAnimatable.getMethod("stopAttackAnimation", float.class);
        } catch (ReflectiveOperationException | LinkageError e) {
            attackAnimatable = null;
        }
    }

    public static boolean isAvailable() {
        return available;
    }

    /**
     * True when Better Combat has weapon attributes for the stack.
     */
    public static boolean isWeaponStack(class_1799 stack) {
        if (!available || stack == null || stack.method_7960()) {
            return false;
        }
        try {
            return getAttributes.invoke(null, stack) != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /**
     * On: Better Combat's first-person animations are switched off, so the first-person view is
     * the vanilla one that Punchy draws. Off: the player's own setting comes back.
     */
    public static void applyVanillaItemDisplay(boolean vanilla) {
        if (!available || firstPersonAnimations == null) {
            return;
        }
        try {
            Object config = clientConfig.get(null);
            if (config == null) {
                return;
            }
            if (vanilla && savedFirstPersonAnimations == null) {
                savedFirstPersonAnimations = firstPersonAnimations.get(config);
                firstPersonAnimations.set(config, firstPersonAnimationsOff);
            } else if (!vanilla && savedFirstPersonAnimations != null) {
                firstPersonAnimations.set(config, savedFirstPersonAnimations);
                savedFirstPersonAnimations = null;
            }
        } catch (ReflectiveOperationException e) {
            // Left as it is.
        }
    }

    /**
     * Ends any Better Combat attack animation on the player at once.
     */
    public static void forceStopAttackAnimation(class_746 player) {
        if (!available || attackAnimatable == null || !attackAnimatable.isInstance(player)) {
            return;
        }
        try {
            stopAttackAnimation.invoke(player, 0.0f);
        } catch (ReflectiveOperationException e) {
            // Left playing.
        }
    }

    /**
     * Clears the weapon item poses Better Combat sets on the player's hands (it sets them again
     * each tick, so this is called each tick).
     */
    public static void suppressItemPoses(class_746 player) {
        if (!available || player == null) {
            return;
        }
        boolean leftHanded = player.method_6068() == class_1306.field_6182;
        for (Field field : resolveItemPoseFields(player.getClass())) {
            try {
                Object pose = field.get(player);
                if (pose == null) {
                    continue;
                }
                for (Method method : pose.getClass().getMethods()) {
                    if (method.getName().equals("setPose") && method.getParameterCount() == 2
                            && method.getParameterTypes()[1] == boolean.class) {
                        method.invoke(pose, null, leftHanded);
                        break;
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // That pose layer is left alone.
            }
        }
    }

    private static List<Field> resolveItemPoseFields(Class<?> playerClass) {
        if (playerClass != itemPosePlayerClass) {
            List<Field> fields = new ArrayList<>();
            for (String name : ITEM_POSE_FIELDS) {
                for (Class<?> type = playerClass; type != null; type = type.getSuperclass()) {
                    try {
                        Field field = type.getDeclaredField(name);
                        field.setAccessible(true);
                        fields.add(field);
                        break;
                    } catch (NoSuchFieldException | RuntimeException e) {
                        // Not declared here.
                    }
                }
            }
            itemPosePlayerClass = playerClass;
            itemPoseFields = fields;
        }
        return itemPoseFields;
    }
}
