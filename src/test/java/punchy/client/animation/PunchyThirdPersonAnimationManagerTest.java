/*
 * Tests how PunchyThirdPersonAnimationManager follows the first-person handler: each call to its
 * tick reads FIRST and updates THIRD. A resource pack in the run directory adds a third-person
 * wave clip, and both managers load their clips. Both static handlers are reset to rest before
 * every test. Tests that change FIRST's arm or looping set them back at the end, since the
 * handlers outlive the test.
 */
package punchy.client.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1306;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;

/** The third-person handler, ticked after the first-person one as each client tick does. */
class PunchyThirdPersonAnimationManagerTest {
    /**
     * Both handlers are static and shared with the other test classes, which is why start resets
     * them.
     */
    private static final PoseHandler FIRST = PunchyAnimationManager.POSE_HANDLER;
    private static final PoseHandler THIRD = PunchyThirdPersonAnimationManager.POSE_HANDLER;
    @TempDir
    Path runDir;
    private class_310 client;

    @BeforeEach
    void start() throws Exception {
        // Third-person clips are read from animations_3p. wave lasts 0.3 s and is loaded only by
        // the third-person manager.
        Path dir = Files.createDirectories(runDir.resolve("resourcepacks/extra/assets/punchy/animations_3p"));
        Files.writeString(dir.resolve("extra.animation.json"), """
                {"animations": {"wave": {"animation_length": 0.3, "bones": {"right_arm": {"rotation": [-90, 0, 0]}}}}}""");
        client = TestGame.start(runDir);
        PunchyAnimationManager.setAnimationSpeed(1f);
        PunchyAnimationManager.loadAnimations(client.method_1478());
        PunchyThirdPersonAnimationManager.loadAnimations(client.method_1478());
        for (PoseHandler handler : new PoseHandler[] {FIRST, THIRD}) {
            handler.setLooping(false);
            handler.setBlendOutDurationNext(0f);
            handler.stopImmediateWithBlendOut();
        }
        // One tick lets the third-person side settle on the idle first-person handler before a
        // test starts.
        PunchyThirdPersonAnimationManager.tick(client);
    }

    private String third() {
        return THIRD.isPlaying() ? THIRD.getCurrentClip().getName() : null;
    }

    @Test
    void itMirrorsTheFirstPersonClipOfTheSameName() {
        FIRST.setActiveArm(class_1306.field_6182);
        FIRST.play(PunchyAnimationManager.ATTACK_CLIP, 1f, true);
        // The third-person side picks up attack by name, plays its own clip of that name rather
        // than the first-person instance, and copies the active arm.
        PunchyThirdPersonAnimationManager.tick(client);
        assertEquals("attack", third());
        assertNotSame(PunchyAnimationManager.ATTACK_CLIP, THIRD.getCurrentClip());
        assertEquals(class_1306.field_6182, THIRD.getActiveArm());
        // Cleared so the static handler does not carry the left arm into later tests.
        FIRST.setActiveArm(null);

        FIRST.stopImmediateWithBlendOut();
        // Stopping the first-person clip makes the mirrored clip blend out as well.
        PunchyThirdPersonAnimationManager.tick(client);
        assertTrue(THIRD.isBlendOutActive());
    }

    @Test
    void aManualClipPlaysUntilItEndsThenMirroringResumes() {
        FIRST.setActiveArm(null);
        // Looping keeps attack on the first-person handler for the whole test, so mirroring has a
        // clip to return to.
        FIRST.setLooping(true);
        FIRST.play(PunchyAnimationManager.ATTACK_CLIP, 1f, true);
        // The manual clip takes over from mirroring even though FIRST is playing attack.
        PunchyThirdPersonAnimationManager.playManual("wave");
        for (int i = 0; i < 5; i++) {
            PunchyThirdPersonAnimationManager.tick(client);
            assertEquals("wave", third());
        }
        // Three more ticks carry the 0.3 s wave past its end, after which mirroring picks attack
        // up again.
        PunchyThirdPersonAnimationManager.tick(client);
        PunchyThirdPersonAnimationManager.tick(client);
        PunchyThirdPersonAnimationManager.tick(client);
        assertEquals("attack", third());
        // Reset because FIRST is shared static state.
        FIRST.setLooping(false);
    }
}
