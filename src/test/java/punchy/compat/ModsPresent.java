package punchy.compat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import punchy.TestGame;
import standin.Game;

/**
 * Test helper: the launcher's game with every mod the compat classes know given as --mod, so they count as loaded
 * before the entrypoint runs. These tests run in a JVM of their own (see the pom), where the entrypoint first runs.
 */
final class ModsPresent {
    private ModsPresent() {
    }

    static Game start(Path run, Path... packs) throws Exception {
        FabricLoader.LOADED_MODS.addAll(List.of("bettercombat", "spell_engine", "swordblockingmechanics", "entityculling",
                "firstperson", "entity_model_features"));
        Files.createDirectories(run);
        Game game = new Game(run, List.of(packs));
        game.boot();
        TestGame.settle(game);
        return game;
    }

    /** Flips a setting of the F8 Compatibility tab by its label, as a player does, and saves it. */
    static void toggle(Game game, String label) {
        TestGame.steps(game, "key:F8", "tick", "click:Compatibility", "click:" + label, "click:Done");
    }
}
