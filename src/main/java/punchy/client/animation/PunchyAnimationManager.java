package punchy.client.animation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3300;
import net.minecraft.class_3414;
import net.minecraft.class_746;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.state.ConsumeStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * The first-person animation hub: the loaded clips, the two pose handlers (POSE_HANDLER for
 * actions, SWIM_HANDLER for water, climb and dry-out overlays), which hand the current clip
 * animates, the items drawn in place of the held ones, and the per-tick updates that follow the
 * state machines.
 */
public final class PunchyAnimationManager {
    public static final PoseHandler POSE_HANDLER = new PoseHandler();
    public static final PoseHandler SWIM_HANDLER = new PoseHandler();

    /**
     * Global speed from the config; the handlers advance by 0.05 s times this per tick.
     */
    public static float ANIMATION_SPEED = 1.0f;

    /** The loaded clips of these names, or null when no clip of that name is loaded. */
    public static AnimationClip WAKE_UP_CLIP;
    public static AnimationClip DRY_OUT_CLIP;
    public static AnimationClip FALLING_IN_WATER_CLIP;
    public static AnimationClip SWIMING_CLIP;
    public static AnimationClip WALK_ON_WATER_CLIP;
    public static AnimationClip PUT_OUT_FIRE_CLIP;
    public static AnimationClip ATTACK_SPEAR_CLIP;
    public static AnimationClip USE_SPEAR_POSE_1;
    public static AnimationClip USE_SPEAR_POSE_2;
    public static AnimationClip INTERACT_CLIP;
    public static AnimationClip ATTACK_CLIP;
    public static AnimationClip PUNCH_CLIP;

    /** Mesh triggers of a use clip: the vanilla use animation is held back until one is reached. */
    private static final String[] MESH_TRIGGERS = {"start_mesh_animation", "loadstart", "load_start"};
    private static final String EFFECT_SUPPRESS_MESH = "suppress_mesh_animation";

    private static final Map<String, AnimationClip> CLIPS = new HashMap<>();
    /** Clip name, then pack option id, to that pack's version of the clip. */
    private static final Map<String, LinkedHashMap<String, AnimationClip>> PACK_VARIANTS = new HashMap<>();

    private static class_1268 sourceHand;
    /** The clip the source hand was recorded for; bound on the first sync after setSourceHand. */
    private static AnimationClip sourceClip;
    private static AnimationClip offhandSuppressedClip;
    private static boolean suppressOffhandForAttack;
    private static final EnumMap<class_1306, class_1799> EQUIP_OVERRIDES = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, class_1799> FORCED_STACKS = new EnumMap<>(class_1306.class);
    private static final Map<PoseHandler, SoundCursor> SOUND_CURSORS = new IdentityHashMap<>();

    /**
     * Where a handler's sound effects were last checked: its clip and clip time.
     */
    private static final class SoundCursor {
        AnimationClip clip;
        float time;
    }

    /**
     * One selectable option of a mix slot; the label is made from the option id.
     */
    public record PackOption(String optionId, String label) {
        static PackOption of(String optionId) {
            return new PackOption(optionId, labelOf(optionId));
        }
    }

    private PunchyAnimationManager() {
    }

    public static void setAnimationSpeed(float speed) {
        ANIMATION_SPEED = speed;
    }

    /**
     * Replaces the loaded clips: the merged set (jar copy, then packs), and every pack's own
     * version for the Mix-the-packs choice. The named clip constants follow.
     */
    public static void loadAnimations(class_3300 resourceManager) {
        CLIPS.clear();
        CLIPS.putAll(PunchyAnimationLoader.loadAll(resourceManager));
        PACK_VARIANTS.clear();
        PACK_VARIANTS.putAll(PunchyAnimationLoader.loadAllWithPackVariants(resourceManager));
        WAKE_UP_CLIP = CLIPS.get("wake_up");
        DRY_OUT_CLIP = CLIPS.get("dry_out");
        FALLING_IN_WATER_CLIP = CLIPS.get("falling_in_water");
        SWIMING_CLIP = CLIPS.get("swiming");
        WALK_ON_WATER_CLIP = CLIPS.get("walk_on_water");
        PUT_OUT_FIRE_CLIP = CLIPS.get("put_out_fire");
        ATTACK_SPEAR_CLIP = CLIPS.get("attack_spear");
        USE_SPEAR_POSE_1 = CLIPS.get("use_spear_pose_1");
        USE_SPEAR_POSE_2 = CLIPS.get("use_spear_pose_2");
        INTERACT_CLIP = CLIPS.get("interact");
        ATTACK_CLIP = CLIPS.get("attack");
        PUNCH_CLIP = CLIPS.get("punch");
    }

    /**
     * The clip of that name for the item in the given hand: the version from the pack chosen for
     * that item in Mix the packs, else the merged clip. Null when not loaded.
     */
    public static AnimationClip resolveHandedClip(String baseName, class_310 client, class_1268 hand) {
        if (baseName == null) {
            return null;
        }
        LinkedHashMap<String, AnimationClip> variants = PACK_VARIANTS.get(baseName);
        if (variants != null && client != null && client.field_1724 != null && hand != null) {
            String option = PunchyTuningConfig.getMixPreferredOptionForStack(client.field_1724.method_5998(hand));
            AnimationClip chosen = option == null ? null : variants.get(option);
            if (chosen != null) {
                return chosen;
            }
        }
        return CLIPS.get(baseName);
    }

    /**
     * A clip name taken from config, trimmed; null or blank names give null.
     */
    public static AnimationClip resolveNamedClip(String name, class_310 client, class_1268 hand) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return resolveHandedClip(name.trim(), client, hand);
    }

    public static AnimationClip resolveCustomClip(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return CLIPS.get(name.trim());
    }

    /**
     * Exact name match; false for a null clip.
     */
    public static boolean isClipNamed(AnimationClip clip, String name) {
        return clip != null && name != null && name.equals(clip.getName());
    }

    /**
     * Use clips ("use_" names) follow the game's item-use timing, so they play at real time
     * whatever the global speed: 1 / ANIMATION_SPEED, as the equip and spear clips do. Other clips
     * play at the global speed.
     */
    public static float clipSpeedMultiplier(AnimationClip clip) {
        String name = clip == null ? null : clip.getName();
        if (name != null && name.toLowerCase(Locale.ROOT).startsWith("use_")) {
            return 1.0f / Math.max(0.01f, ANIMATION_SPEED);
        }
        return 1.0f;
    }

    public static boolean isHandBlacklisted(class_310 client, class_1268 hand) {
        return client != null && client.field_1724 != null && hand != null
                && PunchyConfig.isHandBlacklisted(client.field_1724, hand);
    }

    public static boolean isAnyHandBlacklisted() {
        class_310 client = class_310.method_1551();
        return isHandBlacklisted(client, class_1268.field_5808) || isHandBlacklisted(client, class_1268.field_5810);
    }

    /**
     * Stops the action clip once the hand it animates holds a blacklisted item, so that hand goes
     * back to vanilla. Equips handle their own blacklist changes and are left alone.
     */
    public static void enforceBlacklist(class_310 client) {
        if (client == null || client.field_1724 == null || !POSE_HANDLER.isPlaying()
                || HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        class_1268 hand = sourceHand != null ? sourceHand : handOf(client, POSE_HANDLER.getActiveArm());
        if (hand == null || !isHandBlacklisted(client, hand)) {
            return;
        }
        POSE_HANDLER.setLooping(false);
        POSE_HANDLER.stopImmediateWithBlendOut();
        POSE_HANDLER.clearSecondaryClip();
        clearSourceHand();
    }

    /**
     * Records the hand whose item the clip about to play animates.
     */
    public static void setSourceHand(class_310 client, class_1268 hand) {
        sourceHand = hand;
        sourceClip = null;
    }

    public static void clearSourceHand() {
        sourceHand = null;
        sourceClip = null;
    }

    /**
     * After the pose handler's tick: the source hand belongs to the clip that played after it was
     * set, and is dropped once that clip ends or another clip replaces it.
     */
    public static void syncSourceHandToActiveClip() {
        if (sourceHand == null) {
            return;
        }
        AnimationClip current = POSE_HANDLER.isPlaying() ? POSE_HANDLER.getCurrentClip() : null;
        if (current == null) {
            clearSourceHand();
        } else if (sourceClip == null) {
            sourceClip = current;
        } else if (sourceClip != current) {
            clearSourceHand();
        }
    }

    public static class_1306 getSourceArm() {
        return sourceHand == null ? null : getUseArm(class_310.method_1551(), sourceHand);
    }

    /**
     * The arm holding that hand: the main arm for the main hand, the other arm for the off hand.
     * Null without a player.
     */
    public static class_1306 getUseArm(class_310 client, class_1268 hand) {
        if (client == null || client.field_1724 == null) {
            return null;
        }
        class_1306 mainArm = client.field_1724.method_6068();
        if (hand == null || hand == class_1268.field_5808) {
            return mainArm;
        }
        return opposite(mainArm);
    }

    public static class_1306 getMiningArm() {
        return getUseArm(class_310.method_1551(), class_1268.field_5808);
    }

    /**
     * The action clip poses both arms now (its dual_handed effect is active).
     */
    public static boolean isDualHandedActive() {
        return POSE_HANDLER.isDualHandedActive();
    }

    /**
     * The water overlay poses both arms now (its dual_handed effect is active and not ignored).
     */
    public static boolean isSwimDualHandedActive() {
        return SWIM_HANDLER.isDualHandedActive();
    }

    public static void setSuppressOffhandForAttack(AnimationClip clip, boolean suppress) {
        offhandSuppressedClip = clip;
        suppressOffhandForAttack = suppress;
    }

    /**
     * True while the attack clip that asked for it still plays.
     */
    public static boolean shouldSuppressOffhandForAttack() {
        return suppressOffhandForAttack && offhandSuppressedClip != null && POSE_HANDLER.isPlaying()
                && POSE_HANDLER.getCurrentClip() == offhandSuppressedClip;
    }

    /**
     * While a dual-handed action clip poses both arms, the item on either arm is shown.
     */
    public static boolean isItemForceShown(class_1306 arm) {
        return arm != null && POSE_HANDLER.isDualHandedActive();
    }

    /**
     * A blacklisted hand keeps its arm in a dual-handed clip driven from the other, animated hand.
     */
    public static boolean shouldKeepBlacklistedOppositeHandForDualHanded(class_310 client, class_1268 hand) {
        if (hand == null || !isHandBlacklisted(client, hand) || !POSE_HANDLER.isDualHandedActive()) {
            return false;
        }
        class_1268 driver = sourceHand != null ? sourceHand : class_1268.field_5808;
        return driver != hand && !isHandBlacklisted(client, driver);
    }

    /**
     * Draw this stack in the arm instead of the live item (the rendered item of an equip).
     */
    public static void setEquipOverride(class_1306 arm, class_1799 stack) {
        if (arm != null) {
            EQUIP_OVERRIDES.put(arm, stack == null ? class_1799.field_8037 : stack);
        }
    }

    public static void clearEquipOverride(class_1306 arm) {
        if (arm != null) {
            EQUIP_OVERRIDES.remove(arm);
        }
    }

    public static void clearAllEquipOverrides() {
        EQUIP_OVERRIDES.clear();
    }

    public static boolean isEquipOverrideActive(class_1306 arm) {
        return arm != null && EQUIP_OVERRIDES.containsKey(arm);
    }

    public static boolean hasRenderableEquipOverride(class_1306 arm) {
        class_1799 stack = arm == null ? null : EQUIP_OVERRIDES.get(arm);
        return stack != null && !stack.method_7960();
    }

    public static class_1799 getEquipOverrideStack(class_1306 arm) {
        return arm == null ? null : EQUIP_OVERRIDES.get(arm);
    }

    /**
     * The stack to draw in the arm: an item a clip keeps showing (the consumed food until its
     * clip ends), else the equip override, else base. Never null.
     */
    public static class_1799 resolveRenderStack(class_746 player, class_1306 arm, class_1799 base) {
        class_1799 forced = arm == null ? null : FORCED_STACKS.get(arm);
        if (forced != null) {
            return forced;
        }
        class_1799 override = arm == null ? null : EQUIP_OVERRIDES.get(arm);
        if (override != null) {
            return override;
        }
        return base == null ? class_1799.field_8037 : base;
    }

    /**
     * After the state machines: takes the items a finishing consume clip keeps drawing.
     */
    public static void updateItemOverrides(class_310 client) {
        FORCED_STACKS.clear();
        if (client == null || client.field_1724 == null) {
            EQUIP_OVERRIDES.clear();
            return;
        }
        for (class_1306 arm : class_1306.values()) {
            class_1799 forced = ConsumeStateMachine.getForcedRenderStack(arm);
            if (forced != null && !forced.method_7960()) {
                FORCED_STACKS.put(arm, forced);
            }
        }
    }

    /**
     * After the state machines: a use clip carrying a mesh trigger holds the vanilla use animation
     * back until the trigger's time, then releases it. A clip with suppress_mesh_animation keeps it
     * held; any other clip, or none, releases it, as does the end of the use.
     */
    public static void updateUseMeshSuppression(class_310 client) {
        if (client == null || client.field_1724 == null || !client.field_1724.method_6115()) {
            UseAnimationSuppressor.release();
            return;
        }
        if (!UseAnimationSuppressor.isSuppressed()) {
            return;
        }
        AnimationClip clip = POSE_HANDLER.isPlaying() ? POSE_HANDLER.getCurrentClip() : null;
        if (clip != null) {
            boolean gated = false;
            for (String trigger : MESH_TRIGGERS) {
                if (clip.hasEffectAny(trigger)) {
                    gated = true;
                    if (clip.isEffectActive(trigger, POSE_HANDLER.getCurrentTime())) {
                        UseAnimationSuppressor.release();
                        return;
                    }
                }
            }
            if (gated || clip.hasEffectAny(EFFECT_SUPPRESS_MESH)) {
                return;
            }
        }
        UseAnimationSuppressor.release();
    }

    /**
     * After the state machines: plays, at the player, the sound_effects of both handlers' clips
     * whose time was crossed since the last tick, including the wrap of a loop.
     */
    public static void updateSoundEffects(class_310 client) {
        updateSoundEffects(client, POSE_HANDLER);
        updateSoundEffects(client, SWIM_HANDLER);
    }

    private static void updateSoundEffects(class_310 client, PoseHandler handler) {
        SoundCursor cursor = SOUND_CURSORS.computeIfAbsent(handler, key -> new SoundCursor());
        AnimationClip clip = handler.isPlaying() ? handler.getCurrentClip() : null;
        if (clip == null) {
            cursor.clip = null;
            return;
        }
        float time = handler.getCurrentTime();
        // A new clip starts its window just before 0, so a sound keyed at 0 plays.
        float from = cursor.clip == clip ? cursor.time : -1.0f;
        if (time >= from) {
            playSounds(client, clip, from, time);
        } else {
            // Time went back: a loop wrapped past its end, or the clip was played again from its
            // start, which leaves the rest of the earlier run unplayed.
            if (clip.isLoop() || handler.isForceLooping()) {
                playSounds(client, clip, from, Math.max(from, clip.getLength()));
            }
            playSounds(client, clip, -1.0f, time);
        }
        cursor.clip = clip;
        cursor.time = time;
    }

    /**
     * Sounds keyed in (from, to]; an id that is not a valid identifier is skipped.
     */
    private static void playSounds(class_310 client, AnimationClip clip, float from, float to) {
        if (to <= from || client == null || client.field_1724 == null) {
            return;
        }
        for (List<String> sounds : clip.getSoundEffects().subMap(from, false, to, true).values()) {
            for (String sound : sounds) {
                class_2960 id = class_2960.method_12829(sound);
                if (id != null) {
                    client.field_1724.method_5783(class_3414.method_47908(id), 1.0f, 1.0f);
                }
            }
        }
    }

    // Mix the packs: the screen's names for PunchyTuningConfig's mix catalog.

    public static List<String> getMixPackAnimationNames() {
        return PunchyTuningConfig.getMixPackSlotIds();
    }

    public static String getMixPackEntryLabel(String slotId) {
        return PunchyTuningConfig.getMixPackSlotLabel(slotId);
    }

    public static List<PackOption> getMixPackOptions(String slotId) {
        return toOptions(PunchyTuningConfig.getMixPackSlotOptionIds(slotId));
    }

    public static List<String> getMixPackExpandableEntryTypes(String slotId) {
        return PunchyTuningConfig.getMixPackExpandableEntryTypes(slotId);
    }

    public static String getSelectedMixPackOption(String slotId) {
        return PunchyTuningConfig.getMixPackSelectedOption(slotId);
    }

    public static boolean selectMixPackOption(String slotId, String optionId) {
        return PunchyTuningConfig.setMixPackSelection(slotId, optionId);
    }

    public static List<PackOption> getMixPackTypeOptions(String slotId, String typeId) {
        return toOptions(PunchyTuningConfig.getMixPackSlotEntryTypeOptionIds(slotId, typeId));
    }

    public static boolean hasExplicitMixPackTypeOption(String slotId, String typeId) {
        return PunchyTuningConfig.hasMixPackEntryTypeOverride(slotId, typeId);
    }

    public static String getSelectedMixPackTypeOption(String slotId, String typeId) {
        return PunchyTuningConfig.getMixPackSelectedEntryTypeOption(slotId, typeId);
    }

    public static boolean selectMixPackTypeOption(String slotId, String typeId, String optionId) {
        return PunchyTuningConfig.setMixPackEntryTypeSelection(slotId, typeId, optionId);
    }

    public static void resetMixPacksToResourcePackOrder() {
        PunchyTuningConfig.resetMixPackSelectionsToResourcepackOrder();
    }

    private static List<PackOption> toOptions(List<String> optionIds) {
        List<PackOption> options = new ArrayList<>();
        for (String optionId : optionIds) {
            options.add(PackOption.of(optionId));
        }
        return options;
    }

    /**
     * "punchy_default" shows as "Default"; "pack:file/extra_anims" as "extra_anims".
     */
    private static String labelOf(String optionId) {
        if (optionId == null) {
            return "";
        }
        if (PunchyAnimationLoader.DEFAULT_PACK_OPTION_ID.equals(optionId)) {
            return "Default";
        }
        String label = optionId.startsWith("pack:") ? optionId.substring("pack:".length()) : optionId;
        return label.startsWith("file/") ? label.substring("file/".length()) : label;
    }

    private static class_1268 handOf(class_310 client, class_1306 arm) {
        if (arm == null || client == null || client.field_1724 == null) {
            return null;
        }
        return client.field_1724.method_6068() == arm ? class_1268.field_5808 : class_1268.field_5810;
    }

    private static class_1306 opposite(class_1306 arm) {
        return arm == class_1306.field_6182 ? class_1306.field_6183 : class_1306.field_6182;
    }
}
