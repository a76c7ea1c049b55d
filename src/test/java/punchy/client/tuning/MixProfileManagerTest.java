package punchy.client.tuning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.config.PunchyConfig;

class MixProfileManagerTest {
    @TempDir
    Path run;

    static void select(String slot, String option) {
        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.animationPackSelections = new LinkedHashMap<>(Map.of(slot, option));
        PunchyConfig.applyAndSave(data);
    }

    @Test
    void mixProfileSavedAndLoaded() {
        TestGame.start(run);
        PunchyConfig.load();
        select("kind:axe", "pack:file/a");
        assertTrue(MixProfileManager.saveCurrentAs("mine"));
        assertEquals(List.of("mine"), MixProfileManager.listProfiles());

        select("kind:axe", "punchy_default");
        assertTrue(MixProfileManager.loadProfile("mine"));
        assertEquals("mine", MixProfileManager.getActiveProfileName());
        assertEquals("pack:file/a", PunchyConfig.getAnimationPackSelection("kind:axe"));
    }
}
