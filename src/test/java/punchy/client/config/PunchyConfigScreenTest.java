package punchy.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.ScreenInput.click;
import static punchy.ScreenInput.drag;
import static punchy.ScreenInput.labels;
import static punchy.ScreenInput.press;
import static punchy.ScreenInput.type;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_310;
import net.minecraft.class_437;
import punchy.TestGame;
import punchy.client.tuning.TuningEditorKeybinds;
import punchy.config.PunchyConfig;

class PunchyConfigScreenTest {
    static final Gson GSON = new Gson();

    @TempDir
    Path run;

    class_310 openSettings() {
        class_310 client = TestGame.start(run);
        PunchyConfig.load();
        TuningEditorKeybinds.register();
        press(client, "key.keyboard.f8");
        assertInstanceOf(PunchyConfigScreen.class, client.field_1755);
        return client;
    }

    /** The settings as the next start reads them from the settings file. */
    PunchyConfig.Data loaded() {
        TestGame.start(run);
        PunchyConfig.load();
        return PunchyConfig.snapshot();
    }

    @Test
    void f8OpensTheSettingsWhoseEditsDoneSaves() {
        class_310 client = openSettings();
        class_437 screen = client.field_1755;
        click(screen, "Animation");
        click(screen, "Particles: On");
        drag(screen, "Animation Speed", 0.2);
        assertTrue(labels(screen).containsAll(List.of("Particles: Off", "Animation Speed: 1.8")), labels(screen)::toString);
        click(screen, "Blacklist");
        type(screen, "Item or namespace", "minecraft:*_sword");
        click(screen, "Add");
        assertTrue(labels(screen).contains("minecraft:*_sword"));
        click(screen, "Done");
        assertNull(client.field_1755);

        PunchyConfig.Data data = loaded();
        assertFalse(data.enableParticles);
        assertEquals(1.8f, data.animationSpeed);
        assertEquals(List.of("minecraft:*_sword"), data.itemBlacklist);
    }

    @Test
    void resetAllRestoresEveryDefault() {
        TestGame.start(run);
        // Every switch turned from its default, the speed and the blacklist changed too.
        JsonObject changed = GSON.toJsonTree(new PunchyConfig.Data()).getAsJsonObject();
        changed.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isBoolean())
                .forEach(e -> e.setValue(new JsonPrimitive(!e.getValue().getAsBoolean())));
        changed.addProperty("animationSpeed", 2f);
        changed.add("itemBlacklist", GSON.toJsonTree(List.of("minecraft")));
        PunchyConfig.applyAndSave(GSON.fromJson(changed, PunchyConfig.Data.class));

        class_310 client = openSettings();
        click(client.field_1755, "Reset All");
        click(client.field_1755, "Done");
        assertEquals(GSON.toJsonTree(new PunchyConfig.Data()), GSON.toJsonTree(loaded()));
    }

    @Test
    void f8AgainLeavesWithoutSaving() {
        class_310 client = openSettings();
        click(client.field_1755, "Animation");
        click(client.field_1755, "Particles: On");
        press(client, "key.keyboard.f8");
        assertNull(client.field_1755);
        assertTrue(PunchyConfig.enableParticles());
        assertFalse(Files.exists(run.resolve("config/punchy.json")));
    }

    @Test
    void blacklistFieldTakesOnlyNamespacesAndItemPatterns() {
        class_310 client = openSettings();
        class_437 screen = client.field_1755;
        click(screen, "Blacklist");
        for (String rejected : List.of("a:b:c", "minecraft:diamond sword", "my mod")) {
            type(screen, "Item or namespace", rejected);
            click(screen, "Add");
        }
        type(screen, "Item or namespace", " MyMod: ");
        click(screen, "Add");
        click(screen, "Done");
        assertEquals(List.of("mymod"), loaded().itemBlacklist);
    }
}
