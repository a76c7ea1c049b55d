/*
 * Checks the order in which ToolKindResolver picks a held item's kind: a per-item tuning entry,
 * then the last word of the item id, then a block check, then the fallback the caller passes. The
 * first test writes a tuning file into the temporary run directory before starting the game, and
 * later empties it to show the override goes.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import punchy.TestGame;
import punchy.client.renderer.layer.PlayerArmModelLayer;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig;

class ToolKindResolverTest {
    /**
     * Registered under a nested path, so the PICKAXE result shows the last word is taken past the
     * slash.
     */
    static final class_1792 RUBY_PICKAXE = item("othermod:tools/ruby_pickaxe");
    static final class_1792 RUBY_AXE = item("othermod:ruby_axe");

    @TempDir
    Path run;

    /**
     * Runs from the static fields during class initialization, so both items exist before any test
     * runs.
     */
    static class_1792 item(String id) {
        class_2960 key = class_2960.method_12829(id);
        return class_2378.method_10230(class_7923.field_41178, key, new class_1792(key));
    }

    /**
     * With INGREDIENT as the fallback, an INGREDIENT result means no earlier rule matched.
     */
    static ToolKind kind(class_1792 item) {
        return ToolKindResolver.resolveItemKind(new class_1799(item), ToolKind.INGREDIENT);
    }

    @Test
    void tuningEntryThenLastWordThenBlockThenFallback() throws IOException {
        Path user = run.resolve("config/punchy/punchy_tuning.json");
        Files.createDirectories(user.getParent());
        Files.writeString(user, """
            {"itemSpecific": {"minecraft:blaze_rod": {"kind": "SWORD"}, "othermod:ruby_axe": {"kind": "HOE"}}}""");
        // The file has to exist before the game starts and the tuning loads, or loadAndApply finds
        // no entries.
        class_310 client = TestGame.start(run);
        PunchyTuningConfig.loadAndApply(client.method_1478());

        assertEquals(ToolKind.EMPTY_HAND, ToolKindResolver.resolveItemKind(class_1799.field_8037, ToolKind.INGREDIENT));
        assertEquals(ToolKind.SWORD, kind(class_1802.field_8894));
        // RUBY_AXE's id ends in axe, but its tuning entry says HOE, and the entry wins.
        assertEquals(ToolKind.HOE, kind(RUBY_AXE));
        assertEquals(ToolKind.PICKAXE, kind(RUBY_PICKAXE));
        assertEquals(ToolKind.TRIDENT, kind(class_1802.field_8547));
        assertEquals(ToolKind.MACE, kind(class_1802.field_49814));
        assertEquals(ToolKind.BLOCK, kind(class_1802.field_8354));      // magma_block
        assertEquals(ToolKind.INGREDIENT, kind(class_1802.field_8187)); // lava_bucket
        assertEquals(ToolKind.INGREDIENT, kind(class_1802.field_8378)); // fishing_rod

        // An empty object drops every itemSpecific entry on reload, so RUBY_AXE falls back to the
        // AXE its last word gives.
        Files.writeString(user, "{}");
        PunchyTuningConfig.loadAndApply(client.method_1478());
        assertEquals(ToolKind.AXE, kind(RUBY_AXE));
    }

    @Test
    void armKindIsTheItemKindOfTheSameNameElseTheFallback() {
        // Tuning is static, so entries another test applied are cleared first.
        ToolTuning.resetDefaults();
        PlayerArmModelLayer.ToolKind axe = PlayerArmModelLayer.ToolKind.AXE;
        // The empty stack gives EMPTY_HAND even though AXE is the fallback passed.
        assertEquals(PlayerArmModelLayer.ToolKind.EMPTY_HAND, ToolKindResolver.resolveArmKind(class_1799.field_8037, axe));
        assertEquals(axe, ToolKindResolver.resolveArmKind(new class_1799(RUBY_AXE), PlayerArmModelLayer.ToolKind.EMPTY_HAND));
        assertEquals(PlayerArmModelLayer.ToolKind.EMPTY_HAND,
                ToolKindResolver.resolveArmKind(new class_1799(RUBY_PICKAXE), PlayerArmModelLayer.ToolKind.EMPTY_HAND));
    }
}
