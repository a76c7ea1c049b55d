/*
 * Loads first-person clips from a temporary resource pack through PunchyAnimationLoader.loadAll
 * and checks the result. The tests cover flags, effects, keyframes with their axis conversions,
 * which file wins when clip names repeat, and skipping a file that fails to parse. The result also
 * holds the jar's own clips, since attack and interact appear without the pack defining them. The
 * static helpers write pack files, build a bare clip member and find a bone's keyframes, and the
 * third-person loader test reuses them.
 */
package punchy.client.animation.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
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

class PunchyAnimationLoaderTest {
    @TempDir
    Path pack;

    /**
     * file is relative to the pack's assets folder and starts with the namespace, as in
     * punchy/animations/a.animation.json. Parent folders are created as needed.
     */
    static void write(Path pack, String file, String json) throws IOException {
        Path path = pack.resolve("assets").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, json);
    }

    /** The keyframes of the clip's track for that bone, found as the pose handler walks the tracks. */
    static List<Keyframe> keyframes(AnimationClip clip, String bone) {
        // Throws if the clip has no track for the bone, so the test fails at this lookup.
        return clip.getTracks().stream().filter(track -> track.getBoneName().equals(bone)).findFirst().orElseThrow().getKeyframes();
    }

    /**
     * Builds a JSON member with only a length, which is enough to tell which file a clip came
     * from.
     */
    static String clip(String name, float length) {
        return "\"" + name + "\": {\"animation_length\": " + length + "}";
    }

    Map<String, AnimationClip> load() {
        return PunchyAnimationLoader.loadAll(new PackResourceManager(List.of(pack)));
    }

    @Test
    void packClipsLoadWithConvertedValues() throws IOException {
        write(pack, "punchy/animations/tools.animation.json", """
            {"animations": {
              "swing": {"animation_length": 1.0, "loop": true, "effects": " Shake; FLASH;;",
                "bones": {"right_arm": {
                  "rotation": {"0": [10, 20, 30], "0.5": {"post": [40, 50, 60], "lerp_mode": "CatmullRom"}},
                  "position": {"0.5": [1, 2, 3]}}}},
              "hold": {"animation_length": 2.0, "loop": "hold_on_last_frame",
                "bones": {"itemgrip_right": {"position": {"0": [1, 2, 3], "1.5": [4, 5, 6]}, "scale": [1, 2, 3]}}}
            }}""");
        Map<String, AnimationClip> clips = load();

        AnimationClip swing = clips.get("swing");
        // loop true sets looping only; the hold flag stays off.
        assertTrue(swing.isLoop());
        assertFalse(swing.isHoldOnLastFrame());
        assertEquals(1.0f, swing.getLength());
        // The effects string is split at semicolons, and both names match in lower case despite
        // the spaces, capitals and empty entries.
        assertTrue(swing.hasEffectAny("shake") && swing.hasEffectAny("flash"));
        List<Keyframe> arm = keyframes(swing, "right_arm");
        // The rotation and position keys at 0 and 0.5 merge into two keyframes for the bone.
        assertEquals(2, arm.size());
        assertEquals(0f, arm.get(0).time());
        // Rotation [10, 20, 30] becomes (10, -30, 20): x stays, the new y is minus the old z, and
        // the new z is the old y.
        assertEquals(new Vector3f(10, -30, 20), arm.get(0).rotationEulerDeg());
        // Built from the converted angles, applying z first, then y, then x in JOML's chained
        // order.
        Quaternionf turn = new Quaternionf().rotateZ((float) Math.toRadians(20))
                .rotateY((float) Math.toRadians(-30)).rotateX((float) Math.toRadians(10));
        assertTrue(turn.equals(arm.get(0).rotation(), 1e-5f), arm.get(0).rotation().toString());
        // Position is only keyed at 0.5, so the keyframe at 0 s has none.
        assertNull(arm.get(0).position());
        // A key without a lerp_mode is linear; CatmullRom is stored in lower case.
        assertEquals("linear", arm.get(0).interpolation());
        assertEquals(0.5f, arm.get(1).time());
        assertEquals(new Vector3f(40, -60, 50), arm.get(1).rotationEulerDeg());
        // For right_arm, position [1, 2, 3] becomes (1, -3, -2).
        assertEquals(new Vector3f(1, -3, -2), arm.get(1).position());
        assertEquals("catmullrom", arm.get(1).interpolation());

        AnimationClip hold = clips.get("hold");
        assertFalse(hold.isLoop());
        assertTrue(hold.isHoldOnLastFrame());
        List<Keyframe> grip = keyframes(hold, "itemgrip_right");
        assertEquals(2, grip.size());
        // On itemgrip_right the position conversion differs: [1, 2, 3] becomes (-1, -3, 2). The
        // scale [1, 2, 3] becomes (1, 3, 2).
        assertEquals(new Vector3f(-1, -3, 2), grip.get(0).position());
        assertEquals(new Vector3f(1, 3, 2), grip.get(0).scale());
        // The last key (1.5) is moved to animation_length.
        assertEquals(2.0f, grip.get(1).time());
        assertEquals(new Vector3f(-4, -6, 5), grip.get(1).position());
    }

    @Test
    void laterSourcesReplaceEarlierClipsOfTheSameName() throws IOException {
        // player.animation.json is the base file. Tracing the names: punch is 7 from the base
        // file, then 1 from a; x is 1 from a, then 2 from b; y is 2 from b, then 3 from the
        // minecraft namespace.
        write(pack, "punchy/animations/player.animation.json", "{\"animations\": {" + clip("attack", 7) + ", " + clip("punch", 7) + "}}");
        write(pack, "punchy/animations/a.animation.json", "{\"animations\": {" + clip("punch", 1) + ", " + clip("x", 1) + "}}");
        write(pack, "punchy/animations/b.animation.json", "{\"animations\": {" + clip("x", 2) + ", " + clip("y", 2) + "}}");
        write(pack, "minecraft/punchy/animations/a.animation.json", "{\"animations\": {" + clip("y", 3) + "}}");
        Map<String, AnimationClip> clips = load();

        assertEquals(1.375f, clips.get("interact").getLength()); // the jar copy
        assertEquals(7f, clips.get("attack").getLength());      // the pack's base file over the jar copy
        assertEquals(1f, clips.get("punch").getLength());       // other files after the base file
        assertEquals(2f, clips.get("x").getLength());           // sorted by id
        assertEquals(3f, clips.get("y").getLength());           // minecraft namespace last
    }

    @Test
    void fileThatIsNotJsonIsSkipped() throws IOException {
        // The file stops in the middle of an object, so parsing fails.
        write(pack, "punchy/animations/a.animation.json", "{\"animations\": {\"broken\": ");
        write(pack, "punchy/animations/b.animation.json", "{\"animations\": {" + clip("fine", 1) + "}}");
        Map<String, AnimationClip> clips = load();

        assertNotNull(clips.get("fine"));
        // The jar's clips also survive a bad pack file.
        assertNotNull(clips.get("attack"));
        assertFalse(clips.containsKey("broken"));
    }
}
