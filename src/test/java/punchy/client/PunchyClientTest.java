package punchy.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.state.InspectStateMachine;
import standin.Game;

/** The start: the launcher's game calls the entrypoint fabric.mod.json names, reloads, then ticks the mod. */
class PunchyClientTest {
    @TempDir
    Path runDir;

    @Test
    void theEntrypointStartsTheModAndAnAttackPlaysTheAttackClip() throws Exception {
        Game game = new Game(runDir, List.of());
        game.boot();
        TestGame.settle(game);
        // init registered the keys, and the reload listener loaded the tuning into this run folder.
        assertTrue(KeyBindingHelper.KEY_BINDINGS.contains(InspectStateMachine.INSPECT_KEY));
        assertTrue(Files.isRegularFile(runDir.resolve("config/punchy/punchy_tuning.json")));

        game.step("main=minecraft:iron_sword");
        game.step("tick:20");
        game.step("attack");
        game.step("tick");
        PoseHandler pose = PunchyAnimationManager.POSE_HANDLER;
        assertTrue(pose.isPlaying());
        assertEquals("attack", pose.getCurrentClip().getName());
    }
}
