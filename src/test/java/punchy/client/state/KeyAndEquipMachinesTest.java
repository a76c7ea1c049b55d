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

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

/** The hand equip on a hotbar change, and the clips started from keys: triggerable entries and inspect. */
class KeyAndEquipMachinesTest {
    private static final int KEY_G = 71;

    @TempDir
    Path runDir;
    class_310 client;

    @BeforeEach
    void start() {
        client = MachineTestGame.start(runDir);
        class_3675.heldKeys.clear();
    }

    @Test
    void changingTheHotbarSlotLowersTheOldItemThenRaisesTheNewOne() {
        HandEquipStateMachine machine = new HandEquipStateMachine();
        client.field_1724.inventory.hotbar[1] = new class_1799(MachineTestGame.PICKAXE);
        step(client, machine::tick);
        assertNull(pose());
        client.field_1724.inventory.selected = 1;
        step(client, machine::tick);
        assertEquals("hand_out", pose());
        steps(client, 6, machine::tick);
        assertEquals("hand_in", pose());
        steps(client, 10, machine::tick);
        assertNull(pose());
        assertEquals(false, HandEquipStateMachine.isEquipInProgress());
    }

    @Test
    void changingToAnotherSlotHoldingTheSameItemStillPlaysTheEquip() {
        HandEquipStateMachine machine = new HandEquipStateMachine();
        client.field_1724.inventory.hotbar[0] = new class_1799(MachineTestGame.PICKAXE);
        client.field_1724.inventory.hotbar[1] = new class_1799(MachineTestGame.PICKAXE);
        step(client, machine::tick);
        client.field_1724.inventory.selected = 1;
        step(client, machine::tick);
        assertEquals("hand_out", pose());
    }

    @Test
    void aTriggerableEntryPlaysItsClipOnEachPressOfItsKey() {
        TriggerableStateMachine machine = new TriggerableStateMachine();
        MachineTestGame.rule(ToolKind.EMPTY_HAND, "{\"type\":\"triggerable\",\"key\":\"g\",\"name\":\"punch\"}");
        step(client, machine::tick);
        class_3675.heldKeys.add(KEY_G);
        step(client, machine::tick);
        assertEquals("punch", pose());
        // Held down, the key does not fire again once the clip has ended.
        steps(client, 10, machine::tick);
        assertNull(pose());
        class_3675.heldKeys.clear();
        step(client, machine::tick);
        class_3675.heldKeys.add(KEY_G);
        step(client, machine::tick);
        assertEquals("punch", pose());
    }

    @Test
    void theInspectKeyPlaysTheInspectClipOnce() {
        InspectStateMachine machine = new InspectStateMachine();
        class_304.method_1420(class_3675.method_15981("key.keyboard.i"));
        step(client, machine::tick);
        assertEquals("inspect", pose());
        steps(client, 30, machine::tick);
        assertNull(pose());
    }
}
