package punchy.client.state;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

/**
 * Reads the per-item custom animation entries of the tuning (the item's own rules first, then its
 * kind's) and turns them into clips and play options.
 */
public final class CustomAnimationResolver {
    /**
     * A looked-up clip, null when nothing resolved.
     */
    public record ClipLookup(AnimationClip clip) {
    }

    private CustomAnimationResolver() {
    }

    /**
     * The first entry of that type for the stack, or null. Types compare case-insensitively, so
     * "useEat" and "use_eat" stay different types.
     */
    public static PunchyTuningConfig.CustomAnimationEntry findEntry(class_1799 stack, String type) {
        List<PunchyTuningConfig.CustomAnimationEntry> entries = findEntries(stack, type);
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Every entry of that type for the stack, most specific first. Entries with an items list apply
     * only to the listed items; entries bound to a block state are interaction entries and are left
     * to findInteractionEntry. Never null.
     */
    public static List<PunchyTuningConfig.CustomAnimationEntry> findEntries(class_1799 stack, String type) {
        List<PunchyTuningConfig.CustomAnimationEntry> out = new ArrayList<>();
        if (stack == null || type == null) {
            return out;
        }
        String wanted = type.trim();
        for (PunchyTuningConfig.CustomAnimationEntry entry : ToolTuning.getCustomAnimationEntries(stack)) {
            if (entry == null || entry.type == null || entry.blockState != null || !appliesTo(entry, stack)) {
                continue;
            }
            if (entry.type.trim().equalsIgnoreCase(wanted)) {
                out.add(entry);
            }
        }
        return out;
    }

    /**
     * The entry for using the stack on that block: one whose blockState names the block's id
     * ("name" or "Name", namespace minecraft when omitted). Null without a block state.
     */
    public static PunchyTuningConfig.CustomAnimationEntry findInteractionEntry(class_1799 stack, class_2680 blockState) {
        if (stack == null || blockState == null) {
            return null;
        }
        class_2960 blockId = class_7923.field_41175.method_10221(blockState.method_26204());
        if (blockId == null) {
            return null;
        }
        for (PunchyTuningConfig.CustomAnimationEntry entry : ToolTuning.getCustomAnimationEntries(stack)) {
            if (entry == null || entry.blockState == null || !appliesTo(entry, stack)) {
                continue;
            }
            String name = blockName(entry.blockState);
            if (name == null) {
                continue;
            }
            class_2960 wanted = class_2960.method_12829(name.contains(":") ? name : "minecraft:" + name);
            if (blockId.equals(wanted)) {
                return entry;
            }
        }
        return null;
    }

    public static boolean isInteractionEntry(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && entry.blockState != null;
    }

    public static String resolveInteractionName(PunchyTuningConfig.CustomAnimationEntry entry) {
        return resolveSingleName(entry);
    }

    /**
     * The clip named by the entry; failing that, the first other entry of that type for the stack
     * whose clip resolves. Never null; clip() is null when nothing resolved.
     */
    public static ClipLookup resolveNamedOrTypeFallback(class_1799 stack, String type,
                                                        PunchyTuningConfig.CustomAnimationEntry entry,
                                                        class_310 client, class_1268 hand) {
        AnimationClip clip = clipFor(entry, client, hand);
        if (clip != null) {
            return new ClipLookup(clip);
        }
        for (PunchyTuningConfig.CustomAnimationEntry candidate : findEntries(stack, type)) {
            if (candidate == entry) {
                continue;
            }
            clip = clipFor(candidate, client, hand);
            if (clip != null) {
                return new ClipLookup(clip);
            }
        }
        return new ClipLookup(null);
    }

    /**
     * The entry's clip name ("name", else "animation"), trimmed; null when it has none.
     */
    public static String resolveSingleName(PunchyTuningConfig.CustomAnimationEntry entry) {
        if (entry == null) {
            return null;
        }
        String name = trimmedOrNull(entry.name);
        return name != null ? name : trimmedOrNull(entry.animation);
    }

    public static String resolveCriticalName(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry == null ? null : trimmedOrNull(entry.critical_hit);
    }

    /**
     * var_1 to var_3 in order, blanks left out. Never null.
     */
    public static List<String> resolveComboNames(PunchyTuningConfig.CustomAnimationEntry entry) {
        List<String> names = new ArrayList<>();
        if (entry != null) {
            addName(names, entry.var_1);
            addName(names, entry.var_2);
            addName(names, entry.var_3);
        }
        return names;
    }

    public static PunchyTuningConfig.BetterCombatEntry findBetterCombatEntry(class_1799 stack, String type) {
        if (stack == null || type == null) {
            return null;
        }
        for (PunchyTuningConfig.BetterCombatEntry entry : ToolTuning.getBetterCombatEntries(stack)) {
            if (entry != null && entry.type != null && entry.type.trim().equalsIgnoreCase(type.trim())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * attack_1 to attack_6 in order, blanks left out. Never null.
     */
    public static List<String> resolveBetterCombatComboNames(PunchyTuningConfig.BetterCombatEntry entry) {
        List<String> names = new ArrayList<>();
        if (entry != null) {
            addName(names, entry.attack_1);
            addName(names, entry.attack_2);
            addName(names, entry.attack_3);
            addName(names, entry.attack_4);
            addName(names, entry.attack_5);
            addName(names, entry.attack_6);
        }
        return names;
    }

    /**
     * Hands the entry's loop_speed_max and loop_speed_ramp to the pose handler before a play; a
     * null entry, or unset values, reset them to (1, 0).
     */
    public static void applyLoopSpeed(PunchyTuningConfig.CustomAnimationEntry entry) {
        float max = entry != null && entry.loop_speed_max != null ? entry.loop_speed_max : 1.0f;
        float ramp = entry != null && entry.loop_speed_ramp != null ? entry.loop_speed_ramp : 0.0f;
        PunchyAnimationManager.POSE_HANDLER.setLoopSpeedParams(max, ramp);
    }

    public static boolean shouldSkipBlendIn(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_in);
    }

    public static boolean shouldSkipBlendOut(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_blend_out);
    }

    public static boolean shouldStopImmediately(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.stop_immediate);
    }

    public static boolean shouldSkipHandEquip(PunchyTuningConfig.CustomAnimationEntry entry) {
        return entry != null && Boolean.TRUE.equals(entry.skip_hand_equip);
    }

    private static AnimationClip clipFor(PunchyTuningConfig.CustomAnimationEntry entry, class_310 client, class_1268 hand) {
        String name = resolveSingleName(entry);
        return name == null ? null : PunchyAnimationManager.resolveNamedClip(name, client, hand);
    }

    private static boolean appliesTo(PunchyTuningConfig.CustomAnimationEntry entry, class_1799 stack) {
        return entry.items == null || entry.items.isEmpty() || PunchyTuningConfig.matchesItemList(stack, entry.items);
    }

    private static String blockName(JsonObject blockState) {
        for (String key : new String[]{"name", "Name"}) {
            JsonElement value = blockState.get(key);
            if (value != null && value.isJsonPrimitive()) {
                return trimmedOrNull(value.getAsString());
            }
        }
        return null;
    }

    private static void addName(List<String> names, String name) {
        String trimmed = trimmedOrNull(name);
        if (trimmed != null) {
            names.add(trimmed);
        }
    }

    private static String trimmedOrNull(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return value.trim();
    }
}
