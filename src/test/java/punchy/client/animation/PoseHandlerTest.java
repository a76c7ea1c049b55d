/*
 * Checks PoseHandler against clips that are written into a temporary pack, loaded once through
 * PunchyAnimationLoader and then only read by the tests. Each test starts a clip with play and
 * advances it with tick in 0.05 s steps. It reads the result back in one of two ways: through the
 * handler's time and state getters, or by posing the arm and measuring the pitch of the matrix the
 * arm renders. The cases cover keyframe interpolation, easing and step holds, blending in and out,
 * looping, holding the last frame, stopping and playback speed, plus the item grip's explicit
 * transform.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.io.PunchyAnimationLoader;
import standin.PackResourceManager;

/** One handler playing pack clips onto a right arm (rotations about x) and an item grip, tick by tick. */
class PoseHandlerTest {
    /**
     * Filled once by load before any test runs and only read afterwards, so the tests can share
     * it.
     */
    private static Map<String, AnimationClip> clips;
    /**
     * JUnit builds a new test instance for each test method, so each test gets a handler that
     * carries none of the clips or flags an earlier test set.
     */
    private final PoseHandler handler = new PoseHandler();
    /**
     * The bone the right_arm tracks drive; pitch reads its pose back after each application.
     */
    private final class_630 arm = new class_630(new ArrayList<>(), new HashMap<>());

    /**
     * The temporary directory is laid out as a resource pack root, and the loader scans it under
     * assets.
     */
    @BeforeAll
    static void load(@TempDir Path pack) throws Exception {
        Path file = Files.createDirectories(pack.resolve("assets/punchy/animations")).resolve("test.animation.json");
        // swing runs linearly from 0 to -90 degrees over 1 s; still and loop hold -90 degrees;
        // hold reaches -90 at its 0.5 s end; eased combines an easing curve with a step key; grip
        // only moves the item grip's position.
        Files.writeString(file, """
                {"animations": {
                  "swing": {"animation_length": 1.0, "bones": {"right_arm": {"rotation": {"0": [0, 0, 0], "1": [-90, 0, 0]}}}},
                  "still": {"animation_length": 0.3, "bones": {"right_arm": {"rotation": [-90, 0, 0]}}},
                  "loop": {"animation_length": 0.5, "loop": true, "bones": {"right_arm": {"rotation": [-90, 0, 0]}}},
                  "hold": {"animation_length": 0.5, "loop": "hold_on_last_frame",
                    "bones": {"right_arm": {"rotation": {"0": [0, 0, 0], "0.5": [-90, 0, 0]}}}},
                  "eased": {"animation_length": 2.0, "bones": {"right_arm": {"rotation": {
                    "0": {"post": [0, 0, 0], "easing": "easeOutBack"}, "1": {"post": [-100, 0, 0], "lerp_mode": "step"}, "2": [0, 0, 0]}}}},
                  "grip": {"animation_length": 1.0, "bones": {"itemgrip_right": {"position": [2, 0, 0]}}}
                }}""");
        // Loads every clip in the pack, keyed by its name inside the animations object.
        clips = PunchyAnimationLoader.loadAll(new PackResourceManager(List.of(pack)));
    }

    /**
     * Each call is one tick of 0.05 s at speed 1, so ten calls advance a clip by 0.5 s.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            handler.tick(0.05f, 1f);
        }
    }

    /** The arm's pitch in degrees as drawn, after the handler poses it at that partial tick. */
    private float pitch(float partialTicks) {
        // Writes the handler's pose into the arm, then lets the part push its own transform onto a
        // fresh matrix stack.
        handler.applyTransformations(Map.of("right_arm", arm), partialTicks);
        class_4587 stack = new class_4587();
        arm.method_22703(stack);
        Matrix4f m = stack.method_23760().method_23761();
        // For a rotation only about x by an angle a, m11 is cos a and m12 is sin a, so atan2
        // returns a. A pose that also turned about y or z would be misread.
        return (float) Math.toDegrees(Math.atan2(m.m12(), m.m11()));
    }

    @Test
    void playingPosesTheBoneFromItsTrackBetweenKeyframes() {
        handler.play(clips.get("swing"), 1f, true);
        ticks(10);
        // Ten ticks reach 0.5 s, the midpoint between the 0 and -90 keys, so the pitch is -45. A
        // partial tick of 0.5 samples 0.475 s, halfway between -40.5 at 0.45 s and -45, which
        // gives -42.75.
        assertEquals(-45f, pitch(1f), 1e-3f);
        // Halfway between the previous tick (0.45 s) and this one.
        assertEquals(-42.75f, pitch(0.5f), 1e-3f);
    }

    @Test
    void keyframeEasingShapesTheSegmentAndStepHoldsIt() {
        handler.play(clips.get("eased"), 1f, true);
        // 0.5 s is halfway through the first segment, which runs from 0 to -100 degrees.
        ticks(10);
        // easeOutBack(0.5) overshoots to 1.1125 of the way.
        assertEquals(-111.25f, pitch(1f), 1e-2f);
        // Thirty ticks reach 1.5 s, inside the segment that starts at the step key. The pitch
        // stays at -100 instead of moving halfway to 0, which would be -50 with a linear key.
        ticks(20);
        assertEquals(-100f, pitch(1f), 1e-3f);
    }

    @Test
    void aPlayBlendsInAndAFinishedClipBlendsOut() {
        // still lasts 0.3 s, so six ticks cover its whole length, and the blends sit on either
        // side of that.
        handler.play(clips.get("still"), 1f, false);
        ticks(1);
        float first = pitch(1f);
        assertTrue(first < -1f && first > -89f, "partly blended in: " + first);
        // By three ticks, 0.15 s, the blend-in is complete and the clip's -90 shows unchanged.
        ticks(2);
        assertEquals(-90f, pitch(1f), 1e-3f);
        // Eight ticks in all reach 0.4 s, past the 0.3 s length, so the clip has finished and is
        // fading out.
        ticks(5);
        assertTrue(handler.isBlendOutActive());
        float fading = pitch(1f);
        assertTrue(fading < -1f && fading > -89f, "partly blended out: " + fading);
        // Five more ticks end the blend-out, clear the clip and leave the arm back at rest.
        ticks(5);
        assertNull(handler.getCurrentClip());
        assertEquals(0f, pitch(1f), 1e-4f);
    }

    @Test
    void loopingClipsAndForcedLoopsWrapAround() {
        handler.play(clips.get("loop"), 1f, true);
        // Twelve ticks are 0.6 s, so the 0.5 s loop wraps once and lands at 0.1 s.
        ticks(12);
        assertTrue(handler.isPlaying());
        assertEquals(0.1f, handler.getCurrentTime(), 1e-4f);

        // Forcing a loop makes even swing wrap, though the clip does not loop on its own: 24 ticks
        // are 1.2 s of a 1 s clip, leaving 0.2 s. The flag is set before play and stays in effect
        // through it.
        handler.setLooping(true);
        handler.play(clips.get("swing"), 1f, true);
        ticks(24);
        assertTrue(handler.isPlaying());
        assertEquals(0.2f, handler.getCurrentTime(), 1e-4f);
    }

    @Test
    void aHeldClipStaysOnItsLastFrameUntilReleased() {
        // The fourth argument asks for a hold. Twenty ticks run 1 s, twice the clip's 0.5 s, yet
        // the clip still plays and sits on its last key of -90.
        handler.play(clips.get("hold"), 1f, true, true);
        ticks(20);
        assertTrue(handler.isPlaying());
        assertEquals(-90f, pitch(1f), 1e-3f);
        // Releasing the hold lets the clip end, and a single tick puts it into its blend-out.
        handler.releaseHold();
        ticks(1);
        assertTrue(handler.isBlendOutActive());
    }

    @Test
    void aZeroBlendOutStopsAtOnce() {
        handler.play(clips.get("swing"), 1f, true);
        ticks(4);
        // A zero duration for the next blend-out makes the stop clear the clip and the pose at
        // once, with no tick needed.
        handler.setBlendOutDurationNext(0f);
        handler.stopImmediateWithBlendOut();
        assertNull(handler.getCurrentClip());
        assertEquals(0f, pitch(1f), 1e-4f);
    }

    @Test
    void aStopBlendsThePoseBackToRest() {
        handler.play(clips.get("still"), 1f, true);
        ticks(1);
        // With the default blend-out, stopping ends playback at once but keeps the clip fading for
        // a few ticks before it is cleared.
        handler.stopImmediateWithBlendOut();
        assertFalse(handler.isPlaying());
        ticks(2);
        float fading = pitch(1f);
        assertTrue(fading < -1f && fading > -89f, "partly blended out: " + fading);
        ticks(3);
        assertNull(handler.getCurrentClip());
    }

    @Test
    void aStopAfterTheCurrentCycleEndsTheLoopAtItsEnd() {
        handler.play(clips.get("loop"), 1f, true);
        ticks(4);
        // Requested 0.2 s into the 0.5 s loop, so the current cycle still has 0.3 s to run.
        handler.requestStopAfterCurrent();
        ticks(4);
        // At 0.4 s the cycle has not ended, so the loop keeps playing.
        assertTrue(handler.isPlaying());
        ticks(3);
        // At 0.55 s the loop would wrap to 0.05 s. Instead, time stops at exactly the 0.5 s end
        // and the clip blends out.
        assertTrue(handler.isBlendOutActive());
        assertEquals(0.5f, handler.getCurrentTime());
    }

    @Test
    void timeRunsAtThePlaySpeedTimesTheGlobalSpeed() {
        PunchyAnimationManager.setAnimationSpeed(2f);
        // The global speed of 2 times the play speed of 1.5 stretches one 0.05 s tick to 0.15 s.
        handler.play(clips.get("swing"), 1.5f, true);
        handler.tick(0.05f, PunchyAnimationManager.ANIMATION_SPEED);
        // Restored before the assertion, so a failure does not leave the shared static speed at 2
        // for later tests.
        PunchyAnimationManager.setAnimationSpeed(1f);
        assertEquals(0.15f, handler.getCurrentTime(), 1e-5f);
    }

    /**
     * The first-person renderer reads a grip's animated offset as its explicit transform relative
     * to its rest pose, which it takes from the part's own fields.
     */
    @Test
    void theGripOffsetIsKeptRelativeToTheRestPose() {
        class_630 grip = new class_630(new ArrayList<>(), new HashMap<>());
        // Gives the grip a rest position of 1, 2, 3 and records that transform as the part's rest
        // pose before any clip runs.
        grip.field_3657 = 1f;
        grip.field_3656 = 2f;
        grip.field_3655 = 3f;
        grip.method_41918(grip.method_32084());
        handler.play(clips.get("grip"), 1f, true);
        // One tick is enough, since the grip clip holds a single constant position.
        ticks(1);
        handler.applyTransformations(Map.of("itemgrip_right", grip), 1f);

        // Rebuilds the rest pose from the part's fields, which the next assertion shows the
        // handler left at 1, 2, 3.
        Matrix4f rest = new Matrix4f().translate(grip.field_3657, grip.field_3656, grip.field_3655);
        Matrix4f explicit = ((TransformablePart) grip).punchy$getExplicitTransform();
        assertNotNull(explicit, "no explicit transform: the renderer reads no grip offset");
        assertEquals(new Vector3f(1f, 2f, 3f), new Vector3f(grip.field_3657, grip.field_3656, grip.field_3655));
        // Undoing the rest pose leaves only the clip's offset. The pack's [2, 0, 0] becomes -2 on
        // x after the loader's axis conversion for the grip.
        assertEquals(new Vector3f(-2f, 0f, 0f), rest.invert().mul(explicit).getTranslation(new Vector3f()));
    }
}
