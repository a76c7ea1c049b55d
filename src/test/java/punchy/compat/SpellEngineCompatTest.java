/*
 * Switches the compat setting on through the Better Combat toggle, then checks that Spell Engine's
 * first-person animations read NO in first person and go back to AUTO in third-person view.
 */
package punchy.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.TestGame.steps;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class SpellEngineCompatTest {
    @TempDir
    Path run;

    @Test
    void spellEnginesFirstPersonAnimationsAreOffOnlyWhileTheFirstPersonViewIsPunchys() throws Exception {
        Game game = ModsPresent.start(run);
        ModsPresent.toggle(game, "Better Combat Compat: Off");
        assertTrue(steps(game, "tick").contains("spell_engine: firstPersonAnimations NO"));
        assertTrue(steps(game, "view=third", "tick").contains("spell_engine: firstPersonAnimations AUTO"));
    }
}
