/*
 * Checks the First-person Model compat with the mods marked present. At pitch 30, both the body
 * arm and the hands are drawn. Past the hide pitch, at 70, the hands are hidden while the body arm
 * stays. Switching the hide setting off brings the hands back.
 */
package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.TestGame.steps;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class FirstPersonModelCompatTest {
    @TempDir
    Path run;

    @Test
    void lookingDownPastTheHidePitchHidesTheHandsWhileTheBodyIsDrawn() throws Exception {
        Game game = ModsPresent.start(run);
        String level = steps(game, "firstperson=on", "pitch=30", "tick", "frame");
        // The report indents the hands' arm with two spaces, so "  arm right" tells it apart from
        // the body's "body arm right".
        assertTrue(level.contains("body arm right") && level.contains("  arm right") && level.contains("punchy hands shown"), level);

        String down = steps(game, "pitch=70", "tick", "frame");
        assertTrue(down.contains("body arm right") && down.contains("punchy hands hidden"), down);
        assertFalse(down.contains("  arm right"), down);

        ModsPresent.toggle(game, "Hide First-Person Model: On");
        assertTrue(steps(game, "tick").contains("punchy hands shown"));
    }
}
