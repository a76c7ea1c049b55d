package punchy.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import standin.Game;

class PlayerModelMixinTest {
    @TempDir
    Path runDir;

    @Test
    void theLocalPlayersModelFollowsTheMirroredClipAndAnotherPlayersDoesNot() throws Exception {
        Path pack = runDir.resolve("resourcepacks/pose/assets/punchy");
        Files.createDirectories(pack.resolve("animations_3p"));
        Files.writeString(pack.resolve("animations_3p/wave.animation.json"), """
                {"animations": {"attack": {"animation_length": 1.0, "bones": {"right_arm": {"rotation": [-90, 0, 0]}}}}}""");
        Game game = new Game(runDir, List.of());
        game.boot();
        TestGame.settle(game);
        for (String step : List.of("view=third", "other=on", "main=minecraft:iron_sword", "tick:20", "attack", "tick:2")) {
            game.step(step);
        }
        String frame = game.step("frame");
        // The -90 here is the clip's right_arm rotation; the position is the same for both
        // players, so only the rotation differs.
        assertTrue(frame.contains("  model arm right pos(-0.313, 0.125, 0.000) rot(-90.0, 0.0, 0.0)"), frame);
        assertTrue(frame.contains("  other player arm right pos(-0.313, 0.125, 0.000) rot(0.0, 0.0, 0.0)"), frame);
    }
}
