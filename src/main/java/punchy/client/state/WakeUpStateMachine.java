/*
 * Plays the wake-up clip once when the sleeping flag read from client.field_1724 is true on one
 * tick and false on the next. A missing client or field_1724 clears the remembered state, so no
 * wake-up plays for sleep seen before that.
 */
package punchy.client.state;

import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class WakeUpStateMachine {
    private boolean wasSleeping;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            wasSleeping = false;
            return;
        }

        boolean sleeping = client.field_1724.method_6113();
        if (sleeping) {
            wasSleeping = true;
            return;
        }

        if (wasSleeping) {
            wasSleeping = false;
            triggerWakeUp();
        }
    }

    private void triggerWakeUp() {
        AnimationClip clip = PunchyAnimationManager.WAKE_UP_CLIP;
        if (clip == null) {
            return;
        }

        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Yields to any other clip already playing; only a running wake_up clip gets restarted.
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && current != null
            && !PunchyAnimationManager.isClipNamed(current, "wake_up")) {
            return;
        }

        PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false, false);
    }
}
