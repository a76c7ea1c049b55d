/*
 * Casts a fishing rod and checks that, over three ticks, the Entity Culling compat keeps the hook
 * from being culled once per tick, for a count of 3.
 */
package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.TestGame.steps;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class EntityCullingCompatTest {
    @TempDir
    Path run;

    @Test
    void theCastHookIsKeptFromCullingEachTick() throws Exception {
        Game game = ModsPresent.start(run);
        String out = steps(game, "main=minecraft:fishing_rod", "use", "tick:3");
        assertTrue(out.contains("entityculling: fishing hook kept from culling 3 times"), out);
    }
}
