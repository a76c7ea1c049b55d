package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_1306;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.config.PunchyConfig;

/** The crawl clip while crawling, and the sprint blend with its arm swing. */
class CrawlAndSprintTest {
    @Test
    void crawlingPlaysTheCrawlClipPausedWhileStill(@TempDir Path runDir) {
        class_310 client = TestGame.start(runDir);
        PunchyConfig.load();
        PunchyAnimationManager.loadAnimations(client.method_1478());
        PoseHandler swim = PunchyAnimationManager.SWIM_HANDLER;
        CrawlStateMachine crawl = new CrawlStateMachine();
        class_746 player = client.field_1724;
        player.inSwimmingPose = true;
        player.field_6250 = 1f;
        for (int tick = 0; tick < 3; tick++) {
            crawl.tick(client);
            swim.tick(0.05f, 1f);
        }
        assertSame(PunchyAnimationManager.resolveCustomClip("crawl"), swim.getCurrentClip());
        assertTrue(swim.isPlaying());
        float time = swim.getCurrentTime();
        assertTrue(time > 0f);

        player.field_6250 = 0f;
        crawl.tick(client);
        swim.tick(0.05f, 1f);
        assertEquals(time, swim.getCurrentTime());

        player.inSwimmingPose = false;
        crawl.tick(client);
        assertFalse(swim.isPlaying());
    }

    @Test
    void sprintBlendRisesOnTheGroundAndSwingsTheArmsApart(@TempDir Path runDir) {
        class_746 player = TestGame.start(runDir).field_1724;
        PunchyConfig.load();
        MovementStateMachine movement = MovementStateMachine.get();
        player.onGround = true;
        for (int tick = 0; tick < 10; tick++) {
            player.field_6012++;
            movement.updateFrame(player, 0f);
        }
        assertEquals(0f, movement.getSprintBlendAlpha());

        // 5 blends a second: half after 2 ticks, full after 4.
        player.sprinting = true;
        player.field_53039 = player.field_53038 = 0.5f;
        for (int tick = 1; tick <= 4; tick++) {
            player.field_6012++;
            movement.updateFrame(player, 0f);
            if (tick == 2) {
                assertEquals(0.5f, movement.getSprintBlendAlpha(), 1e-4f);
            }
        }
        assertEquals(1f, movement.getSprintBlendAlpha(), 1e-4f);
        // Half a stride in: the right arm turns 15 degrees one way about x, the left arm the other.
        Matrix4f right = new Matrix4f();
        Matrix4f left = new Matrix4f();
        movement.applyToMatrix(right, 0f, class_1306.field_6183);
        movement.applyToMatrix(left, 0f, class_1306.field_6182);
        assertEquals(15f, Math.toDegrees(right.getEulerAnglesXYZ(new Vector3f()).x), 1e-3f);
        assertEquals(-15f, Math.toDegrees(left.getEulerAnglesXYZ(new Vector3f()).x), 1e-3f);

        // Off the ground the blend falls back.
        player.onGround = false;
        player.field_6012++;
        movement.updateFrame(player, 0f);
        assertEquals(0.75f, movement.getSprintBlendAlpha(), 1e-4f);
    }
}
