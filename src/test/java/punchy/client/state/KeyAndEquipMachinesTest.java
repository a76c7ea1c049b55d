/*
 * Ticks a fresh game to check the equip clips on a hotbar change and the clips started by keys: a
 * triggerable rule's key and the inspect key. Held keys live in a static set that is cleared
 * before each test, and a triggerable key fires on a new press, not while held.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static punchy.client.state.MachineTestGame.pose;
import static punchy.client.state.MachineTestGame.step;
import static punchy.client.state.MachineTestGame.steps;

import java.nio.file.Path;

import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

/** The hand equip on a hotbar change, and the clips started from keys: triggerable entries and inspect. */
class KeyAndEquipMachinesTest {
    /**
     * 71 is the GLFW key code for G, matching the rule's "g".
     */
    private static final int KEY_G = 71;

    @TempDir
    Path runDir;
    Game game;
    class_310 client;

    @BeforeEach
    void start() throws Exception {
        game = MachineTestGame.start(runDir);
        client = game.client;
        // The set is static, so a key left down by another test would look held here.
        class_3675.heldKeys.clear();
    }

    @Test
    void changingTheHotbarSlotLowersTheOldItemThenRaisesTheNewOne() throws Exception {
        client.field_1724.inventory.hotbar[1] = new class_1799(MachineTestGame.PICKAXE);
        step(game);
        // Filling an unselected slot plays nothing.
        assertNull(pose());
        client.field_1724.inventory.selected = 1;
        step(game);
        assertEquals("hand_out", pose());
        // Six ticks after hand_out the new item is being raised; ten more end the equip.
        steps(game, 6);
        assertEquals("hand_in", pose());
        steps(game, 10);
        assertNull(pose());
        assertEquals(false, HandEquipStateMachine.isEquipInProgress());
    }

    @Test
    void changingToAnotherSlotHoldingTheSameItemStillPlaysTheEquip() throws Exception {
        client.field_1724.inventory.hotbar[0] = new class_1799(MachineTestGame.PICKAXE);
        client.field_1724.inventory.hotbar[1] = new class_1799(MachineTestGame.PICKAXE);
        step(game);
        client.field_1724.inventory.selected = 1;
        step(game);
        assertEquals("hand_out", pose());
    }

    @Test
    void aTriggerableEntryPlaysItsClipOnEachPressOfItsKey() throws Exception {
        MachineTestGame.rule(ToolKind.EMPTY_HAND, "{\"type\":\"triggerable\",\"key\":\"g\",\"name\":\"punch\"}");
        // One tick with the key up first, so the press that follows is seen as new.
        step(game);
        class_3675.heldKeys.add(KEY_G);
        step(game);
        assertEquals("punch", pose());
        // Held down, the key does not fire again once the clip has ended.
        steps(game, 10);
        assertNull(pose());
        // One tick released, then a new press fires the clip again.
        class_3675.heldKeys.clear();
        step(game);
        class_3675.heldKeys.add(KEY_G);
        step(game);
        assertEquals("punch", pose());
    }

    @Test
    void theInspectKeyPlaysTheInspectClipOnce() throws Exception {
        // A single click of the inspect key, with no release needed.
        class_304.method_1420(class_3675.method_15981("key.keyboard.i"));
        step(game);
        assertEquals("inspect", pose());
        steps(game, 30);
        assertNull(pose());
    }
}
