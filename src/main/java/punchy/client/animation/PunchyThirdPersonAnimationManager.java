/*
 * Mirrors the first-person pose handler onto a separate third-person PoseHandler. It looks up a
 * clip with the same name among the third-person clips that loadAnimations replaces on each
 * reload. While a clip started by playManual is still playing, tick skips mirroring; once that
 * clip stops, tick clears the manual name and mirroring resumes on the next tick. All state is
 * static and shared.
 */
package punchy.client.animation;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_3300;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyThirdPersonAnimationLoader;

public class PunchyThirdPersonAnimationManager {
    public static final PoseHandler POSE_HANDLER = new PoseHandler();

    /**
     * Third-person clips keyed by name; the whole map is replaced on each reload.
     */
    private static final Map<String, AnimationClip> ALL_CLIPS = new HashMap<>();
    /**
     * Name of the first-person clip last mirrored, or null when nothing is mirrored. It stops the
     * same clip from being restarted every tick.
     */
    private static String lastSourceClip = null;
    private static String manualClipName = null;

    public static void loadAnimations(final class_3300 manager) {
        ALL_CLIPS.clear();
        ALL_CLIPS.putAll(PunchyThirdPersonAnimationLoader.loadAll(manager));
    }

    /**
     * Blank or null names give null. Surrounding whitespace is trimmed, so " swing " looks up
     * "swing".
     */
    public static AnimationClip resolveClip(final String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        return ALL_CLIPS.get(name.trim());
    }

    public static void tick(final class_310 client) {
        if (client == null) {
            return;
        }

        if (!isManualPlaying()) {
            syncWithFirstPerson(client);
        }
        POSE_HANDLER.tick(0.05F, PunchyAnimationManager.ANIMATION_SPEED);

        // The manual name is cleared as soon as its clip stops, so the next tick resumes
        // mirroring.
        if (manualClipName != null && !isManualPlaying()) {
            manualClipName = null;
        }
    }

    private static void syncWithFirstPerson(final class_310 client) {
        if (client == null) {
            return;
        }

        final AnimationClip source = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        final boolean playing = PunchyAnimationManager.POSE_HANDLER.isPlaying();
        if (playing && source != null) {
            final String sourceName = source.getName();
            final AnimationClip target = resolveClip(sourceName);
            // When the first-person clip has no third-person counterpart, the third-person handler
            // blends out and the mirror resets.
            if (target == null) {
                if (POSE_HANDLER.isPlaying()) {
                    POSE_HANDLER.stopImmediateWithBlendOut();
                }
                lastSourceClip = null;
                return;
            }

            // The handler restarts only when the source clip changed or the handler is no longer
            // playing the target. The restart copies the first-person arm, looping flag and speed
            // multiplier.
            if (lastSourceClip == null
                    || !lastSourceClip.equals(sourceName)
                    || POSE_HANDLER.getCurrentClip() != target
                    || !POSE_HANDLER.isPlaying()) {
                final class_1306 arm = PunchyAnimationManager.POSE_HANDLER.getActiveArm();
                POSE_HANDLER.setActiveArm(arm);
                POSE_HANDLER.setLooping(PunchyAnimationManager.POSE_HANDLER.isForceLooping());
                final float speedMultiplier = PunchyAnimationManager.clipSpeedMultiplier(source);
                final boolean hold = target.isHoldOnLastFrame();
                POSE_HANDLER.play(target, speedMultiplier, true, hold);
                lastSourceClip = sourceName;
            }
            return;
        }

        // When the first person is idle, the third person blends out as well.
        if (POSE_HANDLER.isPlaying()) {
            POSE_HANDLER.stopImmediateWithBlendOut();
        }
        lastSourceClip = null;
    }

    /**
     * Unknown names are ignored. Manual clips play with no arm, at speed 1, and loop according to
     * the clip's own setting.
     */
    public static void playManual(final String name) {
        final AnimationClip target = resolveClip(name);
        if (target == null) {
            return;
        }
        manualClipName = target.getName();
        POSE_HANDLER.setActiveArm(null);
        POSE_HANDLER.setLooping(target.isLoop());
        POSE_HANDLER.play(target, 1.0F, true, target.isHoldOnLastFrame());
    }

    /**
     * Counts as manual only while the handler is still playing a clip whose name matches the
     * stored one.
     */
    private static boolean isManualPlaying() {
        if (manualClipName == null) {
            return false;
        }
        final AnimationClip current = POSE_HANDLER.getCurrentClip();
        return POSE_HANDLER.isPlaying() && current != null && manualClipName.equals(current.getName());
    }
}
