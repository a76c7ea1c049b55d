/*
 * Runs the first-person loader tests again for PunchyThirdPersonAnimationLoader, reusing their
 * write, clip and keyframes helpers. Third-person clips come from animations_3p folders plus a
 * base file named player_3_p.animation.json under animations, and the result also holds the jar's
 * own clips. Conversions match first person except that rotations keep their axes. The ordering
 * test fixes the full order in which the sources override each other.
 */
package punchy.client.animation.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.client.animation.io.PunchyAnimationLoaderTest.clip;
import static punchy.client.animation.io.PunchyAnimationLoaderTest.keyframes;
import static punchy.client.animation.io.PunchyAnimationLoaderTest.write;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.Keyframe;
import standin.PackResourceManager;

class PunchyThirdPersonAnimationLoaderTest {
    @TempDir
    Path pack;

    Map<String, AnimationClip> load() {
        return PunchyThirdPersonAnimationLoader.loadAll(new PackResourceManager(List.of(pack)));
    }

    @Test
    void packClipsLoadWithConvertedValues() throws IOException {
        // The same clip shapes as the first-person test, placed in the third-person folder.
        write(pack, "punchy/animations_3p/tools.animation.json", """
            {"animations": {
              "swing": {"animation_length": 1.0, "loop": true, "effects": "Shake",
                "bones": {"right_arm": {"rotation": {"0": [10, 20, 30]}, "position": {"0.5": [1, 2, 3]}}}},
              "hold": {"animation_length": 2.0, "loop": "hold_on_last_frame",
                "bones": {"itemgrip_right": {"position": {"0": [1, 2, 3], "1.5": [4, 5, 6]}, "scale": [1, 2, 3]}}}
            }}""");
        Map<String, AnimationClip> clips = load();

        AnimationClip swing = clips.get("swing");
        assertTrue(swing.isLoop());
        assertEquals(1.0f, swing.getLength());
        // A single effect written with a capital still matches its lower-case name.
        assertTrue(swing.hasEffectAny("shake"));
        List<Keyframe> arm = keyframes(swing, "right_arm");
        // The rotation key at 0 and the position key at 0.5 give two keyframes.
        assertEquals(2, arm.size());
        // Rotation keeps its axes; position is converted as in first person.
        assertEquals(new Vector3f(10, 20, 30), arm.get(0).rotationEulerDeg());
        // Built from the unconverted angles: z 30 first, then y 20, then x 10.
        Quaternionf turn = new Quaternionf().rotateZ((float) Math.toRadians(30))
                .rotateY((float) Math.toRadians(20)).rotateX((float) Math.toRadians(10));
        assertTrue(turn.equals(arm.get(0).rotation(), 1e-5f), arm.get(0).rotation().toString());
        assertNull(arm.get(0).position());
        assertEquals(0.5f, arm.get(1).time());
        // For right_arm, [1, 2, 3] becomes (1, -3, -2), as in first person.
        assertEquals(new Vector3f(1, -3, -2), arm.get(1).position());

        // "hold_on_last_frame" holds the last frame and does not loop.
        AnimationClip hold = clips.get("hold");
        assertFalse(hold.isLoop());
        assertTrue(hold.isHoldOnLastFrame());
        List<Keyframe> grip = keyframes(hold, "itemgrip_right");
        // The item grip uses the same swaps as first person. Position [1, 2, 3] becomes (-1, -3,
        // 2), the scale becomes (1, 3, 2), and the last key's [4, 5, 6] gives (-4, -6, 5).
        assertEquals(new Vector3f(-1, -3, 2), grip.get(0).position());
        assertEquals(new Vector3f(1, 3, 2), grip.get(0).scale());
        assertEquals(new Vector3f(-4, -6, 5), grip.get(1).position());
    }

    @Test
    void laterSourcesReplaceEarlierClipsOfTheSameName() throws IOException {
        // Tracing the names: punch is 7 from the punchy base file, then 8 from the minecraft one;
        // x is 8 from the minecraft base file, then 1 from a; y is 1 from a, then 2 from b; z is 2
        // from b, then 3 from the minecraft a file.
        write(pack, "punchy/animations/player_3_p.animation.json", "{\"animations\": {" + clip("attack", 7) + ", " + clip("punch", 7) + "}}");
        write(pack, "minecraft/punchy/animations/player_3_p.animation.json", "{\"animations\": {" + clip("punch", 8) + ", " + clip("x", 8) + "}}");
        write(pack, "punchy/animations_3p/a.animation.json", "{\"animations\": {" + clip("x", 1) + ", " + clip("y", 1) + "}}");
        write(pack, "punchy/animations_3p/b.animation.json", "{\"animations\": {" + clip("y", 2) + ", " + clip("z", 2) + "}}");
        write(pack, "minecraft/punchy/animations_3p/a.animation.json", "{\"animations\": {" + clip("z", 3) + "}}");
        Map<String, AnimationClip> clips = load();

        assertEquals(1.375f, clips.get("interact").getLength()); // the jar copy
        assertEquals(7f, clips.get("attack").getLength());      // punchy base file over the jar copy
        assertEquals(8f, clips.get("punch").getLength());       // minecraft base file next
        assertEquals(1f, clips.get("x").getLength());           // then the animations_3p files
        assertEquals(2f, clips.get("y").getLength());           // sorted by id
        assertEquals(3f, clips.get("z").getLength());           // minecraft namespace last
    }

    @Test
    void fileThatIsNotJsonIsSkipped() throws IOException {
        // A non-JSON base file and a truncated animations_3p file are both skipped while the rest
        // loads.
        write(pack, "punchy/animations/player_3_p.animation.json", "not json {");
        write(pack, "punchy/animations_3p/a.animation.json", "{\"animations\": {\"broken\": ");
        write(pack, "punchy/animations_3p/b.animation.json", "{\"animations\": {" + clip("fine", 1) + "}}");
        Map<String, AnimationClip> clips = load();

        assertNotNull(clips.get("fine"));
        assertNotNull(clips.get("attack"));
        assertFalse(clips.containsKey("broken"));
    }
}
