/*
 * Draws the first-person arms and held items by posing a cached player model from a Bedrock
 * geometry rig that the pose and swim animation handlers drive. renderFirstPerson runs once per
 * frame: it advances movement and item physics, loads the rig if its camera parts are missing, and
 * works out per-side arm and item visibility through static flags and frame counters for the off
 * arm. It then animates the rig parts, composes a root matrix from camera and body, and writes
 * each arm's final matrix onto the model arm as an explicit transform. Arms are drawn with their
 * burn, freeze, mud, sweat and flame overlays, and items pass through tuning, grip and physics
 * transforms and a chain of specialised renderers before the vanilla hand renderer. All shared
 * state is static; only the ThreadLocal flags and the volatile hide flag are made for use across
 * threads.
 */
package punchy.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_10442;
import net.minecraft.class_10444;
import net.minecraft.class_1058;
import net.minecraft.class_1059;
import net.minecraft.class_1068;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1806;
import net.minecraft.class_1835;
import net.minecraft.class_1921;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5538;
import net.minecraft.class_5602;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_6862;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_7924;
import net.minecraft.class_804;
import net.minecraft.class_811;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.PunchyClient;
import punchy.client.access.TransformablePart;
import punchy.client.animation.Easing;
import punchy.client.animation.ItemAnimationManager;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.bedrockitems.BedrockItemAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.debug.PunchyDebug;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.client.modelparts.ModelPartsSystem;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.CrawlStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.compat.FirstPersonModelCompat;
import punchy.config.PunchyConfig;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;

public class PunchyArmRenderer {
    
    // Model Cache
    private static class_591 fpModelDefault;
    private static class_591 fpModelSlim;
    
    // Pivot Marker Stack
    private static final class_1799 DEBUG_PIVOT_STACK = new class_1799(class_1802.field_8197);
    private static final class_1799 DEBUG_GRIP_STACK = new class_1799(class_1802.field_8737);
    private static final Vector3f DEBUG_PIVOT_NUDGE = new Vector3f(0.0f, 0.0f, 0.13f);
    /**
     * getTuningPivot adds the PIVOT_BASE offsets to a profile's pivot. applyItemTranslation adds
     * ITEM_BASE_OFFSET plus PIVOT_ITEM_COMP_Y to a profile's offsets, so a right-hand profile with
     * zero offsets still moves the item by (-0.04, 0.14 - 0.17 = -0.03, -0.02).
     */
    private static final float PIVOT_BASE_OFFSET_Y = -0.14F;
    private static final float PIVOT_BASE_OFFSET_Z = 0.11F;
    private static final float PIVOT_ITEM_COMP_Y = 0.14F;
    private static final float ITEM_BASE_OFFSET_Y = -0.17F;
    private static final float ITEM_BASE_OFFSET_Z = -0.02F;
    /**
     * The X offsets are mirrored by side, -0.04 for the right and +0.04 for the left, so the same
     * profile lands symmetrically on both hands.
     */
    private static final float PIVOT_BASE_OFFSET_X_RIGHT = -0.04F;
    private static final float PIVOT_BASE_OFFSET_X_LEFT = 0.04F;
    private static final float ITEM_BASE_OFFSET_X_RIGHT = -0.04F;
    private static final float ITEM_BASE_OFFSET_X_LEFT = 0.04F;

    /**
     * Overlay textures chosen by stage. Freeze uses thirds of delayed freeze progress, mud uses
     * MudStateMachine's per-arm stage, and sweat uses SweatStateMachine's stage, where any stage
     * above 3 shows stage 4.
     */
    private static final class_2960 FREEZE_ARM_STAGE_1 = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_1.png");
    private static final class_2960 FREEZE_ARM_STAGE_2 = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_2.png");
    private static final class_2960 FREEZE_ARM_STAGE_3 = class_2960.method_60655("punchy", "textures/misc/arm_freeze_tip_3.png");
    private static final class_2960 MUD_ARM_STAGE_1 = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_1.png");
    private static final class_2960 MUD_ARM_STAGE_2 = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_2.png");
    private static final class_2960 MUD_ARM_STAGE_3 = class_2960.method_60655("punchy", "textures/misc/arm_mud_tip_3.png");
    private static final class_2960 SWEAT_ARM_STAGE_1 = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_1.png");
    private static final class_2960 SWEAT_ARM_STAGE_2 = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_2.png");
    private static final class_2960 SWEAT_ARM_STAGE_3 = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_3.png");
    private static final class_2960 SWEAT_ARM_STAGE_4 = class_2960.method_60655("punchy", "textures/misc/arm_sweat_tip_4.png");
    private static final class_2960 BURN_ARM_HAND_OVERLAY = class_2960.method_60655("punchy", "textures/misc/arm_burn_hand_overlay.png");
    /**
     * Both fields hold the same atlas id. The first is passed to the atlas lookup in
     * renderFlameOnArm and the second picks the render layer for the flame quads.
     */
    private static final class_2960 FIRE_ATLAS_ID = class_1059.field_5275;
    private static final class_2960 FIRE_ATLAS_TEXTURE = class_1059.field_5275;
    private static final class_2960 FIRE_SPRITE_ID = class_2960.method_60655("minecraft", "block/fire_1");
    private static final class_2960 BURN_ARM_HAND_OVERLAY_LEGACY = class_2960.method_60655("punchy", "textures/misc/arm_burn_hand_overlay_legacy.png");
    /**
     * Rectangles in texture pixels that getOverlayMask scans for opaque pixels. Freeze reads a 16
     * by 4 strip from (40,28) for the right arm or from (32,60) for the left. Sweat reads a 16 by
     * 16 block from (40,28) for either arm. The 16 columns are split by
     * submitFreezeLayer3dWithMask into four groups of four, one for each side face of the arm.
     */
    private static final int FREEZE_TIP_RIGHT_U0 = 40;
    private static final int FREEZE_TIP_RIGHT_V0 = 28;
    private static final int FREEZE_TIP_LEFT_U0 = 32;
    private static final int FREEZE_TIP_LEFT_V0 = 60;
    private static final int FREEZE_TIP_W = 16;
    private static final int FREEZE_TIP_H = 4;
    private static final int SWEAT_TIP_RIGHT_U0 = 40;
    private static final int SWEAT_TIP_LEFT_U0 = 40;
    private static final int SWEAT_TIP_V0 = 28;
    private static final int SWEAT_TIP_W = 16;
    private static final int SWEAT_TIP_H = 16;
    /**
     * How far, in model pixels, each voxel stands out from the arm surface. Sweat voxels are also
     * shrunk to 65% by 15% of their one-pixel cell, which turns each opaque pixel into a thin
     * centred droplet.
     */
    private static final float FREEZE_VOXEL_THICKNESS = 0.45f;
    private static final float SWEAT_VOXEL_THICKNESS = 0.09f;
    private static final float SWEAT_PIXEL_SCALE_X = 0.65f;
    private static final float SWEAT_PIXEL_SCALE_Y = 0.15f;
    /**
     * Used by updateBurnFade as the divisor for elapsed ticks. One tick of fade-in closes about
     * 1/30 of the remaining gap, and one tick of fade-out closes about 1/60 of it.
     */
    private static final float BURN_FADE_IN_TICKS = 30.0f;
    private static final float BURN_FADE_OUT_TICKS = 60.0f;
    /**
     * Holds both freeze and sweat masks under keys of the form prefix:texture:L or R, so each side
     * and texture is scanned once. Entries are never removed; a texture that is missing or fails
     * to decode is not stored and is read again on the next request.
     */
    private static final Map<String, FreezeVoxelMask> FREEZE_MASK_CACHE = new HashMap<>();
    /**
     * Peak shake amplitudes at full freeze progress. applyFreezeShake scales both linearly by
     * progress, so half progress gives about 0.00038 of translation and 0.064 degrees of rotation.
     */
    private static final float FREEZE_SHAKE_TRANSLATION = 0.000765f;
    private static final float FREEZE_SHAKE_ROTATION_DEG = 0.1275f;
    /**
     * Image height for each skin id, used by resolveBurnOverlayTexture so the skin image is read
     * once per id rather than on every frame.
     */
    private static final Map<class_2960, Integer> SKIN_HEIGHT_CACHE = new HashMap<>();
    /**
     * With all three offsets at zero, applyLoweredOffhandPose reduces to a pure 90 degree rotation
     * about the arm's own origin.
     */
    private static final float OFFHAND_LOWER_Y = 0.0f;
    private static final float OFFHAND_LOWER_Z = 0.0f;
    private static final float OFFHAND_LOWER_X = 0.0f;
    private static final float OFFHAND_LOWER_ROT_X = 90.0f;
    /**
     * Number of consecutive lowered frames after which the empty off arm stops being drawn; the
     * transient reasons in renderFirstPerson jump straight to this value.
     */
    private static final int OFFHAND_HIDE_AFTER_LOWER_FRAMES = 6;
    /**
     * Per-frame state for the off arm visibility logic in renderFirstPerson. The counters count
     * down in frames, not ticks, and the last* booleans hold the previous frame's value so that
     * edges can be detected. All of it is shared by both arms and by every player passed in.
     */
    private static int offhandLowerExitDelayFrames = 0;
    private static int offhandHideAfterLowerFrames = 0;
    private static boolean lastOffhandEmptyForLower = true;
    private static int offhandAwaitHandInFrames = 0;
    private static boolean lastOffhandHasItemForLower = false;
    private static int offhandAwaitHandOutFrames = 0;
    private static boolean lastDualHandedForHide = false;
    private static boolean hideOffhandAfterDualExit = false;
    private static int hideOffhandAfterDualFrames = 0;
    private static boolean keepEmptyOffhandVisibleForFlight = false;
    private static boolean flightOffhandLandingHideRequested = false;
    /**
     * Minimum length of the player's velocity vector before isActualFlightActive reports flight.
     */
    private static final float ELYTRA_OFFHAND_SHOW_SPEED_MIN = 0.55F;

    /**
     * One matrix per arm, valid only for the world tick in lastArmCacheTick. cacheArmWorld clears
     * the whole map when the tick changes, and getCachedArmWorld returns null for any other tick.
     */
    private static final EnumMap<class_1306, Matrix4f> ARM_WORLD_CACHE = new EnumMap<>(class_1306.class);
    /**
     * Per-arm smoothing state. The dry-out blend starts at 1, the rotation reset progress at 0,
     * and burn fade entries are created on first use by updateBurnFade.
     */
    private static final EnumMap<class_1306, Float> DRY_OUT_ARM_TUNING_BLEND = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, Float> ARM_ROTATION_RESET_PROGRESS = new EnumMap<>(class_1306.class);
    private static final EnumMap<class_1306, BurnFadeState> BURN_FADE_STATE = new EnumMap<>(class_1306.class);
    private static long lastArmCacheTick = -1L;

    /**
     * Set just around the vanilla hand renderer call in renderItemInHand and read through the
     * public getters by code running inside that call. Being ThreadLocal keeps the flags scoped to
     * the rendering thread.
     */
    private static final ThreadLocal<Boolean> FORCE_VANILLA_DISPLAY = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private static final ThreadLocal<Boolean> NEUTRALIZE_USE_TRANSFORMS = ThreadLocal.withInitial(() -> Boolean.FALSE);
    /**
     * Written by setFirstPersonHidden, possibly from another thread, and checked at the start of
     * renderFirstPerson; when set, the arms and items are skipped but the physics updates before
     * the check still run.
     */
    private static volatile boolean FIRSTPERSON_HIDE = false;
    /**
     * With start and end both at 0, applyCrawlCameraDecouple takes its end <= start branch, so any
     * pitch other than zero gets the full counter-rotation (t = 1).
     */
    private static final float CRAWL_PITCH_START = 0.0f;
    private static final float CRAWL_PITCH_END = 0.0f;
    private static final float CLIMB_PITCH_START = 0.0f;
    private static final float CLIMB_PITCH_END = 0.0f;
    /**
     * Per-frame step limits for updateArmRotationResetBlend, chosen between min and max by
     * partialTicks. Entering takes 7 to 10 frames to go from 0 to 1, and exiting takes 8 to 13
     * frames to return to 0.
     */
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MIN = 0.1f;
    private static final float ARM_ROTATION_RESET_ENTER_STEP_MAX = 0.16f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MIN = 0.08f;
    private static final float ARM_ROTATION_RESET_EXIT_STEP_MAX = 0.13f;
    /**
     * Weight of the ease-out-back curve against the smoothstep curve in
     * updateArmRotationResetBlend; 0.45 gives a mix that is 55% smoothstep and 45% back curve.
     */
    private static final float ARM_ROTATION_RESET_BACK_MIX = 0.45f;
    /**
     * Tag used by isSpearStack in addition to its class_1835 check, so items carrying the tag also
     * skip the forced vanilla display.
     */
    private static final class_6862<class_1792> SPEAR_TAG = class_6862.method_40092(class_7924.field_41197, class_2960.method_60655("minecraft", "spears"));
    /**
     * Keyed by item, then by display context, so every stack of one item shares one entry. Both
     * maps are filled only through the public cache methods below and are never cleared here.
     */
    private static final Map<class_1792, EnumMap<class_811, class_804>> VANILLA_THIRD_PERSON_CACHE = new HashMap<>();
    private static final Map<class_1792, EnumMap<class_811, class_804>> IDLE_USE_TRANSFORM_CACHE = new HashMap<>();
    /**
     * Per-thread slot that external callers set and read around a use transform; nothing in this
     * class writes it on its own.
     */
    private static final ThreadLocal<class_804> BASELINE_USE_TRANSFORM = new ThreadLocal<>();

    /**
     * Read by other render code while the vanilla hand renderer runs inside renderItemInHand;
     * outside that window both values are false.
     */
    public static boolean shouldForceVanillaDisplay() {
        return FORCE_VANILLA_DISPLAY.get();
    }
    private static void setForceVanillaDisplay(boolean value) {
        FORCE_VANILLA_DISPLAY.set(value);
    }
    public static boolean shouldNeutralizeUseTransforms() {
        return NEUTRALIZE_USE_TRANSFORMS.get();
    }
    private static void setNeutralizeUseTransforms(boolean value) {
        NEUTRALIZE_USE_TRANSFORMS.set(value);
    }
    /**
     * Returns a 0 to 1 multiplier on arm tuning for one arm. The target is 1 normally, 0 while a
     * water clip plays, and during the dry-out clip it rises from 0 back to 1 along a smoothstep
     * of clip progress. Each call moves the stored blend part of the way toward the target, so the
     * speed depends on the frame rate and not on time.
     */
    private static float updateDryOutArmTuningBlend(class_1306 arm, float partialTicks) {
        float blend = DRY_OUT_ARM_TUNING_BLEND.getOrDefault(arm, 1f);
        final float clampedPartial = class_3532.method_15363(partialTicks, 0f, 1f);
        float target = 1f;
        float lerpAlpha = 0.35f + 0.25f * clampedPartial;
        boolean waterAnimationActive = false;
        boolean dryOutActive = false;

        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            AnimationClip swimClip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            waterAnimationActive = swimClip == PunchyAnimationManager.DRY_OUT_CLIP
                    || swimClip == PunchyAnimationManager.SWIMING_CLIP
                    || swimClip == PunchyAnimationManager.WALK_ON_WATER_CLIP;
            dryOutActive = swimClip == PunchyAnimationManager.DRY_OUT_CLIP;
            // Swimming or walk-on-water clips that an item animation suppresses for this arm are
            // treated as not playing, so the arm keeps its full tuning while the item drives the
            // pose.
            if (waterAnimationActive && arm != null && swimClip != null) {
                boolean suppressWaterTuningFade = (swimClip == PunchyAnimationManager.SWIMING_CLIP
                        && (ItemAnimationManager.isSwimSuppressed(arm) || BedrockItemAnimationManager.isSwimSuppressed(arm)))
                        || (swimClip == PunchyAnimationManager.WALK_ON_WATER_CLIP
                        && (ItemAnimationManager.isWalkOnWaterSuppressed(arm) || BedrockItemAnimationManager.isWalkOnWaterSuppressed(arm)));
                if (suppressWaterTuningFade) {
                    waterAnimationActive = false;
                }
            }
        }
        if (waterAnimationActive) {
            target = 0f;
            AnimationClip dryOut = PunchyAnimationManager.DRY_OUT_CLIP;
            // Worked example of the dry-out target: at a quarter of the clip, progress is 0.25,
            // smoothstep gives 0.15625, and the target is 0.84375; at half the clip the target is
            // 0.5.
            if (dryOutActive && dryOut != null && dryOut.getLength() > 0f) {
                final float progress = class_3532.method_15363(PunchyAnimationManager.SWIM_HANDLER.getCurrentTime() / dryOut.getLength(), 0f, 1f);
                final float eased = progress * progress * (3f - 2f * progress);
                target = 1f - eased;
            }
            // While a water clip is active, the step per call grows from between 0.35 and 0.60 to
            // between 0.50 and 0.80 of the gap, so tuning drops away faster than it returns.
            lerpAlpha = 0.50f + 0.30f * clampedPartial;
        }
        
        blend = class_3532.method_16439(class_3532.method_15363(lerpAlpha, 0f, 1f), blend, target);
        // Snapping to the target once within 0.001 stops the blend from creeping toward 0 or 1
        // forever, so exact comparisons against 1 elsewhere can succeed.
        if (Math.abs(blend - target) < 0.001f) blend = target;
        DRY_OUT_ARM_TUNING_BLEND.put(arm, blend);
        return blend;
    }
    /**
     * Returns a multiplier for the profile's arm rotations. Progress climbs by one step per frame
     * while a clip that zeroes rotation plays and falls back otherwise. The return value is 1
     * minus the eased progress, so the rotations fade out as progress nears 1 and come back as it
     * falls.
     */
    private static float updateArmRotationResetBlend(class_1306 arm, float partialTicks) {
        float progress = ARM_ROTATION_RESET_PROGRESS.getOrDefault(arm, 0f);
        final float clampedPartial = class_3532.method_15363(partialTicks, 0f, 1f);
        if (shouldZeroArmRotationForActiveAnimation()) {
            final float frameStep = class_3532.method_16439(clampedPartial, ARM_ROTATION_RESET_ENTER_STEP_MIN, ARM_ROTATION_RESET_ENTER_STEP_MAX);
            progress = class_3532.method_15363(progress + frameStep, 0f, 1f);
        } else {
            final float frameStep = class_3532.method_16439(clampedPartial, ARM_ROTATION_RESET_EXIT_STEP_MIN, ARM_ROTATION_RESET_EXIT_STEP_MAX);
            progress = class_3532.method_15363(progress - frameStep, 0f, 1f);
        }
        ARM_ROTATION_RESET_PROGRESS.put(arm, progress);

        final float smooth = progress * progress * (3f - 2f * progress);
        // The back-curve value is clamped to 0 to 1, so its overshoot cannot push the rotation
        // multiplier below 0 or above 1.
        final float back = class_3532.method_15363(Easing.easeOutBack(progress), 0f, 1f);
        final float eased = class_3532.method_16439(ARM_ROTATION_RESET_BACK_MIX, smooth, back);
        return 1f - eased;
    }

    /**
     * Checks both the pose and the swim handler, so a qualifying clip on either one starts the
     * rotation reset.
     */
    private static boolean shouldZeroArmRotationForActiveAnimation() {
        return shouldZeroArmRotationForClip(PunchyAnimationManager.POSE_HANDLER.getCurrentClip(), PunchyAnimationManager.POSE_HANDLER.isPlaying())
                || shouldZeroArmRotationForClip(PunchyAnimationManager.SWIM_HANDLER.getCurrentClip(), PunchyAnimationManager.SWIM_HANDLER.isPlaying());
    }

    /**
     * Returns 1 outside the flight pose. Inside it, the pose blend is scaled by 1.12 and clamped,
     * so a blend of about 0.893 or more already saturates the input at 1. The return value is 1
     * minus the clamped eased value, so the hand tuning fades out as the flight pose settles in.
     */
    private static float resolveGlobalHandFactorForFlightPose() {
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null || !movement.isFlightPoseActive()) {
            return 1f;
        }
        final float scaledProgress = class_3532.method_15363(movement.getFlightPoseBlend() * 1.12f, 0f, 1f);
        float eased = class_3532.method_15363(Easing.easeOutBack(scaledProgress), 0f, 1f);
        return 1f - eased;
    }

    /**
     * Arm tuning from the pose handler, further reduced during the flight pose. A global factor of
     * 0.999 or more leaves the value untouched.
     */
    private static float resolveFlightPoseTuningFactor(float partialTicks, class_1306 arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getArmTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    /**
     * Same as resolveFlightPoseTuningFactor, but reads the handler's item tuning factor;
     * renderItemInHand uses it to blend the item profile toward its identity values.
     */
    private static float resolveFlightPoseItemTuningFactor(float partialTicks, class_1306 arm) {
        float tuningFactor = PunchyAnimationManager.POSE_HANDLER.getTuningFactor(partialTicks, arm);
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            tuningFactor *= globalHandFactor;
        }
        return tuningFactor;
    }

    /**
     * Flight counts only when the config enables the animation, none of the four player state
     * checks rules it out, and the velocity length is at least ELYTRA_OFFHAND_SHOW_SPEED_MIN; a
     * null velocity counts as zero speed.
     */
    private static boolean isActualFlightActive(class_746 player) {
        if (player == null) return false;
        if (!PunchyConfig.enableElytraFlightAnimation()) return false;
        if (player.method_24828() || player.method_5681() || player.method_5799() || !player.method_6128()) {
            return false;
        }
        class_243 velocity = player.method_18798();
        float speed = velocity == null ? 0F : (float) velocity.method_1033();
        return speed >= ELYTRA_OFFHAND_SHOW_SPEED_MIN;
    }

    /**
     * True only when the stack in the field_6174 slot matches class_1802.field_8833.
     * renderFirstPerson uses it to drop flight off-arm state once neither this nor actual flight
     * holds.
     */
    private static boolean hasEquippedElytra(class_746 player) {
        if (player == null) return false;
        class_1799 chest = player.method_6118(class_1304.field_6174);
        return chest != null && chest.method_31574(class_1802.field_8833);
    }

    private static void resetFlightOffhandState() {
        keepEmptyOffhandVisibleForFlight = false;
        flightOffhandLandingHideRequested = false;
    }

    /**
     * Only a clip that is playing qualifies, either one of the three clip constants or one whose
     * name matches crawl or climb.
     */
    private static boolean shouldZeroArmRotationForClip(AnimationClip clip, boolean playing) {
        if (!playing || clip == null) return false;
        return clip == PunchyAnimationManager.DRY_OUT_CLIP
                || clip == PunchyAnimationManager.FALLING_IN_WATER_CLIP
                || clip == PunchyAnimationManager.PUT_OUT_FIRE_CLIP
                || PunchyAnimationManager.isClipNamed(clip, "crawl")
                || PunchyAnimationManager.isClipNamed(clip, "climb");
    }
    
    /**
     * Returns null for an empty or null stack, a null context, or when no transform has been
     * cached for that item and context. Lookup is by item, so any stack of the same item gets the
     * same entry.
     */
    public static class_804 getCachedVanillaThirdPersonTransform(class_1799 stack, class_811 context) {
        if (stack == null || stack.method_7960() || context == null) return null;
        class_1792 item = stack.method_7909();
        if (item == null) return null;
        EnumMap<class_811, class_804> perContext = VANILLA_THIRD_PERSON_CACHE.get(item);
        if (perContext == null) return null;
        class_804 cached = perContext.get(context);
        return cached == null ? null : cloneTransform(cached);
    }
    
    /**
     * Null or empty input is ignored, and a later call for the same item and context replaces the
     * stored entry.
     */
    public static void cacheVanillaThirdPersonTransform(class_1799 stack, class_811 context, class_804 transform) {
        if (stack == null || stack.method_7960() || context == null || transform == null) return;
        class_1792 item = stack.method_7909();
        if (item == null) return;
        EnumMap<class_811, class_804> perContext = VANILLA_THIRD_PERSON_CACHE.computeIfAbsent(item, key -> new EnumMap<>(class_811.class));
        perContext.put(context, cloneTransform(transform));
    }
    
    private static class_804 cloneTransform(class_804 transform) {
        return transform;
    }
    public static class_804 getBaselineUseTransform() {
        return BASELINE_USE_TRANSFORM.get();
    }

    public static void setBaselineUseTransform(class_804 transform) {
        BASELINE_USE_TRANSFORM.set(transform);
    }

    /**
     * Same rules as cacheVanillaThirdPersonTransform, but stores into the idle-use map that
     * getCachedIdleTransform reads.
     */
    public static void cacheIdleUseTransform(class_1799 stack, class_811 context, class_804 transform) {
        if (stack == null || stack.method_7960() || context == null || transform == null) return;
        class_1792 item = stack.method_7909();
        if (item == null) return;
        EnumMap<class_811, class_804> perContext = IDLE_USE_TRANSFORM_CACHE.computeIfAbsent(item, key -> new EnumMap<>(class_811.class));
        perContext.put(context, cloneTransform(transform));
    }

    public static class_804 getCachedIdleTransform(class_1799 stack, class_811 context) {
        if (stack == null || stack.method_7960() || context == null) return null;
        class_1792 item = stack.method_7909();
        if (item == null) return null;
        EnumMap<class_811, class_804> perContext = IDLE_USE_TRANSFORM_CACHE.get(item);
        if (perContext == null) return null;
        class_804 cached = perContext.get(context);
        return cached == null ? null : cloneTransform(cached);
    }

    /**
     * A transform from ResourcePackItemTransformResolver takes priority. Otherwise the stack is
     * resolved into a fresh render state with UseAnimationSuppressor forced on, and the first
     * active layer that has a transform supplies the result. It returns null when the client, the
     * resolver or the entity is missing, or when no layer has a transform.
     */
    public static class_804 resolveBaselineUseTransform(class_1799 stack, class_811 context, class_1309 entity) {
        if (stack == null || stack.method_7960() || context == null) return null;
        class_804 resourcePackTransform = ResourcePackItemTransformResolver.resolve(stack, context);
        if (resourcePackTransform != null) return resourcePackTransform;
        class_310 mc = class_310.method_1551();
        if (mc == null) return null;
        class_10442 resolver = mc.method_65386();
        if (resolver == null || entity == null) return null;
        class_10444 baseline = new class_10444();
        // The previous suppressor flag is saved and restored in finally, so a resolver exception
        // cannot leave use animations suppressed for later renders.
        boolean prevForced = UseAnimationSuppressor.isForced();
        UseAnimationSuppressor.force(true);
        try {
            resolver.method_65597(baseline, stack, context, entity);
        } finally {
            UseAnimationSuppressor.force(prevForced);
        }
        ItemStackRenderStateAccessor accessor = (ItemStackRenderStateAccessor) baseline;
        class_10444.class_10446[] layers = accessor.punchy$getLayers();
        int count = accessor.punchy$getActiveLayerCount();
        if (layers == null || count <= 0) return null;
        // Bounded by both the active count and the array length, so a count larger than the array
        // cannot overrun it.
        for (int i = 0; i < count && i < layers.length; i++) {
            class_10444.class_10446 layer = layers[i];
            if (layer == null) continue;
            
            class_804 transform = ((ItemStackRenderStateLayerAccessor) layer).punchy$getTransform();
            if (transform != null) return transform;
        }
        
        return null;
    }

    /**
     * Returns a copy, so callers may change it freely. It gives null when the world tick has moved
     * on since the last cacheArmWorld, so only a reader in the same tick as the render sees a
     * matrix.
     */
    public static Matrix4f getCachedArmWorld(class_746 player, class_1306 arm) {
        if (player == null || arm == null || player.method_37908() == null) return null;
        if (lastArmCacheTick != player.method_37908().method_8510()) return null;
        Matrix4f cached = ARM_WORLD_CACHE.get(arm);
        return cached == null ? null : new Matrix4f(cached);
    }
    public static void renderFirstPerson(class_759 handRenderer, class_746 player, float partialTicks, class_4587 poseStack, class_4597 buffer, int combinedLight) {
        if (player == null || handRenderer == null) return;
        if (!PunchyConfig.isModEnabled()) return;
        // The movement and physics updates run before every early return, so their state keeps
        // advancing even on frames where the hands are not drawn.
        MovementStateMachine.get().updateFrame(player, partialTicks);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            PendulumPhysics.get().updateFrame(player, partialTicks);
            SlimeInHandPhysics.get().updateFrame(player);
        }
        class_310 mc = class_310.method_1551();
        // Stops here unless the check on field_1690 passes; the updates above have already run for
        // this frame.
        if (!mc.field_1690.method_31044().method_31034()) return;
        if (FIRSTPERSON_HIDE || FirstPersonModelCompat.shouldHideHands()) return;
        class_591 playerModel = getFirstPersonModel(isSlim(player));
        // Reloads the rig when no parts are loaded, or when neither camera part exists, because
        // the root matrix below is built from the camera and body parts.
        if (SimpleBedrockGeo.loadedParts.isEmpty() || (!SimpleBedrockGeo.loadedParts.containsKey("camera_animation") && !SimpleBedrockGeo.loadedParts.containsKey("camera"))) {
            class_2960 playerGeoId = class_2960.method_60655("punchy", "geo/player.geo.json");
            SimpleBedrockGeo.load(playerGeoId);
        }
        // Paired with the pop at the end of the method. The arms and items are drawn inside this
        // push after a 180 degree turn about the field_40718 axis and the camera compensation.
        poseStack.method_22903();
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(180.0f));
        applyCameraAnimationCompensation(poseStack);
        // The cached model is shared across frames, so its pose is reset and every part except the
        // two arms and their paired parts is hidden before this frame's visibility is worked out.
        resetPlayerModelPose(playerModel);
        playerModel.field_3391.field_3665 = false; playerModel.field_3398.field_3665 = false;
        playerModel.field_3394.field_3665 = false; playerModel.field_3397.field_3665 = false;
        playerModel.field_3392.field_3665 = false; playerModel.field_3483.field_3665 = false;
        playerModel.field_3482.field_3665 = false; playerModel.field_3479.field_3665 = false;
        // The off arm is always the side opposite the main arm. The off hand counts as visually
        // active while it holds an item, while an equip override runs on that arm, or while an
        // off-hand equip transition is in progress.
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1306 offArm = mainRight ? class_1306.field_6182 : class_1306.field_6183;
        boolean hasOffhandItem = !player.method_6079().method_7960();
        boolean offhandOverrideActive = PunchyAnimationManager.isEquipOverrideActive(offArm);
        boolean offhandOverrideRenderable = PunchyAnimationManager.hasRenderableEquipOverride(offArm);
        boolean offhandEquipTransitionActive = HandEquipStateMachine.isOffhandEquipTransitionActive();
        boolean effectiveOffhandVisualActive = hasOffhandItem || offhandOverrideActive || offhandEquipTransitionActive;
        boolean currentOffhandEmpty = !effectiveOffhandVisualActive;
        // Flight pose/items keep secondary arm visible while actively flying.
        boolean actualFlightActive = isActualFlightActive(player);
        boolean elytraEquipped = hasEquippedElytra(player);
        // Flight state for an empty off hand. It latches keepEmptyOffhandVisibleForFlight while
        // flying, and on the first grounded frame afterwards it asks HandEquipStateMachine for a
        // landing hide once, then marks flightOffhandLandingHideRequested so the request is not
        // repeated.
        if (!elytraEquipped && !actualFlightActive) {
            resetFlightOffhandState();
        }
        if (!currentOffhandEmpty) {
            resetFlightOffhandState();
        } else if (actualFlightActive) {
            keepEmptyOffhandVisibleForFlight = true;
            flightOffhandLandingHideRequested = false;
        } else if (keepEmptyOffhandVisibleForFlight && player.method_24828() && !flightOffhandLandingHideRequested) {
            HandEquipStateMachine.requestFlightOffhandLandingHide(player);
            keepEmptyOffhandVisibleForFlight = false;
            flightOffhandLandingHideRequested = true;
        } else if (!keepEmptyOffhandVisibleForFlight) {
            // No flight hold left, so clear any latched landing flag.
            flightOffhandLandingHideRequested = false;
        }

        boolean suppressOffhand = PunchyClient.shouldSuppressOffhandRender(player);
        // Keep offhand visible only when landing in flight-empty context until that animated phase ends.
        boolean keepEmptyOffhandVisibleAfterFlight =
                flightOffhandLandingHideRequested
                        && (HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds()
                        || HandEquipStateMachine.isOffhandEquipTransitionActive());
        // True once the landing hide was requested and the player is grounded, not flying and has
        // an empty off hand. Every later visibility block that could show the off side checks this
        // flag or is overridden by it at the end.
        boolean hideEmptyOffhandForFlightLanding =
                flightOffhandLandingHideRequested
                        && !actualFlightActive
                        && player.method_24828()
                        && currentOffhandEmpty;
        // The off arm stays up during real flight, or while the flight latch holds and the player
        // is still in the air, unless the landing hide has already taken over.
        boolean keepFlightPoseOffhandVisible =
                (actualFlightActive || (keepEmptyOffhandVisibleForFlight && !player.method_24828()))
                        && !hideEmptyOffhandForFlightLanding;
        if (keepEmptyOffhandVisibleForFlight
                && !actualFlightActive
                && player.method_24828()
                && !keepEmptyOffhandVisibleAfterFlight) {
            // Landed with no landing phase pending: clear the flight state.
            resetFlightOffhandState();
        }
        // Starting visibility for the off arm and item. Each block below overwrites these or the
        // per-side flags, so the order of the blocks decides the result and the last assignment
        // wins.
        boolean renderOffhandArm = (effectiveOffhandVisualActive
                || keepFlightPoseOffhandVisible
                || keepEmptyOffhandVisibleAfterFlight) && !suppressOffhand;
        boolean renderOffhandItem = (hasOffhandItem || offhandOverrideRenderable) && !suppressOffhand;
        // Suppression shows a lowered empty arm only when no renderable equip override exists for
        // the off arm.
        boolean renderSuppressedOffhand = suppressOffhand && currentOffhandEmpty && !offhandOverrideRenderable;
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }
        AnimationClip activeClip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Matches a playing pose clip named hand_out, or any clip whose name starts with
        // hand_out_.
        boolean exactHandOutActive = PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && activeClip != null
                && (PunchyAnimationManager.isClipNamed(activeClip, "hand_out")
                || (activeClip.getName() != null && activeClip.getName().startsWith("hand_out_")));
        boolean handInStateActive = "hand_in".equals(HandEquipStateMachine.getActiveType());
        boolean handOutActive = HandEquipStateMachine.shouldTreatHandOutActive();
        boolean offhandRemovalHandOutActive = HandEquipStateMachine.shouldKeepOffhandVisibleUntilHandOutEnds();
        boolean hideIncomingOffhandBeforeHandIn = HandEquipStateMachine.shouldHideIncomingOffhandUntilHandInStarts(player);
        // dualClipPlaying means the clip declares the dual_handed effect somewhere, while
        // dualEffectActive means the effect covers the current time. During the lead-in before the
        // effect window, hideOffhandBeforeDualStarts hides the off side unless swim dual-handing
        // is active.
        boolean dualClipPlaying = activeClip != null && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && activeClip.hasEffectAny("dual_handed");
        boolean dualEffectActive = dualClipPlaying && PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && activeClip.isEffectActive("dual_handed", PunchyAnimationManager.POSE_HANDLER.getCurrentTime());
        boolean dualHanded = dualEffectActive || PunchyAnimationManager.isSwimDualHandedActive();
        boolean hideOffhandBeforeDualStarts = dualClipPlaying && !dualEffectActive && !PunchyAnimationManager.isSwimDualHandedActive();
        boolean offhandInUse = player.method_6115() && player.method_6058() == resolveHand(player, offArm);
        boolean usingSpyglass = isUsingSpyglass(player);
        boolean anyAnimationPlaying = PunchyAnimationManager.POSE_HANDLER.isPlaying()
                || PunchyAnimationManager.SWIM_HANDLER.isPlaying();
        // When dual-handing ends with an empty off hand, the off side is hidden on three frames in
        // a row. On the exit frame the counter is set to 3 and at once falls to 2, it reaches 0
        // two frames later, and the next frame clears the flag.
        if (lastDualHandedForHide && !dualHanded && currentOffhandEmpty) {
            hideOffhandAfterDualExit = true;
            hideOffhandAfterDualFrames = 3;
        }
        if (dualHanded) {
            hideOffhandAfterDualExit = false;
            hideOffhandAfterDualFrames = 0;
        } else if (hideOffhandAfterDualFrames > 0) {
            hideOffhandAfterDualFrames--;
        } else {
            hideOffhandAfterDualExit = false;
        }
        boolean hideOffhandOnDualExit = !dualHanded && (hideOffhandAfterDualExit || hideOffhandAfterDualFrames > 0);
        // Edge detection on the off hand. Going from empty to holding starts a 5-frame hand-in
        // wait, and going from holding to empty starts a 5-frame hand-out wait. Only one of the
        // two counts down on a given frame, hand-in first.
        if (lastOffhandEmptyForLower && !currentOffhandEmpty) {
            offhandAwaitHandInFrames = 5;
        }
        lastOffhandEmptyForLower = currentOffhandEmpty;
        if (lastOffhandHasItemForLower && currentOffhandEmpty) {
            offhandAwaitHandOutFrames = 5;
        }
        lastOffhandHasItemForLower = !currentOffhandEmpty;

        // A playing animation cancels any pending hand-in/hand-out wait.
        if (anyAnimationPlaying) {
            offhandAwaitHandInFrames = 0;
            offhandAwaitHandOutFrames = 0;
        } else if (offhandAwaitHandInFrames > 0) {
            offhandAwaitHandInFrames--;
        } else if (offhandAwaitHandOutFrames > 0) {
            offhandAwaitHandOutFrames--;
        }

        // Base reason to lower the off arm: empty, not dual-handed, not using an item with that
        // hand, and no animation playing. While it holds, the exit delay is refreshed to 3, and
        // once it stops the delay counts down only on frames with no animation.
        boolean baseLowerOffhand = currentOffhandEmpty
                && !dualHanded
                && !offhandInUse
                && !anyAnimationPlaying;
        if (!currentOffhandEmpty) {
            offhandLowerExitDelayFrames = 0;
        } else if (baseLowerOffhand) {
            offhandLowerExitDelayFrames = 3;
        } else if (!anyAnimationPlaying && offhandLowerExitDelayFrames > 0) {
            offhandLowerExitDelayFrames--;
        }
        boolean awaitingHandIn = !currentOffhandEmpty
                && offhandAwaitHandInFrames > 0
                && !anyAnimationPlaying;
        boolean awaitingHandOut = currentOffhandEmpty
                && offhandAwaitHandOutFrames > 0
                && !anyAnimationPlaying;
        // While a hand-out clip or an off-hand removal hand-out is running, the empty arm must
        // stay drawn so the animation can be seen, so this flag overrides both suppression and the
        // transient hiding.
        boolean keepEmptyOffhandVisibleForHandOut = currentOffhandEmpty
                && !dualHanded
                && (exactHandOutActive || offhandRemovalHandOutActive);
        boolean effectiveRenderSuppressedOffhand = renderSuppressedOffhand && !keepEmptyOffhandVisibleForHandOut;
        // Lowering needs every flight, hand-in, hand-out, dual-handed and animation condition to
        // be clear, plus one live reason: the base condition, the exit delay, or one of the two
        // awaiting windows.
        boolean lowerOffhand = !hideEmptyOffhandForFlightLanding
                && !keepFlightPoseOffhandVisible
                && !keepEmptyOffhandVisibleAfterFlight
                && !handOutActive
                && !handInStateActive
                && !dualHanded
                && !anyAnimationPlaying
                && (baseLowerOffhand || offhandLowerExitDelayFrames > 0 || awaitingHandIn || awaitingHandOut);
        boolean loweredOffhandActive = currentOffhandEmpty && (effectiveRenderSuppressedOffhand || lowerOffhand);
        boolean hideLoweredOffhandTransiently = currentOffhandEmpty
                && !keepEmptyOffhandVisibleForHandOut
                && (effectiveRenderSuppressedOffhand || awaitingHandIn || awaitingHandOut || hideOffhandOnDualExit);
        // While lowered, the counter rises by one per frame up to OFFHAND_HIDE_AFTER_LOWER_FRAMES;
        // transient reasons set it to the cap at once. From a counter of 0, the lowered arm is
        // drawn for five frames and hidden from the sixth.
        if (!currentOffhandEmpty) {
            offhandHideAfterLowerFrames = 0;
        } else if (hideLoweredOffhandTransiently) {
            offhandHideAfterLowerFrames = OFFHAND_HIDE_AFTER_LOWER_FRAMES;
        } else if (loweredOffhandActive) {
            offhandHideAfterLowerFrames = Math.min(OFFHAND_HIDE_AFTER_LOWER_FRAMES, offhandHideAfterLowerFrames + 1);
        }
        boolean hideLoweredOffhandArm = loweredOffhandActive
                && (hideLoweredOffhandTransiently || offhandHideAfterLowerFrames >= OFFHAND_HIDE_AFTER_LOWER_FRAMES);
        // A suppressed or lowered off arm never draws its item. The arm itself is drawn only while
        // it is not yet hidden, or while a hand-out needs it.
        if (effectiveRenderSuppressedOffhand || lowerOffhand) {
            renderOffhandArm = keepEmptyOffhandVisibleForHandOut || !hideLoweredOffhandArm;
            renderOffhandItem = false;
        }
        if (hideEmptyOffhandForFlightLanding) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }
        if (hideOffhandBeforeDualStarts) {
            renderOffhandArm = false;
            renderOffhandItem = false;
        }
        // The main side's flags start true. The off side's flags come from the off-hand flags, and
        // the comparison with offArm picks which of the two per-side flags they feed.
        boolean renderRightArm = mainRight
                ? true
                : (offArm == class_1306.field_6183 && renderOffhandArm);
        boolean renderLeftArm = !mainRight
                ? true
                : (offArm == class_1306.field_6182 && renderOffhandArm);
        boolean renderRightItem = mainRight
                ? true
                : (offArm == class_1306.field_6183 && renderOffhandItem);
        boolean renderLeftItem = !mainRight
                ? true
                : (offArm == class_1306.field_6182 && renderOffhandItem);
        // During a vanilla hand-out window for a hand, this renderer draws neither the arm nor the
        // item on that side.
        boolean vanillaMainWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(class_1268.field_5808);
        boolean vanillaOffWindow = HandEquipStateMachine.shouldAllowVanillaHandOut(class_1268.field_5810);
        if (vanillaMainWindow) {
            if (mainRight) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        if (vanillaOffWindow) {
            if (offArm == class_1306.field_6183) {
                renderRightArm = false;
                renderRightItem = false;
            } else {
                renderLeftArm = false;
                renderLeftItem = false;
            }
        }
        // Blacklisted sides are switched off here. The block near the end reapplies the blacklist
        // after the dual-handed override and may keep the arm for a dual-handed clip.
        boolean disableRightHand = isBlacklistedForArm(player, class_1306.field_6183);
        boolean disableLeftHand = isBlacklistedForArm(player, class_1306.field_6182);
        if (disableRightHand) {
            renderRightArm = false;
            renderRightItem = false;
        }
        if (disableLeftHand) {
            renderLeftArm = false;
            renderLeftItem = false;
        }
        // For the off side, comparing against mainRight always gives false, because offArm is the
        // side opposite the main arm. These blocks therefore hide only the off arm and item and
        // leave the main side as it was.
        if (hideOffhandOnDualExit) {
            if (offArm == class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // Hides an empty off hand when nothing keeps it up: no flight hold, no landing phase, no
        // dual-handing and no hand-out in progress.
        if (currentOffhandEmpty
                && !hideEmptyOffhandForFlightLanding
                && !keepFlightPoseOffhandVisible
                && !keepEmptyOffhandVisibleAfterFlight
                && !dualHanded
                && !keepEmptyOffhandVisibleForHandOut) {
            if (offArm == class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        if (!hideEmptyOffhandForFlightLanding
                && !keepFlightPoseOffhandVisible
                && hideIncomingOffhandBeforeHandIn) {
            if (offArm == class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // Stored after this frame's use, so the dual-exit edge check compares against the previous
        // frame on the next call.
        lastDualHandedForHide = dualHanded;
        // Hides all four, but the swim and dual-handed blocks below can switch flags back on,
        // since they run afterwards.
        if (usingSpyglass) {
            renderRightArm = false;
            renderLeftArm = false;
            renderRightItem = false;
            renderLeftItem = false;
        }
        // When the swim clip is driving the off arm, the off arm and item are forced on and the
        // per-side flags are recomputed from scratch, discarding the hiding decided above.
        if (!suppressOffhand && PunchyAnimationManager.SWIM_HANDLER.isPlaying()) {
            class_1306 swimArm = PunchyAnimationManager.SWIM_HANDLER.getActiveArm();
            if (swimArm == offArm) {
                renderOffhandArm = true;
                renderOffhandItem = true;
                renderRightArm = mainRight ? true : (offArm == class_1306.field_6183 && renderOffhandArm);
                renderLeftArm = !mainRight ? true : (offArm == class_1306.field_6182 && renderOffhandArm);
                renderRightItem = mainRight ? true : (offArm == class_1306.field_6183 && renderOffhandItem);
                renderLeftItem = !mainRight ? true : (offArm == class_1306.field_6182 && renderOffhandItem);
            }
        }
        if (dualHanded && !suppressOffhand) {
            renderRightArm = true;
            renderLeftArm = true;
            renderRightItem = true;
            renderLeftItem = true;
        }
        // Final blacklist pass. A blacklisted side keeps its arm only when the dual-handed
        // exception applies for that hand, and keeps its item only when that item is also
        // force-shown.
        boolean keepRightArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, resolveHand(player, class_1306.field_6183));
        boolean keepLeftArmForDualHanded = PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, resolveHand(player, class_1306.field_6182));
        boolean forceShowRightItem = PunchyAnimationManager.isItemForceShown(class_1306.field_6183);
        boolean forceShowLeftItem = PunchyAnimationManager.isItemForceShown(class_1306.field_6182);
        if (disableRightHand) {
            renderRightArm = keepRightArmForDualHanded;
            renderRightItem = keepRightArmForDualHanded && forceShowRightItem;
        }
        if (disableLeftHand) {
            renderLeftArm = keepLeftArmForDualHanded;
            renderLeftItem = keepLeftArmForDualHanded && forceShowLeftItem;
        }
        // Applied last, so the landing hide wins over the swim, dual-handed and blacklist
        // overrides above.
        if (hideEmptyOffhandForFlightLanding) {
            if (offArm == class_1306.field_6183) {
                renderRightArm = mainRight;
                renderRightItem = mainRight;
            } else {
                renderLeftArm = !mainRight;
                renderLeftItem = !mainRight;
            }
        }
        // The visibility flags become part visibility. The two parts that copyMatrixToSleeve
        // treats as sleeves stay hidden until their explicit transforms have been cleared further
        // down.
        playerModel.field_3401.field_3665 = renderRightArm;
        playerModel.field_27433.field_3665 = renderLeftArm;
        playerModel.field_3486.field_3665 = false; playerModel.field_3484.field_3665 = false;
        class_630 cameraAnimPart = SimpleBedrockGeo.loadedParts.get("camera_animation");
        class_630 cameraPart = SimpleBedrockGeo.loadedParts.get("camera");
        // When the rig has no camera_animation part, the camera part stands in, so the same part
        // can be reset and animated under both keys.
        if (cameraAnimPart == null) cameraAnimPart = cameraPart;
        class_630 bodyPart = SimpleBedrockGeo.loadedParts.get("body");
        class_630 geoRightArm = SimpleBedrockGeo.loadedParts.get("right_arm");
        class_630 geoLeftArm = SimpleBedrockGeo.loadedParts.get("left_arm");
        class_630 geoRightItem = SimpleBedrockGeo.loadedParts.get("item_right");
        class_630 geoLeftItem = SimpleBedrockGeo.loadedParts.get("item_left");
        class_630 geoRightGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_right");
        class_630 geoLeftGrip = SimpleBedrockGeo.loadedParts.get("itemgrip_left");
        // Resetting every rig part first, the same call resetPlayerModelPose uses, stops the
        // animation results of one frame from adding onto the previous frame's.
        if (cameraAnimPart != null) cameraAnimPart.method_41923();
        if (cameraPart != null) cameraPart.method_41923();
        if (bodyPart != null) bodyPart.method_41923();
        if (geoRightArm != null) geoRightArm.method_41923(); if (geoLeftArm != null) geoLeftArm.method_41923();
        if (geoRightItem != null) geoRightItem.method_41923(); if (geoLeftItem != null) geoLeftItem.method_41923();
        if (geoRightGrip != null) geoRightGrip.method_41923(); if (geoLeftGrip != null) geoLeftGrip.method_41923();
        // Only parts that exist are passed to the handlers, so an incomplete rig still animates
        // whatever parts it has.
        Map<String, class_630> geoMap = new HashMap<>();
        if (cameraAnimPart != null) geoMap.put("camera_animation", cameraAnimPart);
        if (cameraPart != null) geoMap.put("camera", cameraPart);
        if (bodyPart != null) geoMap.put("body", bodyPart); if (geoRightArm != null) geoMap.put("right_arm", geoRightArm); if (geoLeftArm != null) geoMap.put("left_arm", geoLeftArm);
        if (geoRightItem != null) geoMap.put("item_right", geoRightItem); if (geoLeftItem != null) geoMap.put("item_left", geoLeftItem);
        if (geoRightGrip != null) geoMap.put("itemgrip_right", geoRightGrip);
        if (geoLeftGrip != null) geoMap.put("itemgrip_left", geoLeftGrip);
        // The swim overlay is applied after the pose clip on the same parts, so it layers on top
        // of the pose; shouldApplySwimTransforms decides whether it runs.
        PunchyAnimationManager.POSE_HANDLER.applyTransformations(geoMap, partialTicks);
        if (shouldApplySwimTransforms()) {
            PunchyAnimationManager.SWIM_HANDLER.applyTransformations(geoMap, partialTicks, false);
        }
        // Records the camera part after this frame's animation. applyCameraAnimationCompensation,
        // near the top of this method, reads that state before this update runs.
        CameraAnimationState.update(cameraPart);
        
        // The root is the camera matrix times the body matrix; a missing part is skipped, and with
        // both missing the root is the identity.
        Matrix4f cameraLocal = getLocalMatrix(cameraPart);
        Matrix4f bodyLocal = getLocalMatrix(bodyPart);
        Matrix4f rootWorld = new Matrix4f();
        if (cameraLocal != null) rootWorld.set(cameraLocal); if (bodyLocal != null) rootWorld.mul(bodyLocal);
        applyCrawlCameraDecouple(rootWorld, player);
        applyCameraLookOffset(rootWorld);
        // Each arm gets its full matrix as an explicit transform on the model part. The lowered
        // pose has to come after this, because it multiplies onto the matrix written here.
        applyGeoArmToPlayer(playerModel.field_3401, geoRightArm, rootWorld, player, class_1306.field_6183, partialTicks);
        applyGeoArmToPlayer(playerModel.field_27433, geoLeftArm, rootWorld, player, class_1306.field_6182, partialTicks);
        if ((effectiveRenderSuppressedOffhand || lowerOffhand) && !hideLoweredOffhandArm) {
            applyLoweredOffhandPose(player, playerModel, offArm);
        }
        // The sleeve parts get no explicit transform here, then take the same visibility as their
        // arms.
        clearExplicitTransform(playerModel.field_3486);
        clearExplicitTransform(playerModel.field_3484);
        playerModel.field_3486.field_3665 = renderRightArm; playerModel.field_3484.field_3665 = renderLeftArm;
        // Debug offsets are given in sixteenths, so POS_X = 16 moves by one unit, and the
        // rotations follow in X, Y, Z order.
        if (PunchyDebug.DEBUG_POSITION_ENABLED) { poseStack.method_46416(PunchyDebug.POS_X * 0.0625f, PunchyDebug.POS_Y * 0.0625f, PunchyDebug.POS_Z * 0.0625f); poseStack.method_22907(class_7833.field_40714.rotationDegrees(PunchyDebug.ROT_X)); poseStack.method_22907(class_7833.field_40716.rotationDegrees(PunchyDebug.ROT_Y)); poseStack.method_22907(class_7833.field_40718.rotationDegrees(PunchyDebug.ROT_Z)); }
        class_2960 texture = getPlayerTexture(player);
        boolean slim = isSlim(player);
        // The left arm is drawn before the right, and both arms before any item, all inside the
        // single push made earlier in this method.
        if (renderLeftArm) {
            renderArm(playerModel, player, class_1306.field_6182, poseStack, buffer, combinedLight, texture, slim, partialTicks);
        }
        if (renderRightArm) {
            renderArm(playerModel, player, class_1306.field_6183, poseStack, buffer, combinedLight, texture, slim, partialTicks);
        }

        // Render items
        if (renderLeftItem) {
            renderItemInHand(handRenderer, playerModel, player, class_1306.field_6182, poseStack, buffer, combinedLight, rootWorld, geoLeftArm, geoLeftItem, geoLeftGrip, partialTicks);
        }
        if (renderRightItem) {
            renderItemInHand(handRenderer, playerModel, player, class_1306.field_6183, poseStack, buffer, combinedLight, rootWorld, geoRightArm, geoRightItem, geoRightGrip, partialTicks);
        }
        poseStack.method_22909();
    }
    public static void render(class_742 player, float partialTicks, class_4587 poseStack, class_4597 buffer, int combinedLight, class_1306 arm) {
    }
    /**
     * Separate arm path using the model of the player's entity renderer. It pushes the pose
     * handler and, if allowed, the swim overlay straight onto the model's arm parts, copies each
     * arm matrix onto its paired part, and draws only the requested arm together with that part.
     */
    public static void renderPlayerArm(class_742 player, float partialTicks, class_4587 poseStack, class_4597 buffer, int combinedLight, class_1306 arm) {
        class_310 mc = class_310.method_1551();
        class_897<? super class_742, ?> renderer = mc.method_1561().method_3953(player);
        if (renderer instanceof class_922) {
            class_922<?, ?, ?> livingRenderer = (class_922<?, ?, ?>) renderer;
            Object modelObj = livingRenderer.method_4038();
            if (modelObj instanceof class_591) {
                class_591 playerModel = (class_591) modelObj;
                poseStack.method_22903();
                
                if (PunchyDebug.DEBUG_POSITION_ENABLED) {
                    poseStack.method_46416(PunchyDebug.POS_X * 0.0625f, PunchyDebug.POS_Y * 0.0625f, PunchyDebug.POS_Z * 0.0625f);
                }
                playerModel.field_3401.method_41923(); playerModel.field_27433.method_41923();
                playerModel.field_3486.method_41923(); playerModel.field_3484.method_41923();
                playerModel.field_3401.field_3665 = (arm == class_1306.field_6183);
                playerModel.field_27433.field_3665 = (arm == class_1306.field_6182);
                playerModel.field_3486.field_3665 = (arm == class_1306.field_6183);
                playerModel.field_3484.field_3665 = (arm == class_1306.field_6182);
                Map<String, class_630> partsMap = new HashMap<>();
                partsMap.put("right_arm", playerModel.field_3401);
                partsMap.put("left_arm", playerModel.field_27433);
                PunchyAnimationManager.POSE_HANDLER.applyTransformations(partsMap, partialTicks);
                
                // Apply swim overlay if active and allowed
                if (shouldApplySwimTransforms()) {
                    PunchyAnimationManager.SWIM_HANDLER.applyTransformations(partsMap, partialTicks, false);
                }
                // The pose handler only receives the arm parts, so without this copy the paired
                // parts would keep their rest pose and come apart from the animated arm.
                copyMatrixToSleeve(playerModel.field_3401, playerModel.field_3486); copyMatrixToSleeve(playerModel.field_27433, playerModel.field_3484);
                class_2960 texture = getPlayerTexture(player);
                if (arm == class_1306.field_6183) {
                    class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
                    playerModel.field_3401.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
                    playerModel.field_3486.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
                } else {
                    class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
                    playerModel.field_27433.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
                    playerModel.field_3484.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
                }
                
                poseStack.method_22909();
            }
        }
    }

    /**
     * Copies the arm's explicit matrix into the sleeve, or clears the sleeve's when the arm has
     * none; parts that lack TransformablePart are left alone.
     */
    private static void copyMatrixToSleeve(class_630 arm, class_630 sleeve) {
        if (!(arm instanceof TransformablePart) || !(sleeve instanceof TransformablePart)) return;
        TransformablePart tArm = (TransformablePart) arm;
        TransformablePart tSleeve = (TransformablePart) sleeve;
        Matrix4f armMatrix = tArm.punchy$getExplicitTransform();
        if (armMatrix == null) {
            tSleeve.punchy$setExplicitTransform(null);
            return;
        }
        tSleeve.punchy$setExplicitTransform(new Matrix4f(armMatrix));
    }
    /**
     * The swim overlay is blocked while crawl or climb swaps suppress it. It is allowed for the
     * swiming, walk_on_water, crawl and climb overlays, or when no named pose clip plays;
     * otherwise a pose clip whose lower-case name starts with use_, set_fire, put_out_fire,
     * hand_in or hand_out blocks it, so use_bow would.
     */
    private static boolean shouldApplySwimTransforms() {
        if (CrawlStateMachine.shouldSuppressSwimForSwap() || ClimbStateMachine.shouldSuppressSwimForSwap()) {
            return false;
        }
        if (PunchyAnimationManager.SWIM_HANDLER.isPlaying() && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() != null) {
            AnimationClip overlay = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
            if (PunchyAnimationManager.isClipNamed(overlay, "swiming")
                    || PunchyAnimationManager.isClipNamed(overlay, "walk_on_water")
                    || PunchyAnimationManager.isClipNamed(overlay, "crawl")
                    || PunchyAnimationManager.isClipNamed(overlay, "climb")) {
                return true;
            }
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (clip == null || !PunchyAnimationManager.POSE_HANDLER.isPlaying()) return true;
        String name = clip.getName();
        if (name == null || name.isBlank()) return true;
        String key = name.toLowerCase(Locale.ROOT);
        return !(key.startsWith("use_")
                || key.startsWith("set_fire")
                || key.startsWith("put_out_fire")
                || key.startsWith("hand_in")
                || key.startsWith("hand_out"));
    }
    /**
     * Builds the arm's world matrix in this order: root copy, root-space motion and shield impact,
     * arm local matrix, tuning offsets, then the movement matrix. Motion applied before the arm
     * local matrix moves the whole arm from the root, while the later steps act in the arm's own
     * space. A missing rig arm clears the explicit transform so the model falls back to its own
     * pose.
     */
    private static void applyGeoArmToPlayer(class_630 playerArm, class_630 geoArm, Matrix4f rootWorld, class_746 player, class_1306 arm, float partialTicks) {
        if (playerArm == null || !(playerArm instanceof TransformablePart)) return;
        TransformablePart tPlayer = (TransformablePart) playerArm;
        if (geoArm == null) { tPlayer.punchy$setExplicitTransform(null); return; }
        Matrix4f armLocal = getLocalMatrix(geoArm);
        if (armLocal == null) { tPlayer.punchy$setExplicitTransform(null); return; }
        Matrix4f world = new Matrix4f(rootWorld);
        if (!PunchyConfig.disableArmPhysics()) {
            MovementStateMachine.get().applyRootSpaceMotion(world, partialTicks, arm);
            MovementStateMachine.get().applyShieldImpactToRoot(world, partialTicks, arm);
        }
        world.mul(armLocal);
        applyArmOffsets(world, player, arm, partialTicks);
        if (MovementStateMachine.APPLY_TO_ARMS) {
            MovementStateMachine.get().applyToMatrix(world, partialTicks, arm);
        }
        cacheArmWorld(player, arm, world);
        tPlayer.punchy$setExplicitTransform(world);
    }
    /**
     * Clears both arms' entries when a new tick starts, so a matrix from an older tick is never
     * returned beside a fresh one.
     */
    private static void cacheArmWorld(class_746 player, class_1306 arm, Matrix4f world) {
        if (player == null || arm == null || world == null || player.method_37908() == null) return;
        long tick = player.method_37908().method_8510();
        if (tick != lastArmCacheTick) {
            ARM_WORLD_CACHE.clear();
            lastArmCacheTick = tick;
        }
        ARM_WORLD_CACHE.put(arm, new Matrix4f(world));
    }
    /**
     * Moves the arm matrix from the shared global profile toward the item's profile by a factor
     * built from the pose handler, the flight pose, sprint (empty hand only) and the dry-out
     * blend. A profile specific to the held stack ignores the factor and applies in full.
     * Rotations are also scaled by the rotation reset blend.
     */
    private static void applyArmOffsets(Matrix4f world, class_746 player, class_1306 arm, float partialTicks) {
        if (player == null || arm == null) return;
        boolean leftArm = arm == class_1306.field_6182;
        class_1268 hand = resolveHand(player, arm); class_1799 baseStack = player.method_5998(hand); class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack);
        PlayerArmModelLayer.ToolKind armKind = ToolKindResolver.resolveArmKind(stack, PlayerArmModelLayer.ToolKind.AXE);
        boolean hasSpecificArmOverride = !stack.method_7960() && ArmToolTuning.hasSpecificProfile(stack, leftArm);
        ArmToolTuning.Profile profile = ArmToolTuning.resolveProfile(stack, armKind, leftArm);
        // With an empty main hand while player.method_5809 holds, the profile keeps its offsets
        // and scale but loses its rotations.
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            profile = zeroArmRotations(profile);
        }
        if (!PunchyConfig.disableNativeItemPhysics()) {
            MacePhysics.get().applyTo(world, player, arm, partialTicks);
        }
        ArmToolTuning.Profile globalProfile = ArmToolTuning.getGlobal(leftArm);
        // With no global profile, an identity profile (scale 1, everything else 0) is used, and
        // the same stands in for a missing item profile.
        if (globalProfile == null) globalProfile = new ArmToolTuning.Profile(1f, 0f, 0f, 0f, 0f, 0f, 0f);
        if (profile == null) profile = globalProfile;
        // The flight pose scales the global profile's offsets and rotations, and the empty-hand
        // profile's as well, but not their scale, so both ends of the blend shrink toward zero
        // together.
        float globalHandFactor = resolveGlobalHandFactorForFlightPose();
        if (globalHandFactor < 0.999f) {
            globalProfile = new ArmToolTuning.Profile(globalProfile.scale, globalProfile.offX * globalHandFactor, globalProfile.offY * globalHandFactor, globalProfile.offZ * globalHandFactor, globalProfile.rotX * globalHandFactor, globalProfile.rotY * globalHandFactor, globalProfile.rotZ * globalHandFactor);
        }
        if (globalHandFactor < 0.999f && armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND && profile != null) {
            profile = new ArmToolTuning.Profile(profile.scale, profile.offX * globalHandFactor, profile.offY * globalHandFactor, profile.offZ * globalHandFactor, profile.rotX * globalHandFactor, profile.rotY * globalHandFactor, profile.rotZ * globalHandFactor);
        }
        float tuningFactor = resolveFlightPoseTuningFactor(partialTicks, arm);
        if (armKind == PlayerArmModelLayer.ToolKind.EMPTY_HAND) {
            MovementStateMachine movement = MovementStateMachine.get();
            if (movement != null) {
                tuningFactor *= 1f - class_3532.method_15363(movement.getSprintBlendAlpha(), 0f, 1f);
            }
        }
        tuningFactor *= updateDryOutArmTuningBlend(arm, partialTicks);
        // Clamped to 0 to 1 before use; a specific profile for this stack sets it to 1, skipping
        // the flight, sprint and dry-out reductions.
        float factor = class_3532.method_15363(tuningFactor, 0f, 1f); if (hasSpecificArmOverride) factor = 1f;
        float profileRotationFactor = class_3532.method_15363(updateArmRotationResetBlend(arm, partialTicks), 0f, 1f);
        profile = blendArmRotations(profile, profileRotationFactor);
        // Worked example: a global offY of 0.1, a profile offY of 0.3 and a factor of 0.5 give
        // (0.1 + 0.2 × 0.5) × 16 = 3.2; the ×16 turns profile offsets into the arm matrix's units.
        float posX = (globalProfile.offX + (profile.offX - globalProfile.offX) * factor) * 16.0f; float posY = (globalProfile.offY + (profile.offY - globalProfile.offY) * factor) * 16.0f; float posZ = (globalProfile.offZ + (profile.offZ - globalProfile.offZ) * factor) * 16.0f;
        float rotX = globalProfile.rotX + (profile.rotX - globalProfile.rotX) * factor; float rotY = globalProfile.rotY + (profile.rotY - globalProfile.rotY) * factor; float rotZ = globalProfile.rotZ + (profile.rotZ - globalProfile.rotZ) * factor;
        float scale = globalProfile.scale + (profile.scale - globalProfile.scale) * factor;
        // translateLocal multiplies on the left, so the offset moves the arm in its parent's
        // space, while the rotation and scale multiplied on the right act in the arm's own space.
        world.translateLocal(posX, posY, posZ);
        Matrix4f rotationScale = new Matrix4f().rotateX((float) Math.toRadians(rotX)).rotateY((float) Math.toRadians(rotY)).rotateZ((float) Math.toRadians(rotZ)).scale(scale, scale, scale);
        world.mul(rotationScale);
    }
    /**
     * True only for the main hand when the real held stack is empty and player.method_5809 is
     * true; an override stack from resolveRenderStack does not count.
     */
    private static boolean shouldResetBurningEmptyMainHandTuning(class_746 player, class_1306 arm, class_1799 actualStack) {
        if (player == null || arm == null || actualStack == null || !actualStack.method_7960() || !player.method_5809()) return false;
        return resolveHand(player, arm) == class_1268.field_5808;
    }
    private static ArmToolTuning.Profile zeroArmRotations(ArmToolTuning.Profile profile) {
        if (profile == null) return null;
        return new ArmToolTuning.Profile(profile.scale, profile.offX, profile.offY, profile.offZ, 0f, 0f, 0f);
    }
    private static ArmToolTuning.Profile blendArmRotations(ArmToolTuning.Profile profile, float factor) {
        if (profile == null) return null;
        float clamped = class_3532.method_15363(factor, 0f, 1f);
        return new ArmToolTuning.Profile(profile.scale, profile.offX, profile.offY, profile.offZ, profile.rotX * clamped, profile.rotY * clamped, profile.rotZ * clamped);
    }
    /**
     * Copies the tuning flags and, when present, a copy of the physics settings, so adjusting the
     * new profile cannot change the shared original.
     */
    private static ToolTuning.Profile zeroItemRotations(ToolTuning.Profile profile) {
        if (profile == null) return null;
        ToolTuning.Profile adjusted = new ToolTuning.Profile(profile.scale, profile.offX, profile.offY, profile.offZ, 0f, 0f, 0f, profile.pivotX, profile.pivotY, profile.pivotZ, profile.physicsMode);
        adjusted.disableSprintLateralTilt = profile.disableSprintLateralTilt;
        adjusted.keepArmTuning = profile.keepArmTuning;
        adjusted.keepTriggerArmTuning = profile.keepTriggerArmTuning;
        if (profile.physicsSettings != null) adjusted.physicsSettings = profile.physicsSettings.copy();
        return adjusted;
    }
    /**
     * During a crawl or climb swim clip, the root is rotated against the player's pitch, capped at
     * 75 degrees, times t. A crawl with positive pitch also moves the root up by 20 × pitch/90, so
     * crawling at pitch 45 rotates by -45 degrees and moves by 10.
     */
    private static void applyCrawlCameraDecouple(Matrix4f world, class_746 player) {
        if (world == null || player == null) return;
        if (!PunchyAnimationManager.SWIM_HANDLER.isPlaying()) return;
        AnimationClip clip = PunchyAnimationManager.SWIM_HANDLER.getCurrentClip();
        if (clip == null) return;
        String clipName = clip.getName();
        boolean crawl = "crawl".equals(clipName);
        boolean climb = "climb".equals(clipName);
        if (!crawl && !climb) return;
        float pitch = player.method_36455();
        float absPitch = Math.abs(pitch);
        float start = crawl ? CRAWL_PITCH_START : CLIMB_PITCH_START;
        float end = crawl ? CRAWL_PITCH_END : CLIMB_PITCH_END;
        if (absPitch <= start) return;
        float t;
        if (end <= start) t = 1f;
        else t = (absPitch - start) / (end - start);
        t = class_3532.method_15363(t, 0f, 1f);
        float rotLimit = 75f;
        float rotPitch = Math.min(absPitch, rotLimit) * Math.signum(pitch);
        float counter = -rotPitch * t;
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) {
            world.rotateX((float) Math.toRadians(counter));
            return;
        }
        world.rotate((float) Math.toRadians(counter), 1f, 0f, 0f);
        if (crawl && pitch > 0f) {
            float extra = class_3532.method_15363(pitch / 90f, 0f, 1f);
            world.translate(0f, 20f * extra, 0f);
        }
    }

    /**
     * Adds the camera look to the root only while arm physics is enabled in the config.
     */
    private static void applyCameraLookOffset(Matrix4f world) {
        if (world == null) return;
        if (PunchyConfig.disableArmPhysics()) return;
        MovementStateMachine movement = MovementStateMachine.get();
        if (movement == null) return;
        movement.applyCameraLookToRoot(world);
    }
    /**
     * Returns a copy of the part's explicit transform when it has one. Otherwise it builds
     * translate, then rotate Z, Y, X, then scale from the part fields, so callers may change the
     * result without touching the part.
     */
    static Matrix4f getLocalMatrix(class_630 part) { if (part == null) return null; if (part instanceof TransformablePart) { TransformablePart transformable = (TransformablePart) part; Matrix4f explicit = transformable.punchy$getExplicitTransform(); if (explicit != null) return new Matrix4f(explicit); } return new Matrix4f().translate(part.field_3657, part.field_3656, part.field_3655).rotateZ(part.field_3674).rotateY(part.field_3675).rotateX(part.field_3654).scale(part.field_37938, part.field_37939, part.field_37940); }
    /**
     * Gives the animation's translation relative to the rest pose: the inverse of the rest matrix
     * times the explicit matrix, then its translation. A part with no explicit transform yields
     * zero.
     */
    private static Vector3f getAnimatedTranslation(class_630 part) { if (part == null || !(part instanceof TransformablePart)) return new Vector3f(); TransformablePart transformable = (TransformablePart) part; Matrix4f explicit = transformable.punchy$getExplicitTransform(); if (explicit == null) return new Vector3f(); Matrix4f base = new Matrix4f().translate(part.field_3657, part.field_3656, part.field_3655).rotateZ(part.field_3674).rotateY(part.field_3675).rotateX(part.field_3654).scale(part.field_37938, part.field_37939, part.field_37940); Matrix4f baseInv = new Matrix4f(base).invert(); Matrix4f anim = baseInv.mul(explicit, new Matrix4f()); return anim.getTranslation(new Vector3f()); }
    /**
     * Applies the inverse of the grip part's rotation about the pivot, translating there, rotating
     * and translating back, so the item stays upright with the hand instead of spinning with the
     * grip bone.
     */
    private static void applyGripLocalTransform(class_4587 poseStack, class_630 geoGrip, Vector3f pivotOffset) {
        if (geoGrip == null) return;
        Matrix4f gripLocal = getLocalMatrix(geoGrip);
        if (gripLocal == null) return;
        Quaternionf rot = new Quaternionf();
        gripLocal.getUnnormalizedRotation(rot);
        rot.invert();
        float pivotX = pivotOffset != null ? pivotOffset.x : 0.0f;
        float pivotY = pivotOffset != null ? pivotOffset.y : 0.0f;
        float pivotZ = pivotOffset != null ? pivotOffset.z : 0.0f;
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) poseStack.method_46416(pivotX, pivotY, pivotZ);
        poseStack.method_22907(rot);
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) poseStack.method_46416(-pivotX, -pivotY, -pivotZ);
    }

    private static void applyGripTranslation(class_4587 poseStack, Vector3f gripPos) {
        if (gripPos == null) return;
        
        poseStack.method_46416(gripPos.x, gripPos.y, gripPos.z);
    }
    /**
     * Rotates the item about the pivot by the profile's angles. The legacy order is Z, X, Y and
     * the normal order is X, Y, Z; renderItemInHand picks the legacy order for chest stacks,
     * field_8249 and field_8105.
     */
    private static void applyItemPreTransform(class_4587 poseStack, Vector3f pivot, ToolTuning.Profile tuning, boolean legacyOrder) {
        if (tuning == null) return;
        float rotX = tuning.rotX;
        float rotY = tuning.rotY;
        float rotZ = tuning.rotZ;
        float pivotX = pivot != null ? pivot.x : 0.0f;
        float pivotY = pivot != null ? pivot.y : 0.0f;
        float pivotZ = pivot != null ? pivot.z : 0.0f;
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) poseStack.method_46416(pivotX, pivotY, pivotZ);
        if (legacyOrder) {
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotZ));
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotX));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotY));
        } else {
            poseStack.method_22907(class_7833.field_40714.rotationDegrees(rotX));
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(rotY));
            poseStack.method_22907(class_7833.field_40718.rotationDegrees(rotZ));
        }
        if (pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f) poseStack.method_46416(-pivotX, -pivotY, -pivotZ);
    }
    /**
     * Adds the side-dependent base offsets to the profile's offsets; with all profile offsets at
     * zero, a left item moves by (0.04, -0.03, -0.02).
     */
    private static void applyItemTranslation(class_4587 poseStack, ToolTuning.Profile tuning, boolean isLeft) {
        if (tuning == null) return;
        float itemBaseX = isLeft ? ITEM_BASE_OFFSET_X_LEFT : ITEM_BASE_OFFSET_X_RIGHT;
        poseStack.method_46416(tuning.offX + itemBaseX, tuning.offY + PIVOT_ITEM_COMP_Y + ITEM_BASE_OFFSET_Y, tuning.offZ + ITEM_BASE_OFFSET_Z);
    }
    /**
     * Prefers the grip part over the item part. The scale is read from the lengths of the local
     * matrix's basis vectors, which equal the part scale when there is no shear; with neither part
     * it is 1.
     */
    private static Vector3f getGeoItemScale(class_630 geoGrip, class_630 geoItem) {
        class_630 source = geoGrip != null ? geoGrip : geoItem;
        if (source == null) return new Vector3f(1.0f, 1.0f, 1.0f);
        Matrix4f local = getLocalMatrix(source);
        if (local == null) return new Vector3f(1.0f, 1.0f, 1.0f);
        return getScaleFromMatrix(local);
    }
    private static void applyGeoItemScale(class_4587 poseStack, class_630 geoGrip, class_630 geoItem) {
        Vector3f scale = getGeoItemScale(geoGrip, geoItem);
        
        poseStack.method_22905(scale.x, scale.y, scale.z);
    }
    private static Vector3f getScaleFromMatrix(Matrix4f matrix) {
        Vector3f x = new Vector3f(matrix.m00(), matrix.m01(), matrix.m02());
        Vector3f y = new Vector3f(matrix.m10(), matrix.m11(), matrix.m12());
        Vector3f z = new Vector3f(matrix.m20(), matrix.m21(), matrix.m22());
        return new Vector3f(x.length(), y.length(), z.length());
    }
    /**
     * Progress is (frozen ticks + partialTicks) / required ticks, clamped to 0 to 1, and it is
     * zero when either count is zero or less; 70 of 140 ticks gives 0.5.
     */
    private static float getFreezeProgress(class_742 player, float partialTicks) {
        if (player == null) return 0f;
        int ticksFrozen = player.method_32312();
        if (ticksFrozen <= 0) return 0f;
        int required = player.method_32315();
        if (required <= 0) return 0f;
        float progress = (ticksFrozen + partialTicks) / required;
        return class_3532.method_15363(progress, 0f, 1f);
    }
    private static float smoothStep(float edge0, float edge1, float x) {
        float t = class_3532.method_15363((x - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }
    /**
     * The overlay starts only after 24 frozen ticks, and progress is measured from that point.
     * With 140 required ticks, 70 frozen ticks give 46/140 ≈ 0.329, which is stage 1, while 71
     * give 47/140 ≈ 0.336, which is stage 2.
     */
    private static void renderFreezeOverlay(class_630 armPart, boolean isLeft, boolean slim, class_4587 poseStack, class_4597 buffer, int combinedLight, class_742 player, float partialTicks) {
        if (!PunchyConfig.enableFreezeArmOverlay()) return;
        float progress = getFreezeProgress(player, partialTicks);
        if (player != null) {
            float delayTicks = 24f;
            if (player.method_32312() + partialTicks < delayTicks) return;
            int required = player.method_32315();
            if (required > 0) {
                float delayed = (player.method_32312() + partialTicks - delayTicks) / required;
                progress = class_3532.method_15363(delayed, 0f, 1f);
            }
        }
        // The stage alphas are only 0 or 1 and serve to pick the texture; no cross-fade between
        // stages is drawn.
        if (progress <= 0f) return; float stage1Alpha; float stage2Alpha; float stage3Alpha;
        if (progress < 0.33f) {
            stage1Alpha = 1f;
            stage2Alpha = 0f;
            stage3Alpha = 0f;
        } else if (progress < 0.66f) {
            stage1Alpha = 0f;
            stage2Alpha = 1f;
            stage3Alpha = 0f;
        } else {
            stage1Alpha = 0f;
            stage2Alpha = 0f;
            stage3Alpha = 1f;
        } class_2960 tex = stage3Alpha > 0f ? FREEZE_ARM_STAGE_3 : (stage2Alpha > 0f ? FREEZE_ARM_STAGE_2 : FREEZE_ARM_STAGE_1);
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }
    private static void renderMudOverlay(class_630 armPart, boolean isLeft, boolean slim, class_4587 poseStack, class_4597 buffer, int combinedLight) {
        if (!PunchyConfig.enableMud()) return;
        int stage = MudStateMachine.getStageForArm(isLeft ? class_1306.field_6182 : class_1306.field_6183);
        // Stage 1 and 2 pick their own textures, and any stage of 3 or more uses stage 3.
        if (stage <= 0) return; class_2960 tex = (stage == 1) ? MUD_ARM_STAGE_1 : ((stage == 2) ? MUD_ARM_STAGE_2 : MUD_ARM_STAGE_3);
        submitFreezeLayer3d(armPart, poseStack, buffer, combinedLight, tex, isLeft, slim);
    }
    private static void renderSweatOverlay(class_630 armPart, boolean isLeft, boolean slim, class_4587 poseStack, class_4597 buffer, int combinedLight) {
        if (!PunchyConfig.enableSweat()) return;
        // The sweat stage comes from one global state, so both arms show the same stage, faded by
        // its alpha and drawn translucent with shrunken pixels.
        int stage = SweatStateMachine.getStage();
        if (stage <= 0) return;
        class_2960 tex = switch (stage) {
            case 1 -> SWEAT_ARM_STAGE_1;
            case 2 -> SWEAT_ARM_STAGE_2;
            case 3 -> SWEAT_ARM_STAGE_3;
            default -> SWEAT_ARM_STAGE_4;
        };
        float alpha = SweatStateMachine.getFadeAlpha();
        if (alpha <= 0f) return;
        FreezeVoxelMask mask = getSweatMask(tex, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, tex, mask, isLeft, slim,
                SWEAT_VOXEL_THICKNESS, SWEAT_PIXEL_SCALE_X, SWEAT_PIXEL_SCALE_Y, true, alpha);
    }
    private static void renderLavaHandOverlay(class_630 armPart, class_4587 poseStack, class_4597 buffer, int combinedLight, class_742 player, class_1306 arm, float partialTicks) {
        if (player == null || arm == null) return;
        if (!PunchyConfig.enableBurn()) return;
        // A non-empty equip override stack replaces the held stack, so burn state follows what the
        // hand is shown holding during equip animations.
        class_1799 stack = getStackForArm(player, arm);
        if (PunchyAnimationManager.isEquipOverrideActive(arm)) {
            class_1799 override = PunchyAnimationManager.getEquipOverrideStack(arm);
            if (override != null && !override.method_7960()) {
                stack = override;
            }
        }
        // The arm is drawn a second time with the burn texture, and its strength rides in the top
        // byte of the colour: a burnAmount of 0.5 gives 127 there, so 0x7FFFFFFF.
        float burnAmount = updateBurnFade(player, arm, stack, partialTicks);
        if (burnAmount <= 0.001f) return;
        class_2960 burnTex = resolveBurnOverlayTexture(player);
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(burnTex));
        // The vertex colour carries the burn strength as alpha.
        armPart.method_22699(poseStack, consumer, combinedLight, class_4608.field_21444, ((int) (burnAmount * 255f) << 24) | 0xFFFFFF);
    }

    /**
     * Skins 32 pixels tall or less use the legacy overlay, and unreadable skins use the standard
     * one.
     */
    private static class_2960 resolveBurnOverlayTexture(class_742 player) {
        if (player == null) return BURN_ARM_HAND_OVERLAY;
        class_2960 skinId = getPlayerTexture(player);
        if (skinId == null) return BURN_ARM_HAND_OVERLAY;
        Integer cachedHeight = SKIN_HEIGHT_CACHE.get(skinId);
        if (cachedHeight == null) {
            cachedHeight = readTextureHeight(skinId);
            SKIN_HEIGHT_CACHE.put(skinId, cachedHeight);
        }
        return (cachedHeight != null && cachedHeight <= 32) ? BURN_ARM_HAND_OVERLAY_LEGACY : BURN_ARM_HAND_OVERLAY;
    }

    /**
     * Returns null when the resource is absent or cannot be decoded; try-with-resources closes
     * both the stream and the image either way.
     */
    private static Integer readTextureHeight(class_2960 texture) {
        class_3300 manager = class_310.method_1551().method_1478();
        Optional<class_3298> res = manager.method_14486(texture);
        if (res.isEmpty()) return null;
        try (InputStream stream = res.get().method_14482(); class_1011 image = class_1011.method_4309(stream)) {
            return image.method_4323();
        } catch (IOException ignored) {
            return null;
        }
    }
    /**
     * Freeze and mud voxels stand 0.45 pixels out from the arm, fill their full cell and are drawn
     * opaque.
     */
    private static void submitFreezeLayer3d(class_630 armPart, class_4587 poseStack, class_4597 buffer, int combinedLight, class_2960 texture, boolean isLeft, boolean slim) {
        FreezeVoxelMask mask = getFreezeMask(texture, isLeft);
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim,
                FREEZE_VOXEL_THICKNESS, 1.0f, 1.0f, false, 1.0f);
    }
    private static void submitFreezeLayer3dWithMask(class_630 armPart, class_4587 poseStack, class_4597 buffer, int combinedLight, class_2960 texture, FreezeVoxelMask mask, boolean isLeft, boolean slim,
                                                    float thickness, float pixelScaleX, float pixelScaleY, boolean translucent, float alpha) {
        submitFreezeLayer3dWithMask(armPart, poseStack, buffer, combinedLight, texture, mask, isLeft, slim, thickness, pixelScaleX, pixelScaleY, translucent, alpha, 6.0f);
    }
    /**
     * Arranges mask pixels as small boxes around the lower arm. Each four-column group covers one
     * face: group 0 the +X face, group 1 the -Z face, group 2 the -X face and group 3 the +Z face.
     * Rows stack upward from yBandMin. The arm box is 4 wide (3 if slim) and spans Z from -2 to 2,
     * with xMin at -1 on the left and -3 (slim -2) on the right.
     */
    private static void submitFreezeLayer3dWithMask(class_630 armPart, class_4587 poseStack, class_4597 buffer, int combinedLight, class_2960 texture, FreezeVoxelMask mask, boolean isLeft, boolean slim,
                                                    float thickness, float pixelScaleX, float pixelScaleY, boolean translucent, float alpha, float yBandMin) {
        if (mask == null || mask.pixels.isEmpty()) return;
        float width = slim ? 3.0f : 4.0f;
        float xMin = isLeft ? -1.0f : (slim ? -2.0f : -3.0f);
        float xMax = xMin + width;
        float zMin = -2.0f;
        float zMax = 2.0f;
        float pxW = 1.0f;
        float pxH = 1.0f;
        poseStack.method_22903();
        // The arm part's transform is applied first so the voxels follow the arm. Scaling by
        // 0.0625 then makes one unit below one sixteenth of the stack's unit, so the box
        // coordinates are in model pixels.
        armPart.method_22703(poseStack);
        float sc = 0.0625f;
        poseStack.method_22905(sc, sc, sc);
        class_4588 consumer = buffer.getBuffer(translucent
                ? class_1921.method_23580(texture)
                : class_1921.method_23578(texture));
        class_4587.class_4665 pose = poseStack.method_23760();
        for (FreezeVoxelMask.Pixel p : mask.pixels) {
            int seg = p.x / 4;
            int segX = p.x % 4;
            // On slim arms, rows 0, 1 and 3 of groups 1 and 3 are dropped, and only row 2 of those
            // faces is drawn.
            if (slim && (seg == 1 || seg == 3) && (p.y == 0 || p.y == 3 || p.y == 1)) continue;
            float y0 = yBandMin + p.y * pxH;
            float y1 = y0 + pxH;
            float z0, x0, x1, z1;
            float overlap = thickness;
            // The first and last column of each face are stretched by the voxel thickness past the
            // corner, so voxels on neighbouring faces meet instead of leaving a gap. For p.x = 9,
            // the group is 2 and the column 1, so the voxel spans Z from -1 to 0 on the -X face.
            if (seg == 0) {
                z0 = zMin + segX * pxW;
                z1 = z0 + pxW;
                x0 = xMax;
                x1 = xMax + thickness;
                if (segX == 0) z0 -= overlap;
                if (segX == 3) z1 += overlap;
            } else if (seg == 1) {
                x0 = xMin + segX * pxW;
                x1 = x0 + pxW;
                z0 = zMin - thickness;
                z1 = zMin;
                if (segX == 0) x0 -= overlap;
                if (segX == 3) x1 += overlap;
            } else if (seg == 2) {
                z0 = zMin + segX * pxW;
                z1 = z0 + pxW;
                x0 = xMin - thickness;
                x1 = xMin;
                if (segX == 0) z0 -= overlap;
                if (segX == 3) z1 += overlap;
            } else {
                x0 = xMin + segX * pxW;
                x1 = x0 + pxW;
                z0 = zMax;
                z1 = zMax + thickness;
                if (segX == 0) x0 -= overlap;
                if (segX == 3) x1 += overlap;
            }
            // Shrinks each voxel around its centre. The sweat scales give insets of 0.175 across
            // and 0.425 vertically, leaving a 0.65 by 0.15 pixel droplet; the depth is left alone.
            if (pixelScaleX < 1.0f || pixelScaleY < 1.0f) {
                float insetX = (1.0f - pixelScaleX) * 0.5f;
                float insetY = (1.0f - pixelScaleY) * 0.5f;
                if (seg == 0 || seg == 2) {
                    z0 += insetX;
                    z1 -= insetX;
                    y0 += insetY;
                    y1 -= insetY;
                } else {
                    x0 += insetX;
                    x1 -= insetX;
                    y0 += insetY;
                    y1 -= insetY;
                }
            }
            renderVoxel(pose, consumer, x0, x1, y0, y1, z0, z1, p.u0, p.v0, p.u1, p.v1, combinedLight, alpha);
        }
        poseStack.method_22909();
    }
    private static void renderVoxel(class_4587.class_4665 pose, class_4588 consumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1,
                                    int packedLight) {
        addVertex(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0f, 1f, 0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0f, 1f, 0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0f, 1f, 0f);
        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0f, 1f, 0f);
        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0f, -1f, 0f);
        addVertex(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0f, -1f, 0f);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0f, -1f, 0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0f, -1f, 0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0f, 0f, -1f);
        addVertex(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0f, 0f, -1f);
        addVertex(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0f, 0f, -1f);
        addVertex(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0f, 0f, -1f);
        addVertex(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0f, 0f, 1f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0f, 0f, 1f);
        addVertex(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0f, 0f, 1f);
        addVertex(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0f, 0f, 1f);
        addVertex(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1f, 0f, 0f);
        addVertex(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1f, 0f, 0f);
        addVertex(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1f, 0f, 0f);
        addVertex(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1f, 0f, 0f);
        addVertex(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1f, 0f, 0f);
        addVertex(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1f, 0f, 0f);
        addVertex(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1f, 0f, 0f);
        addVertex(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1f, 0f, 0f);
    }
    /**
     * Six faces of four vertices each, every face with its own normal, all with the same alpha.
     */
    private static void renderVoxel(class_4587.class_4665 pose, class_4588 consumer,
                                    float x0, float x1, float y0, float y1, float z0, float z1,
                                    float u0, float v0, float u1, float v1,
                                    int packedLight, float alpha) {
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v0, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0f, 1f, 0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v1, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0f, -1f, 0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u1, v0, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v1, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u0, v1, packedLight, 0f, 0f, -1f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u0, v1, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u1, v0, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v0, packedLight, 0f, 0f, 1f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z1, u0, v1, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z1, u1, v1, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, consumer, x0, y1, z0, u1, v0, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, consumer, x0, y0, z0, u0, v0, packedLight, -1f, 0f, 0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z0, u0, v0, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z0, u1, v0, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, consumer, x1, y1, z1, u1, v1, packedLight, 1f, 0f, 0f, alpha);
        addVertexAlpha(pose, consumer, x1, y0, z1, u0, v1, packedLight, 1f, 0f, 0f, alpha);
    }
    /**
     * The fixed-alpha counterpart of addVertexAlpha: all four channel values are 0xFF, with no
     * overlay and the caller's packed light.
     */
    private static void addVertex(class_4587.class_4665 pose, class_4588 consumer, float x, float y, float z, float u, float v, int packedLight, float nx, float ny, float nz) {
        consumer.method_22918(pose.method_23761(), x, y, z)
                .method_1336(0xFF, 0xFF, 0xFF, 0xFF)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(packedLight)
                .method_60831(pose, nx, ny, nz);
    }
    private static void addVertexAlpha(class_4587.class_4665 pose, class_4588 consumer, float x, float y, float z, float u, float v, int packedLight, float nx, float ny, float nz, float alpha) {
        // Alpha is scaled to 0 to 255 and clamped, so 1.2 gives 255 and a negative alpha gives 0.
        int a = class_3532.method_15340((int) (alpha * 255f), 0, 255);
        consumer.method_22918(pose.method_23761(), x, y, z)
                .method_1336(0xFF, 0xFF, 0xFF, a)
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_60803(packedLight)
                .method_60831(pose, nx, ny, nz);
    }

    private static FreezeVoxelMask getFreezeMask(class_2960 texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "freeze", FREEZE_TIP_RIGHT_U0, FREEZE_TIP_RIGHT_V0, FREEZE_TIP_LEFT_U0, FREEZE_TIP_LEFT_V0, FREEZE_TIP_W, FREEZE_TIP_H);
    }

    private static FreezeVoxelMask getSweatMask(class_2960 texture, boolean isLeft) {
        return getOverlayMask(texture, isLeft, "sweat", SWEAT_TIP_RIGHT_U0, SWEAT_TIP_V0, SWEAT_TIP_LEFT_U0, SWEAT_TIP_V0, SWEAT_TIP_W, SWEAT_TIP_H);
    }

    // Builds (and caches) the list of opaque pixels in the texture's arm tip region.
    private static FreezeVoxelMask getOverlayMask(class_2960 texture, boolean isLeft, String prefix, int rightU0, int rightV0, int leftU0, int leftV0, int width, int height) {
        // The key includes the prefix, so freeze and sweat masks built from the same texture and
        // side stay apart in the shared cache.
        String key = prefix + ":" + texture + ":" + (isLeft ? "L" : "R");
        FreezeVoxelMask cached = FREEZE_MASK_CACHE.get(key);
        if (cached != null) return cached;
        class_3300 manager = class_310.method_1551().method_1478();
        Optional<class_3298> res = manager.method_14486(texture);
        if (res.isEmpty()) return null;
        try (InputStream stream = res.get().method_14482(); class_1011 image = class_1011.method_4309(stream)) {
            int w = image.method_4307();
            int h = image.method_4323();
            List<FreezeVoxelMask.Pixel> pixels = new ArrayList<>();
            int u0 = isLeft ? leftU0 : rightU0;
            int v0 = isLeft ? leftV0 : rightV0;
            // Scans the rectangle row by row and keeps pixels whose top byte of argb is above
            // zero. Each kept pixel stores its position in the rectangle and its UV bounds, so
            // with a 64-pixel-wide texture, u0 of 40 and x of 0 give U from 0.625 to 0.640625.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.method_61940(u0 + x, v0 + y);
                    int a = (argb >> 24) & 0xFF;
                    if (a > 0) {
                        float uA = (float) (u0 + x) / w;
                        float vA = (float) (v0 + y) / h;
                        float uB = (float) (u0 + x + 1) / w;
                        float vB = (float) (v0 + y + 1) / h;
                        pixels.add(new FreezeVoxelMask.Pixel(x, y, uA, vA, uB, vB));
                    }
                }
            }
            FreezeVoxelMask mask = new FreezeVoxelMask(pixels);
            FREEZE_MASK_CACHE.put(key, mask);
            return mask;
        } catch (IOException ignored) {
            return null;
        }
    }

    private record FreezeVoxelMask(List<FreezeVoxelMask.Pixel> pixels) {
        private record Pixel(int x, int y, float u0, float v0, float u1, float v1) {}
    }
    /**
     * True for the eight listed items and false for anything else, including empty or null stacks.
     */
    private static boolean isHotItem(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_31574(class_1802.field_8187)) return true;
        if (stack.method_31574(class_1802.field_8354)) return true;
        if (stack.method_31574(class_1802.field_8135)) return true;
        if (stack.method_31574(class_1802.field_8894)) return true;
        if (stack.method_31574(class_1802.field_8183)) return true;
        if (stack.method_31574(class_1802.field_8814)) return true;
        if (stack.method_31574(class_1802.field_17346)) return true;
        if (stack.method_31574(class_1802.field_23842)) return true;
        return false;
    }
    /**
     * Burn strength from 0 to 1 for one arm. The first call only records the time and returns 0.
     * When hotness flips during a matching hand_in or hand_out, the change is deferred until that
     * phase ends: a deferred start stays at 0, a deferred stop holds its value. After that, each
     * call closes dt/fadeTicks of the gap, so one tick of fade-in from 0 gives about 0.033.
     */
    private static float updateBurnFade(class_742 player, class_1306 arm, class_1799 stack, float partialTicks) {
        if (player == null || arm == null || player.method_37908() == null) return 0f;
        boolean target = isHotItem(stack);
        boolean equipActive = HandEquipStateMachine.isEquipInProgress();
        String equipType = HandEquipStateMachine.getActiveType();
        BurnFadeState state = BURN_FADE_STATE.computeIfAbsent(arm, key -> new BurnFadeState());
        float time = player.method_37908().method_8510() + partialTicks;
        if (state.lastTime < 0f) {
            state.lastTime = time;
            state.value = 0f;
            state.lastHot = target;
            return 0f;
        }
        if (target != state.lastHot) {
            state.lastHot = target;
            if (target && equipActive && "hand_in".equals(equipType)) {
                state.deferIn = true;
                state.deferOut = false;
                state.value = 0f;
                state.lastTime = time;
                return 0f;
            }
            if (!target && equipActive && "hand_out".equals(equipType)) {
                state.deferOut = true;
                state.deferIn = false;
                state.lastTime = time;
                return state.value;
            }
            state.lastTime = time;
        }
        if (state.deferIn) {
            if (equipActive && "hand_in".equals(equipType)) {
                state.lastTime = time;
                return 0f;
            }
            state.deferIn = false;
            state.lastTime = time;
            state.value = 0f;
        }
        if (state.deferOut) {
            if (equipActive && "hand_out".equals(equipType)) {
                state.lastTime = time;
                return state.value;
            }
            state.deferOut = false;
            state.lastTime = time;
        }
        // dt is in world ticks plus the partial tick. A negative dt, from the world time going
        // back, gives a negative rate that the clamp turns into no change.
        float dt = time - state.lastTime;
        state.lastTime = time;
        float desired = target ? 1f : 0f;
        float fadeTicks = target ? BURN_FADE_IN_TICKS : BURN_FADE_OUT_TICKS;
        float rate = fadeTicks <= 0f ? 1f : (dt / fadeTicks);
        float step = class_3532.method_15363(rate, 0f, 1f);
        state.value = class_3532.method_15363(state.value + (desired - state.value) * step, 0f, 1f);
        return state.value;
    }
    /**
     * Per-arm fade state. A lastTime of -1 marks an entry that has not been updated yet, and
     * lastHot keeps the previous hotness so that flips can be detected.
     */
    private static final class BurnFadeState {
        private float value = 0f;
        private float lastTime = -1f;
        private boolean lastHot = false;
        private boolean deferIn = false;
        private boolean deferOut = false;
    }
    /**
     * Adds a small wobble that grows linearly with freeze progress. Three offsets and two
     * rotations come from separate oscillator calls on player.field_6012 plus partialTicks, each
     * with its own rate and phase so the axes do not move in step; at full progress each offset
     * stays within 0.000765 and each angle within 0.1275 degrees.
     */
    private static void applyFreezeShake(class_4587 poseStack, class_742 player, float partialTicks) {
        if (!PunchyConfig.enableFreezeShake()) return;
        float progress = getFreezeProgress(player, partialTicks);
        if (progress <= 0f) return; float time = player.field_6012 + partialTicks;
        float translateAmp = FREEZE_SHAKE_TRANSLATION * progress;
        float rotAmp = FREEZE_SHAKE_ROTATION_DEG * progress;
        float offsetX = class_3532.method_15374(time * 3.2f) * translateAmp;
        float offsetY = class_3532.method_15374(time * 4.6f + 1.7f) * translateAmp * 0.6f;
        float offsetZ = class_3532.method_15374(time * 2.4f + 2.1f) * translateAmp;
        poseStack.method_46416(offsetX, offsetY, offsetZ);
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(class_3532.method_15374(time * 5.1f) * rotAmp));
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(class_3532.method_15374(time * 4.3f + 0.5f) * rotAmp));
    }
    /**
     * Draws one arm inside its own push. Slim arms first shift half a pixel outward (±0.03125),
     * then come the mesh offsets and freeze shake. The base skin is drawn, then the burn, freeze,
     * mud and sweat overlays in that order, and when player.method_5809 holds and enhanced fire
     * effects are enabled, flames in the arm part's space.
     */
    private static void renderArm(class_591 playerModel, class_742 player, class_1306 arm, class_4587 poseStack, class_4597 buffer, int combinedLight, class_2960 texture, boolean slim, float partialTicks) {
        class_630 armPart = (arm == class_1306.field_6182 ? playerModel.field_27433 : playerModel.field_3401);
        boolean isLeft = (arm == class_1306.field_6182); poseStack.method_22903();
        if (slim) {
            poseStack.method_46416((isLeft ? 1f : -1f) * 0.5f / 16.0f, 0f, 0f);
        }
        applyArmMeshOffsets(poseStack, isLeft);
        applyFreezeShake(poseStack, player, partialTicks);
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(texture));
        armPart.method_22698(poseStack, consumer, combinedLight, class_4608.field_21444);
        renderLavaHandOverlay(armPart, poseStack, buffer, combinedLight, player,
                isLeft ? class_1306.field_6182 : class_1306.field_6183, partialTicks);
        renderFreezeOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight, player, partialTicks);
        renderMudOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        renderSweatOverlay(armPart, isLeft, slim, poseStack, buffer, combinedLight);
        if (player.method_5809()) {
            poseStack.method_22903(); armPart.method_22703(poseStack);
            if (!PunchyConfig.disableEnhancedFireArmEffects()) {
                renderFlameOnArm(poseStack, buffer);
            }
            poseStack.method_22909();
        }
        poseStack.method_22909();
    }
    private static void clearExplicitTransform(class_630 part) { if (part == null || !(part instanceof TransformablePart)) return; TransformablePart transformable = (TransformablePart) part; transformable.punchy$setExplicitTransform(null); }
    /**
     * Places and draws one held item. The stack is picked for the side, the tuning profile
     * resolved and, during the flight pose, blended toward identity. The item follows the arm
     * through the model's arm transform, shake, shield impact and fixed rotations, then grip
     * translation, inverse grip rotation, scales, pivot, physics, rotations and offsets. The first
     * specialised renderer that accepts the stack draws it; otherwise the map or vanilla path
     * does.
     */
    private static void renderItemInHand(class_759 handRenderer, class_591 playerModel, class_746 player, class_1306 arm, class_4587 poseStack, class_4597 buffer, int combinedLight, Matrix4f rootWorld, class_630 geoArm, class_630 geoItem, class_630 geoGrip, float partialTicks) {
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1799 baseStack = (arm == class_1306.field_6183 ? (mainRight ? player.method_6047() : player.method_6079()) : (mainRight ? player.method_6079() : player.method_6047())); class_1799 stack = PunchyAnimationManager.resolveRenderStack(player, arm, baseStack); boolean isLeft = (arm == class_1306.field_6182); class_1268 interactionHand = resolveHand(player, arm);
        boolean isSlimeBlock = stack.method_31574(class_1802.field_8828); boolean isSlimeBall = stack.method_31574(class_1802.field_8777);
        boolean forceBlockTuning = shouldForceBlockTuning(stack);
        VanillaFirstPersonItemLayer.ToolKind kind = forceBlockTuning ? VanillaFirstPersonItemLayer.ToolKind.BLOCK : ToolKindResolver.resolveItemKind(stack, VanillaFirstPersonItemLayer.ToolKind.INGREDIENT);
        ToolTuning.Profile tuning = forceBlockTuning ? ToolTuning.get(VanillaFirstPersonItemLayer.ToolKind.BLOCK, isLeft) : ToolTuning.resolveProfile(stack, kind, isLeft);
        if (shouldResetBurningEmptyMainHandTuning(player, arm, baseStack)) {
            tuning = zeroItemRotations(tuning);
        }
        ToolTuning.Profile effectiveTuning = tuning;
        float tuningFactor = resolveFlightPoseItemTuningFactor(partialTicks, arm);
        if (tuning != null && tuningFactor < 1f) {
            // As the factor goes from 0 to 1, each field moves from its identity value (scale 1,
            // everything else 0) to the profile's value; the physics mode and a copy of the
            // settings are kept as they are.
            float factor = class_3532.method_15363(tuningFactor, 0f, 1f); float scale = class_3532.method_16439(factor, 1f, tuning.scale); float offX = class_3532.method_16439(factor, 0f, tuning.offX); float offY = class_3532.method_16439(factor, 0f, tuning.offY); float offZ = class_3532.method_16439(factor, 0f, tuning.offZ); float rotX = class_3532.method_16439(factor, 0f, tuning.rotX); float rotY = class_3532.method_16439(factor, 0f, tuning.rotY); float rotZ = class_3532.method_16439(factor, 0f, tuning.rotZ); float pivotX = class_3532.method_16439(factor, 0f, tuning.pivotX); float pivotY = class_3532.method_16439(factor, 0f, tuning.pivotY); float pivotZ = class_3532.method_16439(factor, 0f, tuning.pivotZ);
            ToolTuning.Profile blended = new ToolTuning.Profile(scale, offX, offY, offZ, rotX, rotY, rotZ, pivotX, pivotY, pivotZ, tuning.physicsMode); if (tuning.physicsSettings != null) blended.physicsSettings = tuning.physicsSettings.copy(); effectiveTuning = blended;
        } poseStack.method_22903(); playerModel.method_2803(arm, poseStack);
        applyFreezeShake(poseStack, player, partialTicks);
        if (!PunchyConfig.disableNativeItemPhysics()) {
            ShieldImpactPhysics.get().applyTo(poseStack, arm, partialTicks);
        }
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(-90f));
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180f));
        if (!isSlimeBall && !isSlimeBlock && !PunchyConfig.disableNativeItemPhysics()) {
            SlimeInHandPhysics.get().resetHand(interactionHand);
        }
        // A fixed hand-space offset, one sixteenth sideways toward the arm's own side. An empty
        // stack stops right after this, and the pop keeps the stack balanced.
        float side = (isLeft ? -1f : 1f); poseStack.method_46416(side / 16f, 0.125f, -0.625f);
        if (stack.method_7960()) { poseStack.method_22909(); return; } Vector3f gripPos = (geoGrip != null ? getGripPos(geoGrip, geoItem, isLeft) : null);
        // The grip's rest pivot plus its animated translation, converted to sixteenths, so grip
        // animation moves the item as well as the arm.
        if (geoGrip != null && gripPos != null) { Vector3f animPos = getAnimatedTranslation(geoGrip).mul(1f / 16f); gripPos = new Vector3f(gripPos).add(animPos); }
        applyGripTranslation(poseStack, gripPos);
        Vector3f tuningPivot = new Vector3f();
        Vector3f pivotFull = new Vector3f();
        if (effectiveTuning != null) { tuningPivot.set(effectiveTuning.pivotX, effectiveTuning.pivotY, effectiveTuning.pivotZ); pivotFull = getTuningPivot(effectiveTuning, isLeft); }
        applyGripLocalTransform(poseStack, geoGrip, pivotFull);
        Vector3f geoScale = getGeoItemScale(geoGrip, geoItem);
        poseStack.method_22905(geoScale.x, geoScale.y, geoScale.z);
        if (effectiveTuning != null && effectiveTuning.scale != 1f) poseStack.method_22905(effectiveTuning.scale, effectiveTuning.scale, effectiveTuning.scale);
        if (tuningPivot.x != 0f || tuningPivot.y != 0f || tuningPivot.z != 0f) poseStack.method_46416(tuningPivot.x, tuningPivot.y, tuningPivot.z);
        // Whenever a tuning profile exists, markerPivot equals the side's PIVOT_BASE offsets, for
        // the right hand (-0.04, -0.14, 0.11). It is the pivot left to use after the profile's own
        // pivot has been translated in.
        Vector3f markerPivot = new Vector3f(pivotFull).sub(tuningPivot);
        // The marker translation sits in its own push, so the pivot pose handed to
        // InHandBlockEntityRenderer and the debug marker does not shift the item below.
        if (geoGrip != null && effectiveTuning != null) { poseStack.method_22903();
            poseStack.method_46416(markerPivot.x, markerPivot.y, markerPivot.z);
            InHandBlockEntityRenderer.updateHeldPivot(player, arm, poseStack);
            if (PunchyDebug.DEBUG_POSITION_ENABLED) { poseStack.method_22905(geoScale.x * 0.1f, geoScale.y * 0.1f, geoScale.z * 0.1f); handRenderer.method_3233(player, DEBUG_PIVOT_STACK, class_811.field_4319, poseStack, buffer, combinedLight); } poseStack.method_22909();
        }
        boolean legacyRotationOrder = ChestInHandRenderer.isChestStack(stack) || stack.method_31574(class_1802.field_8249) || stack.method_31574(class_1802.field_8105);
        // Hand-space physics needs a physics mode other than NONE and a handSpace setting that is
        // not explicitly false; null settings count as hand space. In hand space the pendulum runs
        // before the tuning rotation, otherwise after it, so the swing is either rotated with the
        // item or applied on top of it.
        boolean pendulumHandSpace = effectiveTuning != null
                && effectiveTuning.physicsMode != null
                && effectiveTuning.physicsMode != ToolTuning.PhysicsMode.NONE
                && (effectiveTuning.physicsSettings == null
                || !Boolean.FALSE.equals(effectiveTuning.physicsSettings.handSpace));
        boolean disablePendulumByAnimation = PunchyAnimationManager.POSE_HANDLER.isPendulumDisabled(partialTicks, arm);
        // The pose before physics and tuning rotation, kept so the same steps can be replayed
        // without physics further down.
        Matrix4f baseBeforeItem = new Matrix4f(poseStack.method_23760().method_23761());
        Matrix4f finalPose = null;
        if (pendulumHandSpace) {
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot, effectiveTuning.physicsSettings, arm, partialTicks);
            }
            applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
        } else {
            applyItemPreTransform(poseStack, markerPivot, effectiveTuning, legacyRotationOrder);
            if (!PunchyConfig.disableNativeItemPhysics() && !disablePendulumByAnimation) {
                PendulumPhysics.get().applyTo(poseStack, effectiveTuning.physicsMode, markerPivot, effectiveTuning.physicsSettings, arm, partialTicks);
            }
        }
        applyItemTranslation(poseStack, effectiveTuning, isLeft);
        if (isSlimeBall) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBall(poseStack, interactionHand, partialTicks);
                finalPose = new Matrix4f(poseStack.method_23760().method_23761());
            }
        }
        else if (isSlimeBlock) {
            if (!PunchyConfig.disableNativeItemPhysics()) {
                SlimeInHandPhysics.get().applySlimeBlock(poseStack, interactionHand, partialTicks);
                finalPose = new Matrix4f(poseStack.method_23760().method_23761());
            }
        }
        // Slime items take their pose after their own physics, and everything else takes the
        // current pose; either way finalPose is the pose the item is drawn with.
        if (finalPose == null) finalPose = new Matrix4f(poseStack.method_23760().method_23761());
        class_811 context = (arm == class_1306.field_6183) ? class_811.field_4320 : class_811.field_4323;
        // Boats/minecarts/rafts are handled before the block-entity and vanilla paths.
        if (!PunchyConfig.disableBoatMinecartRaftModels()) {
            if (BoatInHandRenderer.isBoatStack(stack)
                    && BoatInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                poseStack.method_22909();
                return;
            }
            if (MinecartInHandRenderer.isMinecartStack(stack)
                    && MinecartInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                poseStack.method_22909();
                return;
            }
        }

        if (!PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) {
            if (ChestInHandRenderer.tryRender(stack, interactionHand, poseStack, buffer, combinedLight)) {
                poseStack.method_22909();
                return;
            }
        }
        // Each specialised renderer that draws the stack pops and returns, so the checks run in a
        // fixed priority: boat, minecart, chest, block entity, Bedrock item, model parts, then map
        // or vanilla.
        if (InHandBlockEntityRenderer.renderIfSupported(stack, player, arm, poseStack, buffer, combinedLight, partialTicks)) {
            poseStack.method_22909();
            return;
        }
        // Replays tuning without physics from the saved pose. physicsRemoval is the inverse of
        // finalPose times that pose, so finalPose × physicsRemoval gives the physics-free pose,
        // which lets the Bedrock renderer undo item physics.
        Matrix4f noPhysicsPose = new Matrix4f(baseBeforeItem);
        class_4587 scratchStack = new class_4587();
        scratchStack.method_23760().method_23761().set(noPhysicsPose);
        applyItemPreTransform(scratchStack, markerPivot, effectiveTuning, legacyRotationOrder);
        applyItemTranslation(scratchStack, effectiveTuning, isLeft);
        noPhysicsPose = new Matrix4f(scratchStack.method_23760().method_23761());
        Matrix4f physicsRemoval = new Matrix4f(finalPose).invert().mul(noPhysicsPose);
        boolean usingItem = player.method_6115() && player.method_6058() == interactionHand;
        boolean bypassPackModelRenderers = false;
        BedrockItemSystem.setCurrentPhysicsDelta(arm, physicsRemoval);
        // The delta is cleared in finally, which also runs on the early return, so no delta stays
        // set for the arm after this call.
        try {
            if (!bypassPackModelRenderers && BedrockItemSystem.get().tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) { poseStack.method_22909(); return; }
        } finally {
            BedrockItemSystem.clearCurrentPhysicsDelta(arm);
        }
        if (!bypassPackModelRenderers && ModelPartsSystem.get().tryRenderItem(stack, player, arm, poseStack, buffer, combinedLight, partialTicks, true)) { poseStack.method_22909(); return; }
        boolean prevNeutralize = shouldNeutralizeUseTransforms();
        if (isFunctionalMap(player, stack)) {
            ((ItemInHandRendererInvoker) handRenderer).punchy$renderMap(poseStack, buffer, combinedLight, stack);
        } else {
            // Spear stacks are drawn with vanilla display forcing off, and use transforms are
            // neutralised only while this hand is using its item. The display flag is reset to
            // false afterwards, while the neutralise flag goes back to its saved value.
            setForceVanillaDisplay(!isSpearStack(stack));
            setNeutralizeUseTransforms(usingItem);
            try { handRenderer.method_3233(player, stack, context, poseStack, buffer, combinedLight); } finally { setForceVanillaDisplay(false); setNeutralizeUseTransforms(prevNeutralize); }
        }
        List<String> compatParticleEmitters = ToolTuning.getParticleEmitters(stack);
        // The ghost root is updated on every call. Particles for the arm are emitted and drawn
        // only when the stack defines emitters; otherwise emission runs with an empty list and
        // nothing is drawn.
        ModelPartsParticleSystem.setExactInHandGhostRoot(arm, new Matrix4f(poseStack.method_23760().method_23761()));
        if (compatParticleEmitters != null && !compatParticleEmitters.isEmpty()) {
            ModelPartsParticleSystem.emitDefinitionForInHandItem(class_310.method_1551(), arm, stack, new Matrix4f(poseStack.method_23760().method_23761()), compatParticleEmitters);
            ModelPartsParticleSystem.renderForArm(class_310.method_1551(), arm, buffer, poseStack, combinedLight);
        } else {
            ModelPartsParticleSystem.emitDefinitionForInHandItem(class_310.method_1551(), arm, stack, new Matrix4f(poseStack.method_23760().method_23761()), List.of());
        }
        poseStack.method_22909();
    }

    private static boolean isSpearStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (stack.method_7909() instanceof class_1835) return true;
        return stack.method_31573(SPEAR_TAG);
    }
    
    /**
     * True when class_1806.method_8001 gives a non-null result for the stack in the player's
     * world; those stacks go to the map renderer instead of the vanilla item path.
     */
    private static boolean isFunctionalMap(class_746 player, class_1799 stack) {
        if (player == null || stack == null || stack.method_7960()) return false;
        return class_1806.method_8001(stack, player.method_37908()) != null;
    }

    /**
     * Maps the side to a hand the same way resolveHand does, then asks the config whether that
     * hand is blacklisted for this player.
     */
    private static boolean isBlacklistedForArm(class_746 player, class_1306 arm) {
        if (player == null || arm == null) return false;
        boolean mainRight = player.method_6068() == class_1306.field_6183;
        class_1268 hand;
        if (arm == class_1306.field_6183) {
            hand = mainRight ? class_1268.field_5808 : class_1268.field_5810;
        } else {
            hand = mainRight ? class_1268.field_5810 : class_1268.field_5808;
        }
        return PunchyConfig.isHandBlacklisted(player, hand);
    }
    
    public static void setFirstPersonHidden(boolean hidden) { FIRSTPERSON_HIDE = hidden; }
    /**
     * True while the item being used is a class_5538, or whenever player.method_31550 returns
     * true.
     */
    private static boolean isUsingSpyglass(class_742 player) {
        if (player == null) return false;
        if (player.method_6115()) {
            class_1799 useStack = player.method_6030();
            if (useStack != null && useStack.method_7909() instanceof class_5538) {
                return true;
            }
        }
        return player.method_31550();
    }
    /**
     * When the config turns off one of the specialised models, the matching stacks get BLOCK
     * tuning instead of their own. The specialised renderers check the same config, so those
     * stacks then reach the vanilla path with block tuning.
     */
    private static boolean shouldForceBlockTuning(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        if (PunchyConfig.disableBoatMinecartRaftModels()
                && (BoatInHandRenderer.isBoatStack(stack) || MinecartInHandRenderer.isMinecartStack(stack))) {
            return true;
        }
        if (PunchyConfig.disableChestModels() && ChestInHandRenderer.isChestStack(stack)) return true;
        if (PunchyConfig.disablePistonModels()
                && (stack.method_31574(class_1802.field_8249) || stack.method_31574(class_1802.field_8105))) {
            return true;
        }
        if (PunchyConfig.disableEnchantingTableModels() && stack.method_31574(class_1802.field_8657)) {
            return true;
        }
        return false;
    }
    /**
     * Surrounds the arm with flame quads on four levels. Each level has four quads on a 0.06 ring
     * at 90 degree steps, each turned to face outward, plus a smaller, fainter quad 0.02 in front.
     * The whole set is first moved by the forward, height and lateral biases.
     */
    private static void renderFlameOnArm(class_4587 poseStack, class_4597 buffer) {
        if (poseStack == null || buffer == null) return;
        class_1058 sprite = class_310.method_1551()
                .method_1554()
                .method_24153(FIRE_ATLAS_ID)
                .method_4608(FIRE_SPRITE_ID);
        class_4588 consumer = buffer.getBuffer(class_1921.method_23580(FIRE_ATLAS_TEXTURE));

        float[] segments = new float[] { -0.02F, -0.22F, -0.42F, -0.62F };
        float outerRadius = 0.060F;
        float innerRadius = 0.020F;
        float forwardBias = 0.560F;
        float heightBias = -0.040F;
        float lateralBias = 0.004F;
        float[] angles = new float[] { 0.0F, 1.5707964F, 3.1415927F, 4.712389F };

        poseStack.method_22903();
        poseStack.method_46416(lateralBias, forwardBias, heightBias);
        Quaternionf baseRotation = new Quaternionf().rotateX(-1.5707964F);

        for (float y : segments) {
            for (float angle : angles) {
                float x = (float) Math.cos(angle) * outerRadius;
                float z = (float) Math.sin(angle) * outerRadius;
                Quaternionf rotation = new Quaternionf(baseRotation).rotateY(angle);
                poseStack.method_22903();
                poseStack.method_46416(x, y, z);
                poseStack.method_22907(rotation);
                renderArmFlameQuad(poseStack, consumer, sprite, 0.240F, 0.320F, 0.950F);
                poseStack.method_22909();
            }

            poseStack.method_22903();
            poseStack.method_46416(0.0F, y, -innerRadius);
            poseStack.method_22907(baseRotation);
            renderArmFlameQuad(poseStack, consumer, sprite, 0.180F, 0.280F, 0.700F);
            poseStack.method_22909();
        }
        poseStack.method_22909();
    }

    /**
     * A single quad centred on the origin, facing +Z, covering the whole fire sprite, using the
     * fixed packed light from class_765.field_32767.
     */
    private static void renderArmFlameQuad(class_4587 poseStack, class_4588 consumer, class_1058 sprite, float width, float height, float alpha) {
        class_4587.class_4665 pose = poseStack.method_23760();
        float halfW = width * 0.5F;
        float top = height * 0.5F;
        float bottom = -height * 0.5F;
        int packedLight = class_765.field_32767;
        float u0 = sprite.method_4594();
        float u1 = sprite.method_4577();
        float v0 = sprite.method_4593();
        float v1 = sprite.method_4575();
        addVertexAlpha(pose, consumer, -halfW, top, 0.0F, u0, v0, packedLight, 0.0F, 0.0F, 1.0F, alpha);
        addVertexAlpha(pose, consumer, halfW, top, 0.0F, u1, v0, packedLight, 0.0F, 0.0F, 1.0F, alpha);
        addVertexAlpha(pose, consumer, halfW, bottom, 0.0F, u1, v1, packedLight, 0.0F, 0.0F, 1.0F, alpha);
        addVertexAlpha(pose, consumer, -halfW, bottom, 0.0F, u0, v1, packedLight, 0.0F, 0.0F, 1.0F, alpha);
    }
    /**
     * Uses the Bedrock pivot when one was loaded, converted by convertPivot and divided by 16, so
     * (2, 10, -1) becomes (-0.125, -0.0625, 0.625). Otherwise it falls back to the part fields
     * with X and Y negated.
     */
    private static Vector3f getGripPos(class_630 geoGrip, class_630 geoItem, boolean leftArm) { String gripName = leftArm ? "itemgrip_left" : "itemgrip_right"; Vector3f bbLocal = SimpleBedrockGeo.bedrockLocalPivots.get(gripName); if (bbLocal != null) return convertPivot(bbLocal).mul(1f / 16f); return new Vector3f(-geoGrip.field_3657, -geoGrip.field_3656, geoGrip.field_3655).mul(1f / 16f); }
    private static Vector3f convertPivot(Vector3f bb) { return new Vector3f(-bb.x, bb.z, bb.y); }
    /**
     * Adds the side's base pivot to the profile's pivot; a null profile gives zero.
     */
    private static Vector3f getTuningPivot(ToolTuning.Profile tuning, boolean isLeft) { if (tuning == null) return new Vector3f(); float pivotBaseX = isLeft ? PIVOT_BASE_OFFSET_X_LEFT : PIVOT_BASE_OFFSET_X_RIGHT; return new Vector3f(tuning.pivotX + pivotBaseX, tuning.pivotY + PIVOT_BASE_OFFSET_Y, tuning.pivotZ + PIVOT_BASE_OFFSET_Z); }
    private static void applyPivotMarkerTransform(class_4587 poseStack, ToolTuning.Profile tuning, boolean isLeft) { if (tuning == null) return; poseStack.method_22905(tuning.scale, tuning.scale, tuning.scale); Vector3f pivot = getTuningPivot(tuning, isLeft); pivot.add(DEBUG_PIVOT_NUDGE); poseStack.method_46416(pivot.x, pivot.y, pivot.z); }
    /**
     * The arm matching the main arm maps to field_5808 and the other to field_5810, so with the
     * main arm on the left, the right arm maps to field_5810.
     */
    private static class_1268 resolveHand(class_746 player, class_1306 arm) { boolean mainRight = player.method_6068() == class_1306.field_6183; if (arm == class_1306.field_6183) return mainRight ? class_1268.field_5808 : class_1268.field_5810; return mainRight ? class_1268.field_5810 : class_1268.field_5808; }

    /**
     * Returns the held stack for a side without any animation override, and class_1799.field_8037
     * for null input.
     */
    private static class_1799 getStackForArm(class_742 player, class_1306 arm) { if (player == null || arm == null) return class_1799.field_8037; boolean mainRight = player.method_6068() == class_1306.field_6183; if (arm == class_1306.field_6183) { return mainRight ? player.method_6047() : player.method_6079(); } return mainRight ? player.method_6079() : player.method_6047(); }
    /**
     * Applies the global mesh tuning in translate, rotate X, Y, Z, then scale order; a missing
     * profile leaves the stack as it is.
     */
    private static void applyArmMeshOffsets(class_4587 poseStack, boolean leftArm) { ArmMeshTuning.Profile profile = ArmMeshTuning.getGlobal(leftArm); if (profile == null) return; poseStack.method_46416(profile.offX, profile.offY, profile.offZ); poseStack.method_22907(class_7833.field_40714.rotationDegrees(profile.rotX)); poseStack.method_22907(class_7833.field_40716.rotationDegrees(profile.rotY)); poseStack.method_22907(class_7833.field_40718.rotationDegrees(profile.rotZ)); poseStack.method_22905(profile.scale, profile.scale, profile.scale); }
    private static void renderPivotMarker(class_4597 buffer, class_4587 poseStack) { }
    private static void renderFace(Matrix4f pose, class_4588 consumer, class_2350 direction, float x1, float y1, float z1, float x2, float y2, float z2, float red, float green, float blue, float alpha) { switch (direction) { case field_11033 -> { addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha); addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha); addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha); addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha); } case field_11036 -> { addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha); addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha); addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha); addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha); } case field_11043 -> { addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha); addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha); addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha); addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha); } case field_11035 -> { addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha); addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha); addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha); addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha); } case field_11039 -> { addVertex(consumer, pose, x1, y1, z1, red, green, blue, alpha); addVertex(consumer, pose, x1, y1, z2, red, green, blue, alpha); addVertex(consumer, pose, x1, y2, z2, red, green, blue, alpha); addVertex(consumer, pose, x1, y2, z1, red, green, blue, alpha); } case field_11034 -> { addVertex(consumer, pose, x2, y1, z1, red, green, blue, alpha); addVertex(consumer, pose, x2, y2, z1, red, green, blue, alpha); addVertex(consumer, pose, x2, y2, z2, red, green, blue, alpha); addVertex(consumer, pose, x2, y1, z2, red, green, blue, alpha); } default -> { } } }
    private static void addVertex(class_4588 consumer, Matrix4f pose, float x, float y, float z, float red, float green, float blue, float alpha) { consumer.method_22918(pose, x, y, z).method_22915(red, green, blue, alpha); }
    private static void resetPlayerModelPose(class_591 model) { if (model == null) return; model.field_3398.method_41923(); model.field_3394.method_41923(); model.field_3391.method_41923(); model.field_3401.method_41923(); model.field_27433.method_41923(); model.field_3392.method_41923(); model.field_3397.method_41923(); model.field_3483.method_41923(); model.field_3486.method_41923(); model.field_3484.method_41923(); model.field_3479.method_41923(); model.field_3482.method_41923(); }
    /**
     * Falls back to class_1068.method_4649 when the player has no texture data or reading it
     * throws.
     */
    private static class_2960 getPlayerTexture(class_742 player) { class_2960 texture = class_1068.method_4649(); try { if (player.method_52814() == null || player.method_52814().comp_1626() == null) return texture; return player.method_52814().comp_1626(); } catch (Exception e) { return texture; } }
    /**
     * Each model is built once from its layer root, field_27581 for slim and field_27577 for
     * default, with the boolean matching that choice.
     */
    private static class_591 getFirstPersonModel(boolean slim) { if (slim) { if (fpModelSlim == null) { class_630 root = class_310.method_1551().method_31974().method_32072(class_5602.field_27581); fpModelSlim = new class_591(root, true); } return fpModelSlim; } if (fpModelDefault == null) { class_630 root = class_310.method_1551().method_31974().method_32072(class_5602.field_27577); fpModelDefault = new class_591(root, false); } return fpModelDefault; }
    /**
     * Slim means the model name string is exactly slim; missing data or an exception counts as
     * default.
     */
    private static boolean isSlim(class_742 player) { if (player == null) return false; try { return player.method_52814() != null && "slim".equals(player.method_52814().comp_1629().method_52856()); } catch (Exception ignored) { return false; } }
    /**
     * Skips rotation when the animated camera rotation is the identity. Otherwise it inverts the
     * rotation and negates its X and Y Euler angles before applying it, so only the Z part stays
     * inverted. The offset is applied with Z negated.
     */
    private static void applyCameraAnimationCompensation(class_4587 poseStack) {
        if (poseStack == null || !CameraAnimationState.isActive()) return;
        Vector3f offset = CameraAnimationState.offset();
        Quaternionf rotation = CameraAnimationState.rotation();
        if (Math.abs(rotation.w - 1f) > 0.0001f || rotation.x != 0f || rotation.y != 0f || rotation.z != 0f) {
            Quaternionf inverse = new Quaternionf(rotation).invert();
            Vector3f euler = inverse.getEulerAnglesZYX(new Vector3f());
            euler.x = -euler.x;
            euler.y = -euler.y;
            inverse.rotationZYX(euler.z, euler.y, euler.x);
            poseStack.method_22907(inverse);
        }
        if (offset.lengthSquared() > 0f) {
            poseStack.method_46416(offset.x, offset.y, -offset.z);
        }
    }

    /**
     * Multiplies a 90 degree X rotation onto the off arm's explicit matrix and writes it back, so
     * it must run after applyGeoArmToPlayer; an arm with no explicit transform is left alone.
     */
    private static void applyLoweredOffhandPose(class_746 player, class_591 model, class_1306 offArm) {
        if (player == null || model == null || offArm == null) return;
        class_630 armPart = offArm == class_1306.field_6182 ? model.field_27433 : model.field_3401;
        if (!(armPart instanceof TransformablePart tArm)) return;
        Matrix4f world = tArm.punchy$getExplicitTransform();
        if (world == null) return;
        float side = (offArm == class_1306.field_6182 ? -1f : 1f);
        Matrix4f lowered = new Matrix4f()
                .translate(OFFHAND_LOWER_X * side, OFFHAND_LOWER_Y, OFFHAND_LOWER_Z)
                .rotateX((float) Math.toRadians(OFFHAND_LOWER_ROT_X));
        world.mul(lowered);
        tArm.punchy$setExplicitTransform(world);
    }
}
