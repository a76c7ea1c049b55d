/*
 * Ticks a fresh game while flipping the player's body flags (climbing, velocity, field_6017,
 * sleeping, on fire) and reads the swim and pose handlers. Climbing and falling play on the swim
 * handler; waking and fire play once on the pose handler.
 */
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

import standin.Game;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

/** Clips that follow the player's body: climbing and falling (SWIM_HANDLER), waking up and burning. */
class BodyStateMachinesTest {
    @TempDir
    Path runDir;
    Game game;
    class_310 client;
    class_746 player;

    @BeforeEach
    void start() throws Exception {
        game = MachineTestGame.start(runDir);
        client = game.client;
        player = client.field_1724;
        // Starts on the ground so no falling clip is running when a test begins.
        player.onGround = true;
    }

    @Test
    void climbingUpLoopsTheClimbClipUntilOffTheLadder() throws Exception {
        player.climbing = true;
        // Upward speed while climbing counts as climbing up.
        player.velocity = new class_243(0, 0.1, 0);
        steps(game, 20);
        assertEquals("climb", swim());
        player.climbing = false;
        // One tick after leaving the ladder the clip is no longer playing.
        step(game);
        assertNull(swim());
    }

    @Test
    void fallingLoopsTheFallClipPastThreeBlocksUntilLanding() throws Exception {
        player.onGround = false;
        player.velocity = new class_243(0, -0.5, 0);
        // At 2.0 the default height is not passed, so no clip starts.
        player.field_6017 = 2.0;
        step(game);
        assertNull(swim());
        // 4.0 passes the threshold and the falling loop starts.
        player.field_6017 = 4.0;
        steps(game, 20);
        assertEquals("falling", swim());
        player.onGround = true;
        step(game);
        assertNull(swim());
    }

    @Test
    void aHeldItemsFallingEntryNamesItsOwnClipAndHeight() throws Exception {
        // min_blocks 1.0 lowers the height for this kind, so 2.0 is enough, and name swaps in
        // crawl for falling.
        MachineTestGame.rule(ToolKind.PICKAXE, "{\"type\":\"falling\",\"min_blocks\":1.0,\"name\":\"crawl\"}");
        MachineTestGame.hold(game, class_1268.field_5808, MachineTestGame.PICKAXE);
        player.onGround = false;
        player.velocity = new class_243(0, -0.5, 0);
        player.field_6017 = 2.0;
        step(game);
        assertEquals("crawl", swim());
    }

    @Test
    void wakingUpPlaysTheWakeUpClipOnce() throws Exception {
        player.sleeping = true;
        // Staying asleep plays nothing; the clip starts on the change from sleeping to awake.
        steps(game, 5);
        assertNull(pose());
        player.sleeping = false;
        step(game);
        assertEquals("wake_up", pose());
        // Twenty-five ticks let the one-shot wake clip end.
        steps(game, 25);
        assertNull(pose());
    }

    @Test
    void catchingFirePlaysSetFireAndPuttingItOutPlaysPutOutFire() throws Exception {
        // Catching fire and putting it out are separate edges, each starting its own one-shot
        // clip.
        player.onFire = true;
        step(game);
        assertEquals("set_fire", pose());
        steps(game, 15);
        assertNull(pose());
        player.onFire = false;
        step(game);
        assertEquals("put_out_fire", pose());
        steps(game, 20);
        assertNull(pose());
    }
}
