/*
 * Plays the handed "use_bow" clip while a bow is being drawn with the use key held, and stops it
 * when the draw ends. wasUsing, lastUsedHand and activeClip carry the draw state from one tick to
 * the next. A clip is started when a draw begins, when the drawing hand changes, or when the pose
 * handler has stopped playing. Every tick returns at once while an equip animation is in progress.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1753;
import net.minecraft.class_1799;
import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.render.UseAnimationSuppressor;

public class BowStateMachine {
    private boolean wasUsing = false;
    private AnimationClip activeClip;
    private class_1268 lastUsedHand;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null)
            return;

        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        class_1799 usingStack = client.field_1724.method_6030();

        boolean isBow = usingStack.method_7909() instanceof class_1753;
        boolean useDown = client.field_1690 != null && client.field_1690.field_1904.method_1434();
        // Drawing needs all three: an active use, a bow as the used stack, and the use key still
        // held.
        boolean usingBow = client.field_1724.method_6115() && isBow && useDown; // Using a bow with the use key held
        class_1268 usedHand = client.field_1724.method_6058(); // Active hand

        // A blacklisted hand gets no bow clip, and a clip already running is stopped with the draw
        // state reset.
        if (usingBow && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
            }
            wasUsing = false;
            return;
        }

        if (usingBow && HandEquipStateMachine.isEquipInProgress()) {
            if (!HandEquipStateMachine.abortEquipForAction(client)) {
                return;
            }
        }

        if (usingBow) {
            // Switching hands mid-draw stops the old clip and requests a render sync before the
            // clip is restarted for the new hand.
            if (wasUsing && lastUsedHand != null && lastUsedHand != usedHand) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                HandEquipStateMachine.requestRenderedSync();
            }
            // Otherwise the running clip is left alone, so holding the draw does not restart it
            // each tick.
            if (!wasUsing || lastUsedHand != usedHand || !PunchyAnimationManager.POSE_HANDLER.isPlaying()
                    || activeClip == null) {
                playBow(client, usedHand);
            }
        } else {
            if (wasUsing) {
                // Bow released: stop the animation.
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                activeClip = null;
                PunchyAnimationManager.clearSourceHand();
                lastUsedHand = null;
            }
        }
        // Recorded last, so the next tick compares against this tick's draw and hand.
        wasUsing = usingBow;
        lastUsedHand = usingBow ? usedHand : null;
    }

    private void playBow(class_310 client, class_1268 hand) {
        AnimationClip clip = resolveBowClip(client, hand);
        if (clip == null)
            return;

        // A clip with any of these mesh gate effects suppresses the use animation while it plays.
        boolean hasMeshGate = clip.hasEffectAny("start_mesh_animation")
            || clip.hasEffectAny("loadstart")
            || clip.hasEffectAny("load_start");
        if (hasMeshGate) {
            UseAnimationSuppressor.suppress();
        }

        PunchyAnimationManager.setSourceHand(client, hand);

        // A dual-handed clip gets a null arm so it drives both arms.
        boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }

        // A hold-on-last-frame clip plays once and stays on its last frame; any other clip loops,
        // and either kind starts without blend-in.
        boolean hold = clip.isHoldOnLastFrame();
        PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);

        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold); // Immediate start
        activeClip = clip;
    }

    private AnimationClip resolveBowClip(class_310 client, class_1268 hand) {
        return PunchyAnimationManager.resolveHandedClip("use_bow", client, hand);
    }
}
