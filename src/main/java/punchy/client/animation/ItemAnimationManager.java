package punchy.client.animation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.animation.data.AnimationClip;
import punchy.client.state.CustomAnimationResolver;
import punchy.config.PunchyTuningConfig;

/**
 * The item animation type active on each hand ("attack", "mining", "useItem", "triggerable",
 * "hand_out", "hand_in"), set by the state machines: persistent types stay until cleared, a
 * one-shot type lasts for the clip that plays with it. The held item's custom entry for an active
 * type can turn the water overlays off on that arm.
 */
public final class ItemAnimationManager {
    private static final EnumMap<class_1268, LinkedHashSet<String>> PERSISTENT = new EnumMap<>(class_1268.class);
    private static final EnumMap<class_1268, OnceType> ONCE = new EnumMap<>(class_1268.class);

    /**
     * A one-shot type, tied to the first clip seen playing on the pose handler after it was set.
     */
    private static final class OnceType {
        final String type;
        boolean bound;
        AnimationClip clip;

        OnceType(String type) {
            this.type = type;
        }
    }

    private ItemAnimationManager() {
    }

    public static void forceTypeOnce(class_1268 hand, String type) {
        forceTypeOnce(hand, type, false);
    }

    /**
     * A null hand sets both hands. Without restart an equal pending type keeps following the clip
     * it is tied to; with restart it starts over with the next clip.
     */
    public static void forceTypeOnce(class_1268 hand, String type, boolean restart) {
        if (type == null) {
            return;
        }
        for (class_1268 target : hand == null ? class_1268.values() : new class_1268[]{hand}) {
            OnceType pending = ONCE.get(target);
            if (!restart && pending != null && pending.type.equals(type)) {
                continue;
            }
            ONCE.put(target, new OnceType(type));
        }
    }

    /**
     * The loop flag says whether the type's item animation repeats; it does not change which type
     * is active.
     */
    public static void setPersistentType(class_1268 hand, String type, boolean loop) {
        setPersistentType(hand, type, loop, false);
    }

    /**
     * With makeCurrent the type becomes the hand's newest type even when it was already set.
     */
    public static void setPersistentType(class_1268 hand, String type, boolean loop, boolean makeCurrent) {
        if (hand == null || type == null) {
            return;
        }
        LinkedHashSet<String> types = PERSISTENT.computeIfAbsent(hand, key -> new LinkedHashSet<>());
        if (makeCurrent) {
            types.remove(type);
        }
        types.add(type);
    }

    public static void clearPersistentType(class_1268 hand, String type) {
        LinkedHashSet<String> types = hand == null ? null : PERSISTENT.get(hand);
        if (types != null) {
            types.remove(type);
        }
    }

    public static boolean isSwimSuppressed(class_1306 arm) {
        for (PunchyTuningConfig.CustomAnimationEntry entry : activeEntries(arm)) {
            if (Boolean.TRUE.equals(entry.disable_swim_animation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isWalkOnWaterSuppressed(class_1306 arm) {
        for (PunchyTuningConfig.CustomAnimationEntry entry : activeEntries(arm)) {
            if (Boolean.TRUE.equals(entry.disable_walk_on_water_animation)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRainDryOutSuppressed(class_1306 arm) {
        for (PunchyTuningConfig.CustomAnimationEntry entry : activeEntries(arm)) {
            if (Boolean.TRUE.equals(entry.disable_rain_dry_out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The held item's custom entries for the types active on the hand of that arm, newest first.
     */
    private static List<PunchyTuningConfig.CustomAnimationEntry> activeEntries(class_1306 arm) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = new ArrayList<>();
        class_310 client = class_310.method_1551();
        class_746 player = client == null ? null : client.field_1724;
        if (player == null || arm == null) {
            return entries;
        }
        class_1268 hand = player.method_6068() == arm ? class_1268.field_5808 : class_1268.field_5810;
        class_1799 stack = player.method_5998(hand);
        List<String> types = new ArrayList<>();
        String once = onceType(hand);
        if (once != null) {
            types.add(once);
        }
        LinkedHashSet<String> persistent = PERSISTENT.get(hand);
        if (persistent != null) {
            List<String> ordered = new ArrayList<>(persistent);
            for (int i = ordered.size() - 1; i >= 0; i--) {
                types.add(ordered.get(i));
            }
        }
        for (String type : types) {
            PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(stack, type);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * The hand's one-shot type while the clip it went with plays; it expires when that clip stops
     * or is replaced, or when no clip started with it.
     */
    private static String onceType(class_1268 hand) {
        OnceType once = ONCE.get(hand);
        if (once == null) {
            return null;
        }
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        AnimationClip clip = handler.isPlaying() ? handler.getCurrentClip() : null;
        if (!once.bound && clip != null) {
            once.bound = true;
            once.clip = clip;
        }
        if (clip == null || clip != once.clip) {
            ONCE.remove(hand);
            return null;
        }
        return once.type;
    }
}
