/*
 * Tests how PunchyTuningConfig merges tuning from pack compat files, the bundled or pack-replaced
 * default_tuning.json, and the user's config/punchy/punchy_tuning.json. Each test writes JSON into
 * the run folder, then reload starts the game and calls loadAndApply. ToolTuning, ArmToolTuning,
 * ChestProxyTuning and PaddleProxyTuning are then read back. The cases cover the accepted layouts,
 * the ranking of user file, defaults and packs, and the fallback when the user file is missing or
 * corrupt.
 */
package punchy.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_310;
import punchy.TestGame;
import punchy.client.render.ChestProxyTuning;
import punchy.client.render.PaddleProxyTuning;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

class PunchyTuningConfigTest {
    @TempDir
    Path run;

    void write(String file, String json) throws IOException {
        // The parent folders are created first, so any nested pack or config path can be written
        // directly.
        Path path = run.resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, json);
    }

    /** Starts the game (pack folders must exist by then) and reloads the tuning as a resource reload does. */
    void reload() {
        class_310 client = TestGame.start(run);
        PunchyTuningConfig.loadAndApply(client.method_1478());
    }

    static float rightOffX(ToolKind kind) {
        return ToolTuning.get(kind, false).offX;
    }

    @Test
    void packAndUserTuningAppliedOnReload() throws IOException {
        // Pack "a"'s compat file gives a Boat chest proxy and an AXE entry with "right" directly
        // under the kind, without a transforms wrapper.
        write("resourcepacks/a/assets/punchy/compat/boats.json", """
            {"chestProxy": {"Boat": {"scale": 2, "offY": 0.25}},
             "item": {"AXE": {"right": {"scale": 1, "offX": 0.3}}}}""");
        // The user file nests SWORD under "transforms", so both layouts are read; it also sets the
        // left global arm and a raft_left paddle proxy.
        write("config/punchy/punchy_tuning.json", """
            {"item": {"SWORD": {"transforms": {"right": {"scale": 1.5, "offX": 0.1}}}},
             "globalArm": {"left": {"scale": 1, "offY": -0.2}},
             "paddleProxy": {"raft_left": {"scale": 1, "rotZ": 30}}}""");
        reload();

        assertEquals(1.5f, ToolTuning.get(ToolKind.SWORD, false).scale);
        assertEquals(0.1f, rightOffX(ToolKind.SWORD));
        assertEquals(0.3f, rightOffX(ToolKind.AXE));
        // Only the right hand was given for AXE, so the left hand's offX stays 0.
        assertEquals(0f, ToolTuning.get(ToolKind.AXE, true).offX);
        assertEquals(-0.2f, ArmToolTuning.getGlobal(true).offY);
        // The mixed-case key "Boat" reaches Kind.BOAT.
        assertEquals(2f, ChestProxyTuning.get(ChestProxyTuning.Kind.BOAT).scale);
        assertEquals(0.25f, ChestProxyTuning.get(ChestProxyTuning.Kind.BOAT).offY);
        // The raft_left key fills the left-hand (true) raft entry, with rotZ 30.
        assertEquals(30f, PaddleProxyTuning.get(PaddleProxyTuning.Kind.RAFT, true).rotZ);
        // No raft_right was given, so the right-hand raft entry is null rather than a zeroed
        // transform.
        assertNull(PaddleProxyTuning.get(PaddleProxyTuning.Kind.RAFT, false));
    }

    @Test
    void userBeatsDefaultsAndTheHigherPackBeatsBoth() throws IOException {
        // A pack's default_tuning.json replaces the bundled one; "b" is listed after "a", so ranks higher.
        write("resourcepacks/a/assets/punchy/default_tuning.json", """
            {"globalArm": {"left": {"scale": 1, "offY": -0.1}},
             "item": {"SWORD": {"right": {"scale": 1, "offX": 0.1}},
                      "SHOVEL": {"right": {"scale": 1, "offX": 0.1}},
                      "HOE": {"right": {"scale": 1, "offX": 0.1}}}}""");
        write("resourcepacks/a/assets/punchy/compat/tools.json", """
            {"item": {"HOE": {"right": {"scale": 1, "offX": 0.3}},
                      "AXE": {"right": {"scale": 1, "offX": 0.5}}}}""");
        write("resourcepacks/b/assets/minecraft/punchy/compat/tools.json", """
            {"item": {"HOE": {"right": {"scale": 1, "offX": 0.4}}}}""");
        write("config/punchy/punchy_tuning.json", """
            {"globalArm": {"left": {"scale": 1, "offY": -0.2}},
             "item": {"SWORD": {"right": {"scale": 1, "offX": 0.2}},
                      "AXE": {"right": {"scale": 1, "offX": 0.2}}}}""");
        reload();

        // SWORD: pack a's default gives 0.1 and the user file 0.2, and the user value wins.
        assertEquals(0.2f, rightOffX(ToolKind.SWORD));
        // SHOVEL appears only in the defaults, so their 0.1 stands.
        assertEquals(0.1f, rightOffX(ToolKind.SHOVEL));
        // HOE: default 0.1, pack a's compat 0.3, pack b's compat 0.4. Pack b's file sits under
        // assets/minecraft/punchy, so compat files are read under that namespace too, and b ranks
        // highest.
        assertEquals(0.4f, rightOffX(ToolKind.HOE));
        // Pack compat is laid over the user's tuning at every reload.
        assertEquals(0.5f, rightOffX(ToolKind.AXE));
        // The live global arm keeps the user's -0.2, while the default base still reports the pack
        // default's -0.1.
        assertEquals(-0.2f, ArmToolTuning.getGlobal(true).offY);
        assertEquals(-0.1f, PunchyTuningConfig.getDefaultGlobalArmBase(true).offY);
    }

    @Test
    void missingUserFileIsWrittenFromDefaultsAndCorruptOneLeavesThem() throws IOException {
        write("resourcepacks/a/assets/punchy/default_tuning.json", """
            {"item": {"SWORD": {"right": {"scale": 1, "offX": 0.1}}}}""");
        reload();
        Path user = run.resolve("config/punchy/punchy_tuning.json");
        // The first reload finds no user file and writes one from the defaults, SWORD included.
        assertTrue(Files.readString(user).contains("SWORD"));

        Files.writeString(user, "{\"item\": {\"SWORD\": {\"right\": {\"scale\": 1, \"offX\": 0.2}}}}");
        // Reloading reads the edited user file, so SWORD becomes 0.2.
        PunchyTuningConfig.loadAndApply(class_310.method_1551().method_1478());
        assertEquals(0.2f, rightOffX(ToolKind.SWORD));
        Files.writeString(user, "{\"item\": {\"SWORD\": ");
        // The cut-off user file is not applied, so SWORD falls back to the default's 0.1.
        PunchyTuningConfig.loadAndApply(class_310.method_1551().method_1478());
        assertEquals(0.1f, rightOffX(ToolKind.SWORD));
    }
}
