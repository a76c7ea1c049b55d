package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static punchy.client.state.MachineTestGame.pose;
import static punchy.client.state.MachineTestGame.step;
import static punchy.client.state.MachineTestGame.steps;
import static punchy.client.state.MachineTestGame.swim;

import java.nio.file.Path;

import net.minecraft.class_1268;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

/** Clips that follow the player's body: climbing and falling (SWIM_HANDLER), waking up and burning. */
class BodyStateMachinesTest {
    @TempDir
    Path runDir;
    class_310 client;
    class_746 player;

    @BeforeEach
    void start() {
        client = MachineTestGame.start(runDir);
        player = client.field_1724;
        player.onGround = true;
    }

    @Test
    void climbingUpLoopsTheClimbClipUntilOffTheLadder() {
        ClimbStateMachine machine = new ClimbStateMachine();
        player.climbing = true;
        player.velocity = new class_243(0, 0.1, 0);
        steps(client, 20, machine::tick);
        assertEquals("climb", swim());
        player.climbing = false;
        step(client, machine::tick);
        assertNull(swim());
    }

    @Test
    void fallingLoopsTheFallClipPastThreeBlocksUntilLanding() {
        FallingStateMachine machine = new FallingStateMachine();
        player.onGround = false;
        player.velocity = new class_243(0, -0.5, 0);
        player.field_6017 = 2.0;
        step(client, machine::tick);
        assertNull(swim());
        player.field_6017 = 4.0;
        steps(client, 20, machine::tick);
        assertEquals("falling", swim());
        player.onGround = true;
        step(client, machine::tick);
        assertNull(swim());
    }

    @Test
    void aHeldItemsFallingEntryNamesItsOwnClipAndHeight() {
        FallingStateMachine machine = new FallingStateMachine();
        MachineTestGame.rule(ToolKind.PICKAXE, "{\"type\":\"falling\",\"min_blocks\":1.0,\"name\":\"crawl\"}");
        MachineTestGame.hold(client, class_1268.field_5808, MachineTestGame.PICKAXE);
        player.onGround = false;
        player.velocity = new class_243(0, -0.5, 0);
        player.field_6017 = 2.0;
        step(client, machine::tick);
        assertEquals("crawl", swim());
    }

    @Test
    void wakingUpPlaysTheWakeUpClipOnce() {
        WakeUpStateMachine machine = new WakeUpStateMachine();
        player.sleeping = true;
        steps(client, 5, machine::tick);
        assertNull(pose());
        player.sleeping = false;
        step(client, machine::tick);
        assertEquals("wake_up", pose());
        steps(client, 25, machine::tick);
        assertNull(pose());
    }

    @Test
    void catchingFirePlaysSetFireAndPuttingItOutPlaysPutOutFire() {
        FireStateMachine machine = new FireStateMachine();
        player.onFire = true;
        step(client, machine::tick);
        assertEquals("set_fire", pose());
        steps(client, 15, machine::tick);
        assertNull(pose());
        player.onFire = false;
        step(client, machine::tick);
        assertEquals("put_out_fire", pose());
        steps(client, 20, machine::tick);
        assertNull(pose());
    }
}
