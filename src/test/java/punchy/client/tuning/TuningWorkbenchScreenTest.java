package punchy.client.tuning;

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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1268;
import net.minecraft.class_156;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_410;
import net.minecraft.class_437;
import punchy.TestGame;
import punchy.client.render.ToolKindResolver;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyTuningConfig;

class TuningWorkbenchScreenTest {
    @TempDir
    Path run;

    /** A fresh game with a bow in the main hand, and F9 pressed. */
    class_310 openWorkbench() {
        class_310 client = TestGame.start(run);
        PunchyTuningConfig.loadAndApply(client.method_1478());
        client.field_1724.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8102));
        TuningEditorKeybinds.register();
        press(client, "key.keyboard.f9");
        assertInstanceOf(TuningWorkbenchScreen.class, client.field_1755);
        return client;
    }

    /** The bow's right-hand offset as the renderer reads it. */
    static float bowOffX() {
        return ToolTuning.resolveProfile(new class_1799(class_1802.field_8102), ToolKind.AXE, false).offX;
    }

    @Test
    void f9OpensTheWorkbenchWhoseSliderTunesTheHeldItem() {
        class_310 client = openWorkbench();
        class_437 screen = client.field_1755;
        drag(screen, "offX", 0.75);
        assertTrue(labels(screen).contains("offX: 1.000"));
        assertEquals(1f, bowOffX(), 1e-4f);
        assertEquals(0f, ToolTuning.get(ToolKind.AXE, false).offX);
    }

    @Test
    void anotherItemPickedIsEditedAsItsOwnKindAfterAFrameDrawnBeforeTheTick() {
        class_310 client = openWorkbench();
        class_437 screen = client.field_1755;
        drag(screen, "offX", 0.75);
        class_1799 mace = new class_1799(class_1802.field_49814);
        client.field_1724.method_6122(class_1268.field_5808, mace);
        screen.method_25394(new class_332(), 0, 0, 0f);
        screen.method_25393();
        assertTrue(labels(screen).contains("offX: 0.000"), labels(screen)::toString);
        assertEquals(ToolKind.MACE, ToolKindResolver.resolveItemKind(mace, ToolKind.INGREDIENT));
    }

    @Test
    void profileSavedAsListedLoadedAndDeleted() {
        class_310 client = openWorkbench();
        class_437 screen = client.field_1755;
        drag(screen, "offX", 0.75);
        type(screen, "Profile name", "test1");
        click(screen, "Save");
        Path profile = run.resolve("config/punchy/profiles/test1.json");
        assertTrue(Files.isRegularFile(profile));
        assertTrue(labels(screen).contains("> test1"), labels(screen)::toString);

        drag(screen, "offX", 0.25);
        assertEquals(-1f, bowOffX(), 1e-4f);
        click(screen, "> test1");
        click(screen, "Load");
        assertEquals(1f, bowOffX(), 1e-4f);
        assertTrue(labels(screen).contains("offX: 1.000"));

        click(screen, "Delete");
        assertFalse(Files.exists(profile));
        assertFalse(labels(screen).contains("> test1"));
    }

    @Test
    void exportWritesTheHelperFile() throws IOException {
        class_310 client = openWorkbench();
        drag(client.field_1755, "offX", 0.75);
        click(client.field_1755, "Export Tuning Helper");
        Path helper = run.resolve("config/punchy/dev_tuning_helper/tuning_helper_dev.json");
        assertTrue(Files.readString(helper).contains("minecraft:bow"));
        assertEquals(helper.getParent(), class_156.opened.get(class_156.opened.size() - 1));
    }

    @Test
    void f9ClosesTheWorkbenchAskingFirstToDropUnsavedEdits() {
        class_310 client = openWorkbench();
        press(client, "key.keyboard.f9");
        assertNull(client.field_1755);

        press(client, "key.keyboard.f9");
        drag(client.field_1755, "offX", 0.75);
        press(client, "key.keyboard.f9");
        assertInstanceOf(class_410.class, client.field_1755);
        click(client.field_1755, "Discard and Exit");
        assertNull(client.field_1755);
        assertEquals(0f, bowOffX(), 1e-4f);
    }
}
