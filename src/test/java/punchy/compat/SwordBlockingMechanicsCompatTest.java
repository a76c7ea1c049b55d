/*
 * Checks that blocking with a diamond sword plays the ordinary interact pose while the Sword
 * Blocking compat is off, and the sword_blocking_compat clip once the setting is switched on.
 */
package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.TestGame.steps;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class SwordBlockingMechanicsCompatTest {
    @TempDir
    Path run;

    @Test
    void aBlockingSwordPlaysTheBlockingClipOnlyWithTheSettingOn() throws Exception {
        Game game = ModsPresent.start(run);
        String off = steps(game, "main=minecraft:diamond_sword", "tick:20", "use", "tick:3");
        assertTrue(off.contains("blocking true") && off.contains("pose interact"), off);
        // Releasing use and waiting twenty ticks lets the interact pose end before the setting
        // changes.
        steps(game, "unuse", "tick:20");

        ModsPresent.toggle(game, "Sword Blocking Compat: Off");
        String on = steps(game, "tick", "use", "tick:3");
        assertTrue(on.contains("pose sword_blocking_compat"), on);
    }
}
