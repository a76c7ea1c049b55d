/*
 * Starts a pose animation on the first tick a shield-type item is in use and stops it with a
 * blend-out once use ends. It also stops the pose when the using hand is blacklisted. wasUsing and
 * activeClip carry state from one tick to the next, so the clip restarts only on a new use, after
 * playback stops, or when no clip was recorded.
 */
package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

public class ShieldStateMachine {
    private boolean wasUsing = false;
    /**
     * Null means no clip was started, and it forces playShield to retry on the next using tick.
     */
    private AnimationClip activeClip;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }

        // While an equip animation runs, the whole tick is skipped, so wasUsing keeps its last
        // value.
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        class_1799 usingStack = client.field_1724.method_6030();
        boolean isShield = usingStack.method_7909() instanceof class_1819;
        boolean usingShield = client.field_1724.method_6115() && isShield;

        class_1268 usedHand = client.field_1724.method_6058();
        if (usingShield && PunchyAnimationManager.isHandBlacklisted(client, usedHand)) {
            // The pose is stopped only if this machine started it. wasUsing is then cleared, so if
            // the hand is later allowed, a fresh start is seen.
            if (wasUsing) {
                PunchyAnimationManager.POSE_HANDLER.setLooping(false);
                PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
                PunchyAnimationManager.clearSourceHand();
                activeClip = null;
            }
            wasUsing = false;
            return;
        }

        if (usingShield) {
            if (HandEquipStateMachine.isEquipInProgress()) {
                if (!HandEquipStateMachine.abortEquipForAction(client)) {
                    return;
                }
            }
            // Also replays when the pose handler has stopped, which covers non-looping clips that
            // ended and a resolve that failed on an earlier tick.
            if (!wasUsing || !PunchyAnimationManager.POSE_HANDLER.isPlaying() || activeClip == null) {
                playShield(client, client.field_1724.method_6058());
            }
        } else if (wasUsing) {
            PunchyAnimationManager.POSE_HANDLER.setLooping(false);
            PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();
            PunchyAnimationManager.clearSourceHand();
            activeClip = null;
        }

        wasUsing = usingShield;
    }

    private void playShield(class_310 client, class_1268 hand) {
        AnimationClip clip = resolveShieldClip(client, hand);
        if (clip == null) return;

        PunchyAnimationManager.setSourceHand(client, hand);

        // A dual-handed clip passes a null arm so the pose is not limited to the using arm.
        boolean dualHanded = clip.isEffectActive("dual_handed", 0.0f);
        if (dualHanded) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            class_1306 arm = PunchyAnimationManager.getUseArm(client, hand);
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(arm);
        }

        // Hold clips play once and stay on their last frame while the shield is in use. Other
        // clips loop. Passing true as the third argument skips the blend-in.
        boolean hold = clip.isHoldOnLastFrame();
        PunchyAnimationManager.POSE_HANDLER.setLooping(!hold);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, true, hold);
        activeClip = clip;
    }

    /**
     * Picks the hand-specific variant of the "use_shield" clip. It may return null, which makes
     * playShield do nothing.
     */
    private AnimationClip resolveShieldClip(class_310 client, class_1268 hand) {
        return PunchyAnimationManager.resolveHandedClip("use_shield", client, hand);
    }
}
