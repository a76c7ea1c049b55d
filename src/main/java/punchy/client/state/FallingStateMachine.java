package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_746;

import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;

/**
 * Loops the "falling" clip on SWIM_HANDLER while the player falls further than a few blocks, and
 * blends it out on landing, in water, while gliding, flying or climbing, or when a main animation
 * takes the arms. A held item's "falling" entry may name its own clip and height (min_blocks).
 * Off with the fall arm animation setting.
 */
public class FallingStateMachine {
    private static final String FALLING_CLIP_NAME = "falling";
    private static final String FALLING_ENTRY_TYPE = "falling";
    /**
     * Fall distance in blocks past which the clip starts, where fall damage begins. It is higher
     * than the 1.5 of the falling-in-water overlay, which therefore gets the handler first.
     */
    private static final float DEFAULT_MIN_FALL_BLOCKS = 3.0f;

    private AnimationClip activeClip;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null || !PunchyConfig.enableFallArmAnimation()) {
            stop();
            return;
        }
        class_746 player = client.field_1724;
        if (!isFalling(player) || isMainAnimationActive()) {
            stop();
            return;
        }

        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        // Never takes SWIM_HANDLER from another overlay, such as the fall toward water.
        if (handler.isPlaying()) {
            if (handler.getCurrentClip() != activeClip) {
                activeClip = null;
            }
            return;
        }

        class_1268 hand = class_1268.field_5808;
        PunchyTuningConfig.CustomAnimationEntry entry = CustomAnimationResolver.findEntry(player.method_6047(), FALLING_ENTRY_TYPE);
        if (entry == null) {
            entry = CustomAnimationResolver.findEntry(player.method_6079(), FALLING_ENTRY_TYPE);
            hand = entry == null ? class_1268.field_5808 : class_1268.field_5810;
        }
        float minBlocks = entry != null && entry.min_blocks != null ? entry.min_blocks : DEFAULT_MIN_FALL_BLOCKS;
        if (player.field_6017 <= minBlocks) {
            return;
        }
        AnimationClip clip = null;
        if (entry != null) {
            class_1799 stack = player.method_5998(hand);
            clip = CustomAnimationResolver.resolveNamedOrTypeFallback(stack, FALLING_ENTRY_TYPE, entry, client, hand).clip();
        }
        if (clip == null) {
            clip = PunchyAnimationManager.resolveCustomClip(FALLING_CLIP_NAME);
        }
        if (clip == null) {
            return;
        }

        handler.setLoopSpeedParams(1.0f, 0.0f);
        handler.setIgnoreDualHanded(false);
        handler.setActiveArm(null);
        handler.setLooping(true);
        handler.setFrozen(false);
        handler.play(clip, PunchyAnimationManager.clipSpeedMultiplier(clip), false, false);
        activeClip = clip;
    }

    /**
     * Moving down in the air, not in water, not gliding, flying or on a climbable.
     */
    private static boolean isFalling(class_746 player) {
        return !player.method_24828()
            && !player.method_5799()
            && !player.method_6128()
            && !player.method_31549().field_7479
            && !player.method_6101()
            && player.method_18798().field_1351 < 0.0;
    }

    private static boolean isMainAnimationActive() {
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && PunchyAnimationManager.POSE_HANDLER.getCurrentClip() != null;
    }

    /**
     * Stops only this machine's clip, so another overlay on SWIM_HANDLER is not cut.
     */
    private void stop() {
        if (activeClip == null) {
            return;
        }
        PoseHandler handler = PunchyAnimationManager.SWIM_HANDLER;
        if (handler.getCurrentClip() == activeClip) {
            handler.setLooping(false);
            handler.stopImmediateWithBlendOut();
        }
        activeClip = null;
    }
}
