package punchy.client.state;

import net.minecraft.class_1268;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;

/**
 * Plays the main hand's "inspect" clip once on a press of the inspect key. Nothing starts while a
 * screen is open, an equip runs, the hand is blacklisted or another clip plays; a press during
 * the inspection restarts it.
 */
public class InspectStateMachine {
    /**
     * The inspect key (I by default). AnimationKeybinds registers it with the other animation keys.
     */
    public static final class_304 INSPECT_KEY = new class_304(
            "key.punchy.inspect",
            class_3675.class_307.field_1668,
            73,
            "key.categories.punchy"
    );

    public void tick(class_310 client) {
        // Presses are drained every tick, so one made while nothing can play is not kept.
        boolean pressed = false;
        while (INSPECT_KEY.method_1436()) {
            pressed = true;
        }
        if (!pressed || client == null || client.field_1724 == null || client.field_1755 != null) {
            return;
        }
        if (HandEquipStateMachine.isEquipInProgress()) {
            return;
        }
        class_1268 hand = class_1268.field_5808;
        if (PunchyAnimationManager.isHandBlacklisted(client, hand)) {
            return;
        }
        AnimationClip current = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        if (PunchyAnimationManager.POSE_HANDLER.isPlaying()
            && current != null
            && !PunchyAnimationManager.isClipNamed(current, "inspect")) {
            return;
        }

        AnimationClip clip = PunchyAnimationManager.resolveHandedClip("inspect", client, hand);
        if (clip == null) {
            return;
        }
        PunchyAnimationManager.setSourceHand(client, hand);
        if (clip.isEffectActive("dual_handed", 0.0f)) {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        } else {
            PunchyAnimationManager.POSE_HANDLER.setActiveArm(PunchyAnimationManager.getUseArm(client, hand));
        }
        PunchyAnimationManager.POSE_HANDLER.setLooping(false);
        float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(clip);
        PunchyAnimationManager.POSE_HANDLER.play(clip, speedMultiplier, false, false);
    }
}
