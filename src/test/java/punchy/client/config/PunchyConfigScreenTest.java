/*
 * Drives a booted game through scripted steps to check the settings screen that F8 opens. Edits
 * confirmed with Done must reach config/punchy.json and come back on the next start, while
 * pressing F8 again must close the screen without writing anything. openSettings boots a game in
 * the test's temporary run folder and asserts the screen appeared. loaded starts again from that
 * same folder and loads the config, so each test checks what a later start would read.
 */
package punchy.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static punchy.TestGame.steps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.config.PunchyConfig;
import standin.Game;

class PunchyConfigScreenTest {
    /**
     * Turns config data into JSON trees, so objects can be edited and compared field by field
     * without naming each field.
     */
    static final Gson GSON = new Gson();

    @TempDir
    Path run;

    /** The launcher's game, started, with F8 pressed. */
    Game openSettings() throws Exception {
        Game game = new Game(run, List.of());
        game.boot();
        // The step output is searched for the screen's class name, so later clicks never run
        // against some other screen.
        assertTrue(steps(game, "key:F8", "tick").contains("screen PunchyConfigScreen"));
        return game;
    }

    /** The settings as the next start reads them from the settings file. */
    PunchyConfig.Data loaded() {
        TestGame.start(run);
        PunchyConfig.load();
        // The snapshot is taken after load, so it holds the values just read rather than whatever
        // the earlier game left in memory.
        return PunchyConfig.snapshot();
    }

    @Test
    void f8OpensTheSettingsWhoseEditsDoneSaves() throws Exception {
        Game game = openSettings();
        steps(game, "click:Animation", "click:Particles: On");
        // The slider is clicked at 0.2 of its width, and the next assertion pins that position to
        // a speed of 1.8.
        String speed = steps(game, TestGame.clickAt(game, "Animation Speed", 0.2));
        assertTrue(speed.contains("[Particles: Off]") && speed.contains("[Animation Speed: 1.8]"), speed);
        String added = steps(game, "click:Blacklist", "click:Item or namespace", "type:minecraft:*_sword", "click:Add");
        assertTrue(added.contains("[minecraft:*_sword]"), added);
        // No "screen " line after Done means the settings screen has closed.
        assertFalse(steps(game, "click:Done").contains("screen "));

        PunchyConfig.Data data = loaded();
        assertFalse(data.enableParticles);
        assertEquals(1.8f, data.animationSpeed);
        assertEquals(List.of("minecraft:*_sword"), data.itemBlacklist);
    }

    @Test
    void resetAllRestoresEveryDefault() throws Exception {
        // Every switch turned from its default, the speed and the blacklist changed too.
        JsonObject changed = GSON.toJsonTree(new PunchyConfig.Data()).getAsJsonObject();
        // Only boolean primitives pass the filter, so the speed and the blacklist keep their
        // defaults until they are set explicitly below.
        changed.entrySet().stream().filter(e -> e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isBoolean())
                .forEach(e -> e.setValue(new JsonPrimitive(!e.getValue().getAsBoolean())));
        changed.addProperty("animationSpeed", 2f);
        changed.add("itemBlacklist", GSON.toJsonTree(List.of("minecraft")));
        Files.createDirectories(run.resolve("config"));
        // The file is written before openSettings boots, so the game starts from the changed
        // values.
        Files.writeString(run.resolve("config/punchy.json"), GSON.toJson(changed));

        steps(openSettings(), "click:Reset All", "click:Done");
        // Comparing whole JSON trees catches any serialized field that Reset All leaves changed,
        // without listing the fields here.
        assertEquals(GSON.toJsonTree(new PunchyConfig.Data()), GSON.toJsonTree(loaded()));
    }

    @Test
    void f8AgainLeavesWithoutSaving() throws Exception {
        Game game = openSettings();
        assertFalse(steps(game, "click:Animation", "click:Particles: On", "key:F8").contains("screen "));
        // Particles are still on in memory and no settings file exists, so the click was discarded
        // rather than saved.
        assertTrue(PunchyConfig.enableParticles());
        assertFalse(Files.exists(run.resolve("config/punchy.json")));
    }

    @Test
    void blacklistFieldTakesOnlyNamespacesAndItemPatterns() throws Exception {
        Game game = openSettings();
        steps(game, "click:Blacklist");
        String refused = "";
        for (String entry : List.of("a:b:c", "minecraft:diamond sword", "my mod", " MyMod: ")) {
            // A refused entry stays in the field: erased with backspace before the next one is typed.
            steps(game, "click:Item or namespace");
            // On the first pass refused is empty, so nCopies gives no backspaces.
            steps(game, Collections.nCopies(refused.length(), "key:backspace").toArray(String[]::new));
            steps(game, "type:" + entry, "click:Add");
            refused = entry;
        }
        steps(game, "click:Done");
        // Only " MyMod: " is kept, and it is stored as "mymod": trimmed, lower-cased and without
        // its trailing colon.
        assertEquals(List.of("mymod"), loaded().itemBlacklist);
    }
}
