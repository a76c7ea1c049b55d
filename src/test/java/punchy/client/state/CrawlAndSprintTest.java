package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.TestGame.steps;

import java.nio.file.Path;

import net.minecraft.class_1306;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.config.PunchyConfig;
import standin.Game;

/** The crawl clip while crawling, and the sprint blend with its arm swing. */
class CrawlAndSprintTest {
    @Test
    void crawlingPlaysTheCrawlClipPausedWhileStill(@TempDir Path runDir) throws Exception {
        Game game = MachineTestGame.start(runDir);
        steps(game, "crawl=on", "forward=on", "tick:3");
        assertEquals("crawl", MachineTestGame.swim());
        // The machine pauses the clip after this tick's advance: from the next tick it holds still.
        String still = steps(game, "forward=off", "tick");
        assertEquals(still, steps(game, "tick:5"));
        assertTrue(still.contains("| swim crawl "), still);

        steps(game, "crawl=off", "tick");
        assertNull(MachineTestGame.swim());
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
