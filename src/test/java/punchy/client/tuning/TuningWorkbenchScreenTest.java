/*
 * Drives the tuning workbench through the launcher's Game with scripted steps (held items, key
 * presses, clicks, typed text, ticks) and reads the text report each step returns. In that report,
 * bracketed entries show widgets and their labels or values. openWorkbench boots the game, holds a
 * bow and presses F9. Each test then clicks the offX slider and checks both the report and the
 * offset the renderer resolves through bowOffX. The cases cover per-item editing, profile files
 * under config/punchy/profiles, the exported helper file, and the discard prompt on closing with
 * unsaved edits.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.TestGame.clickAt;
import static punchy.TestGame.steps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import punchy.TestGame;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import standin.Game;

class TuningWorkbenchScreenTest {
    @TempDir
    Path run;

    /** The launcher's game, started, with a bow in the main hand, and F9 pressed. */
    Game openWorkbench() throws Exception {
        Game game = new Game(run, List.of());
        game.boot();
        TestGame.settle(game);
        // Every test relies on this report naming TuningWorkbenchScreen, so a failure here means
        // F9 did not open the workbench.
        assertTrue(steps(game, "main=minecraft:bow", "tick:20", "key:F9", "tick").contains("screen TuningWorkbenchScreen"));
        return game;
    }

    /** The bow's right-hand offset as the renderer reads it. */
    static float bowOffX() {
        // The bow is resolved with ToolKind.AXE, the same kind whose plain entry the first test
        // reads, so the two values can differ only if the edit went to the item alone.
        return ToolTuning.resolveProfile(new class_1799(class_1802.field_8102), ToolKind.AXE, false).offX;
    }

    @Test
    void f9OpensTheWorkbenchWhoseSliderTunesTheHeldItem() throws Exception {
        Game game = openWorkbench();
        // Clicking at 0.75 of the offX slider's width sets it to 1.000 in the report.
        assertTrue(steps(game, clickAt(game, "offX", 0.75)).contains("[offX: 1.000]"));
        assertEquals(1f, bowOffX(), 1e-4f);
        // The AXE kind entry stays 0, so the slider wrote only the bow's own entry.
        assertEquals(0f, ToolTuning.get(ToolKind.AXE, false).offX);
    }

    @Test
    void anotherItemPickedIsEditedAsItsOwnKindAfterAFrameDrawnBeforeTheTick() throws Exception {
        Game game = openWorkbench();
        // The report after each step draws the open screen: here a frame between the new item and the next tick.
        String out = steps(game, clickAt(game, "offX", 0.75), "main=minecraft:mace", "tick");
        // After the switch to the mace, the slider already reads 0.000 in the frame drawn before
        // the tick.
        assertTrue(out.contains("[offX: 0.000]"), out);
    }

    @Test
    void anotherItemOfTheSameKindOrTheFlippedHandShowsItsOwnValues() throws Exception {
        Game game = openWorkbench();
        String other = steps(game, clickAt(game, "offX", 0.75), "main=minecraft:crossbow", "tick");
        // The crossbow shows 0.000 although the bow was just edited, so the bow's edit did not
        // carry over to it.
        assertTrue(other.contains("[offX: 0.000]"), other);
        String flipped = steps(game, clickAt(game, "offX", 0.75), "off=minecraft:crossbow", "main=empty", "tick");
        // With the crossbow moved to the off hand and the main hand emptied, the screen switches
        // to the Off Hand side, which shows its own unedited value.
        assertTrue(flipped.contains("[Off Hand]") && flipped.contains("[offX: 0.000]"), flipped);
    }

    @Test
    void profileSavedAsListedLoadedAndDeleted() throws Exception {
        Game game = openWorkbench();
        // The click on the name field comes first so the typed text goes into it; Save then writes
        // test1.json under the run folder.
        String saved = steps(game, clickAt(game, "offX", 0.75), "click:Profile name", "type:test1", "click:Save");
        Path profile = run.resolve("config/punchy/profiles/test1.json");
        assertTrue(Files.isRegularFile(profile));
        assertTrue(saved.contains("[> test1]"), saved);

        steps(game, clickAt(game, "offX", 0.25));
        // The 0.25 click sets -1, a value different from the saved 1, so the load below is seen to
        // restore the saved value.
        assertEquals(-1f, bowOffX(), 1e-4f);
        assertTrue(steps(game, "click:> test1", "click:Load").contains("[offX: 1.000]"));
        assertEquals(1f, bowOffX(), 1e-4f);

        // Delete acts on the profile still selected from the load, removing both its list entry
        // and its file.
        assertFalse(steps(game, "click:Delete").contains("[> test1]"));
        assertFalse(Files.exists(profile));
    }

    @Test
    void exportWritesTheHelperFileAndOpensItsFolder() throws Exception {
        Game game = openWorkbench();
        String out = steps(game, clickAt(game, "offX", 0.75), "click:Export Tuning Helper");
        Path helper = run.resolve("config/punchy/dev_tuning_helper/tuning_helper_dev.json");
        assertTrue(Files.readString(helper).contains("minecraft:bow"));
        // The export also reports opening the helper's folder, printed as "opened: " followed by
        // the folder path.
        assertTrue(out.contains("opened: " + helper.getParent()), out);
    }

    @Test
    void f9ClosesTheWorkbenchAskingFirstToDropUnsavedEdits() throws Exception {
        Game game = openWorkbench();
        // With no edits, the first F9 closes the screen at once, so the report names no screen.
        assertFalse(steps(game, "key:F9", "tick").contains("screen "));

        // The workbench is reopened before making the edit that should trigger the prompt.
        steps(game, "key:F9", "tick");
        String asked = steps(game, clickAt(game, "offX", 0.75), "key:F9", "tick");
        // With an unsaved slider edit, F9 shows a prompt instead of closing.
        assertTrue(asked.contains("[Discard and Exit]"), asked);
        assertFalse(steps(game, "click:Discard and Exit").contains("screen "));
        // After Discard and Exit, the bow's offset is back at 0, so the edit was dropped and not
        // kept.
        assertEquals(0f, bowOffX(), 1e-4f);
    }

    @Test
    void f9AfterAMirrorAsksFirstToDropIt() throws Exception {
        Game game = openWorkbench();
        String asked = steps(game, "click:Mirror to Other Hand", "key:F9", "tick");
        // A mirror to the other hand counts as an unsaved edit too, so F9 asks before closing.
        assertTrue(asked.contains("[Discard and Exit]"), asked);
    }
}
