/*
 * Tracks a mud level from 0 to 1 that rises while the player mines mud and falls while a dry-out
 * clip plays in water. The level and the arm that gathered it are static, so any instance's tick
 * drives them and the static getters give renderers a 0 to 3 stage for one arm. On entering water
 * a wait flag is set. Calling isWaitingDryOut while it is set records the current level as the
 * start value, and the level then fades in step with the dry-out clip.
 */
package punchy.client.state;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyConfig;

public final class MudStateMachine {
    /**
     * At 0.02 per tick, continuous mud mining takes 50 ticks to go from 0 to the 1.0 cap.
     */
    private static final float MUD_GAIN_PER_TICK = 0.02f;

    /**
     * Static, so it is shared by every instance and readable without one. Only tick writes it.
     */
    private static float mudAmount = 0.0f;
    private static class_1306 mudArm = class_1306.field_6183;

    /**
     * Holds the previous tick's water state, so tick can detect the tick on which the player
     * enters water.
     */
    private boolean wasInWater = false;
    private boolean waitingDryOut = false;
    private float mudStartAmount = 0.0f;

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1761 == null) {
            return;
        }
        // With mud turned off, the tick returns early and leaves the stored level as it was.
        if (!PunchyConfig.enableMud()) {
            return;
        }

        boolean inWater = client.field_1724.method_5799() || client.field_1724.method_5869();
        boolean miningMud = MiningActionTracker.isMiningActive()
                && MiningActionTracker.isMiningMud()
                && !client.field_1724.method_7325();

        if (miningMud) {
            mudArm = client.field_1724.method_6068();
            mudAmount = Math.min(1.0f, mudAmount + MUD_GAIN_PER_TICK);
        } else if (mudAmount > 0.0f && inWater) {
            if (!PunchyConfig.enableDryOutAnimation()) {
                waitingDryOut = false;
                mudAmount = 0.0f;
                wasInWater = inWater;
                return;
            }

            // The wait flag is set only on the tick the player enters water. It then stays set
            // until the dry-out clip is seen playing.
            if (!wasInWater) {
                waitingDryOut = true;
            }
            if (isDryOutPlaying()) {
                waitingDryOut = false;
                // Scales the recorded start level by the clip's remaining fraction. For example, a
                // start of 0.9 at progress 0.5 gives 0.45.
                mudAmount = Math.max(0.0f, mudStartAmount * (1.0f - dryOutProgress()));
            } else if (!waitingDryOut) {
                // The player is in water, not waiting, and no dry-out clip is playing, for
                // instance after the clip ended, so the remaining mud is cleared.
                mudAmount = 0.0f;
            }
        }

        wasInWater = inWater;
    }

    public static int getStageForArm(class_1306 arm) {
        // Only the arm that last mined mud reports a stage. The other arm always gets 0.
        if (arm == null || arm != mudArm) {
            return 0;
        }
        if (mudAmount <= 0.0f) {
            return 0;
        }
        // Amounts 0.2, 0.5 and 0.8 map to stages 1, 2 and 3.
        if (mudAmount < 0.34f) {
            return 1;
        }
        if (mudAmount < 0.67f) {
            return 2;
        }
        return 3;
    }

    public static boolean hasMud() {
        return mudAmount > 0.0f;
    }

    public static float getMudAmount() {
        return mudAmount;
    }

    public static boolean isDryOutPlaying() {
        return PunchyAnimationManager.SWIM_HANDLER.isPlaying()
                && PunchyAnimationManager.SWIM_HANDLER.getCurrentClip() == PunchyAnimationManager.DRY_OUT_CLIP;
    }

    private float dryOutProgress() {
        AnimationClip clip = PunchyAnimationManager.DRY_OUT_CLIP;
        if (clip == null) return 0.0f;
        float length = clip.getLength();
        // A missing or zero-length clip reports no progress, so the level stays at the recorded
        // start.
        if (length <= 0.0f) return 0.0f;
        float t = PunchyAnimationManager.SWIM_HANDLER.getCurrentTime();
        return class_3532.method_15363(t / length, 0.0f, 1.0f);
    }

    /**
     * Has a side effect: while waiting, each call overwrites mudStartAmount with the current
     * level.
     */
    public boolean isWaitingDryOut() {
        if (waitingDryOut) {
            mudStartAmount = mudAmount;
        }
        return waitingDryOut;
    }
}
