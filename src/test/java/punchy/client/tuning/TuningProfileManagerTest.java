/*
 * Tests the tuning profile store against a fresh game in a temporary run folder. Each test edits
 * the global item pose through editGlobal, saves it under a name, and then unloads, loads or
 * deletes profiles. It checks the offZ the renderer would read after each step. The BeforeEach
 * starts the game and reloads the tuning, so each test begins from freshly loaded values.
 */
package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_310;
import punchy.TestGame;
import punchy.client.render.ToolTuning;
import punchy.config.PunchyTuningConfig;

class TuningProfileManagerTest {
    @TempDir
    Path run;

    @BeforeEach
    void startAndReload() {
        class_310 client = TestGame.start(run);
        // ToolTuning is reached through static calls, so its values outlive a single test; this
        // reload puts them back to what the packs and user file give.
        PunchyTuningConfig.loadAndApply(client.method_1478());
    }

    /** Edits the global item pose of one hand as the workbench's GLOBAL scope does. */
    static void editGlobal(boolean left, float offZ) {
        ToolTuning.getGlobal(left).offZ = offZ;
        ToolTuning.commitGlobal(left);
    }

    @Test
    void aNameIsCleanedUnloadingGoesBackToTheDefaultAndADeletedProfileNoLongerLoads() {
        editGlobal(false, 0.5f);
        assertTrue(TuningProfileManager.saveCurrentAs("Heavy Hits"));
        // The space in "Heavy Hits" comes back as an underscore, so later calls must use the
        // cleaned name "Heavy_Hits".
        assertEquals(List.of("Heavy_Hits"), TuningProfileManager.listProfiles());

        assertTrue(TuningProfileManager.unloadActiveProfileToDefault());
        assertEquals(0f, ToolTuning.getGlobal(false).offZ);

        assertTrue(TuningProfileManager.deleteProfile("Heavy_Hits"));
        // Once the profile is deleted, loading it fails and leaves the default pose in place, so
        // offZ stays 0.
        assertFalse(TuningProfileManager.loadProfile("Heavy_Hits"));
        assertEquals(0f, ToolTuning.getGlobal(false).offZ);
    }

    @Test
    void savingAgainKeepsWhatTheProfileHeldAndAddsTheNewEdits() {
        editGlobal(false, 0.5f);
        assertTrue(TuningProfileManager.saveCurrentAs("p"));
        editGlobal(true, -0.25f);
        // The second save under the same name merges: the right-hand 0.5 from the first save
        // survives next to the left-hand -0.25, as the load below shows.
        assertTrue(TuningProfileManager.saveCurrentAs("p"));

        assertTrue(TuningProfileManager.unloadActiveProfileToDefault());
        assertTrue(TuningProfileManager.loadProfile("p"));
        assertEquals(0.5f, ToolTuning.getGlobal(false).offZ);
        assertEquals(-0.25f, ToolTuning.getGlobal(true).offZ);
    }
}
