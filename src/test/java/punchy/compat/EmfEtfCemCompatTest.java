/*
 * Checks that a resource pack holding emf/cem/player.jem makes the Entity Model Features compat
 * report preventFirstPersonHandAnimating true. A game started with no pack reports false. The jem
 * holds only an empty JSON object, so the file's presence alone decides the result.
 */
package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class EmfEtfCemCompatTest {
    @TempDir
    Path run;
    @TempDir
    Path pack;

    @Test
    void aPackWithACustomPlayerModelKeepsEmfOffTheFirstPersonHand() throws Exception {
        Files.createDirectories(pack.resolve("assets/minecraft/emf/cem"));
        Files.writeString(pack.resolve("assets/minecraft/emf/cem/player.jem"), "{}");
        Game game = ModsPresent.start(run, pack);
        assertTrue(game.step("tick").contains("entity_model_features: preventFirstPersonHandAnimating true"));
        // A subfolder of run gives the second game its own run folder, and it is started with no
        // packs.
        Game without = ModsPresent.start(run.resolve("plain"));
        assertTrue(without.step("tick").contains("entity_model_features: preventFirstPersonHandAnimating false"));
    }
}
