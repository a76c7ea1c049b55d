package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_310;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

/**
 * Plays "set_fire" once when the player catches fire and the put-out-fire clip once when the
 * fire goes out. The renderer draws the flames and blocks the swim layer while either plays. Off
 * while the vanilla arm fire option is on.
 */
public class FireStateMachine {
    private boolean wasBurning;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null) {
            wasBurning = false;
            return;
        }

        boolean burning = client.field_1724.method_5809();
        if (burning == wasBurning) {
            return;
        }
        wasBurning = burning;
        if (PunchyConfig.disableEnhancedFireArmEffects()) {
            return;
        }

        AnimationClip clip = burning
            ? PunchyAnimationManager.resolveHandedClip("set_fire", client, class_1268.field_5808)
            : PunchyAnimationManager.PUT_OUT_FIRE_CLIP;
        if (clip == null || HandEquipStateMachine.isEquipInProgress()) {
            return;
        }

        // Only the other fire clip is replaced; any other playing clip is left alone.
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying() && current != null && !isFireClip(current)) {
            return;
        }

        // Both arms, played once.
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false, false);
    }

    private static boolean isFireClip(AnimationClip clip) {
        String name = clip.getName();
        return clip == PunchyAnimationManager.PUT_OUT_FIRE_CLIP
            || (name != null && (name.startsWith("set_fire") || name.startsWith("put_out_fire")));
    }
}
