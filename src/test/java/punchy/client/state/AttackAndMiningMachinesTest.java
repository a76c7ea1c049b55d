/*
 * Drives a game from MachineTestGame through the client's attack call, the breaking key and a
 * faked crosshair target, then reads the pose handler's clip after each tick. Each test boots a
 * fresh game in its own run directory; rules from MachineTestGame.rule and the blacklist change
 * which clip, if any, an attack starts.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static punchy.client.state.MachineTestGame.hold;
import static punchy.client.state.MachineTestGame.key;
import static punchy.client.state.MachineTestGame.pose;
import static punchy.client.state.MachineTestGame.step;
import static punchy.client.state.MachineTestGame.steps;

import java.nio.file.Path;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1306;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;
import punchy.config.PunchyConfig;
import standin.Game;

/** Attack, mining and mud, fed by the client's attack and block-breaking input. */
class AttackAndMiningMachinesTest {
    /**
     * aimAtBlock writes a block state here before pointing the crosshair at it, so the hit names a
     * block that exists.
     */
    private static final class_2338 BLOCK = new class_2338(0, 1, 2);

    @TempDir
    Path runDir;
    Game game;
    class_310 client;

    @BeforeEach
    void start() throws Exception {
        game = MachineTestGame.start(runDir);
        client = game.client;
    }

    private void aimAtEntity() {
        // Only the crosshair target changes; held keys and items stay as they are, which the
        // mining-gap test relies on.
        client.field_1765 = new class_3966(new class_1297(client.field_1687));
    }

    private void aimAtBlock() {
        client.field_1687.blockStates.put(BLOCK, class_2246.field_10340.method_9564());
        // The hit point (0.5, 1.5, 2.0) lies on the z = 2 face of BLOCK at (0, 1, 2).
        client.field_1765 = new class_3965(new class_243(0.5, 1.5, 2.0), class_2350.field_11043, BLOCK, false);
    }

    @Test
    void attackPlaysTheAttackClipOnceAndStops() throws Exception {
        aimAtEntity();
        client.method_1536();
        step(game);
        assertEquals("attack", pose());
        // Ten more ticks are enough for the one-shot clip to end and the handler to stop.
        steps(game, 10);
        assertNull(pose());
    }

    @Test
    void criticalAttackPlaysTheItemsCriticalClip() throws Exception {
        MachineTestGame.rule(ToolKind.EMPTY_HAND, "{\"type\":\"attack\",\"critical_hit\":\"attack_spear\"}");
        aimAtEntity();
        // Airborne with a nonzero field_6017, the swing counts as critical and uses the rule's
        // critical_hit clip.
        client.field_1724.onGround = false;
        client.field_1724.field_6017 = 1.0;
        client.method_1536();
        step(game);
        assertEquals("attack_spear", pose());

        // The next swing, on the ground, is a plain one.
        client.field_1724.onGround = true;
        client.method_1536();
        step(game);
        assertEquals("attack", pose());
    }

    @Test
    void maceAndTridentAttacksPlayTheirOwnClips() throws Exception {
        aimAtEntity();
        // hold lets the equip clip play out first, so the next pose read is the attack.
        hold(game, class_1268.field_5808, class_1802.field_49814);
        client.method_1536();
        step(game);
        assertEquals("attack_mace", pose());

        hold(game, class_1268.field_5808, class_1802.field_8547);
        client.method_1536();
        step(game);
        assertEquals("attack_trident", pose());
    }

    @Test
    void miningLoopsTheToolClipWhileBreakingAndFinishesWhenStopped() throws Exception {
        hold(game, class_1268.field_5808, MachineTestGame.PICKAXE);
        aimAtBlock();
        key("key.mouse.left", true);
        // Asserting on every one of the 12 ticks shows the clip loops instead of ending after one
        // pass.
        for (int i = 0; i < 12; i++) {
            step(game);
            assertEquals("mining_foward", pose());
        }
        key("key.mouse.left", false);
        // Twelve ticks after release are enough for the loop to finish its pass and stop.
        steps(game, 12);
        assertNull(pose());
    }

    @Test
    void miningGapsWhileTheAttackKeyIsHeldKeepTheLoopGoing() throws Exception {
        hold(game, class_1268.field_5808, MachineTestGame.PICKAXE);
        aimAtBlock();
        key("key.mouse.left", true);
        steps(game, 8);
        // The crosshair leaves the block: breaking stops while the key stays down.
        aimAtEntity();
        // Twelve ticks without breaking, with the key still down, must not end the mining loop.
        steps(game, 12);
        assertEquals("mining_foward", pose());
        key("key.mouse.left", false);
        steps(game, 12);
        assertNull(pose());
    }

    @Test
    void aToolSwingAtABlockPlaysAMiningSwingCutAfterFourTicksInsteadOfTheAttack() throws Exception {
        // stop_immediate makes the mining swing end early instead of running its full length.
        MachineTestGame.rule(ToolKind.PICKAXE, "{\"type\":\"mining\",\"name\":\"mining_foward\",\"stop_immediate\":true}");
        hold(game, class_1268.field_5808, MachineTestGame.PICKAXE);
        aimAtBlock();
        client.method_1536();
        // Still playing after four ticks, gone on the fifth.
        steps(game, 4);
        assertEquals("mining_foward", pose());
        step(game);
        assertNull(pose());
    }

    @Test
    void aComboEntryCyclesItsVariantsAndRestartsAfterAPause() throws Exception {
        MachineTestGame.rule(ToolKind.EMPTY_HAND,
                "{\"type\":\"attack\",\"var_1\":\"attack_mace\",\"var_2\":\"attack_trident\",\"var_3\":\"attack_spear\"}");
        aimAtEntity();
        // The first press plays var_1, the second var_2.
        client.method_1536();
        step(game);
        assertEquals("attack_mace", pose());
        client.method_1536();
        step(game);
        assertEquals("attack_trident", pose());
        // Forty idle ticks reset the combo, so the next press starts again at var_1.
        steps(game, 40);
        client.method_1536();
        step(game);
        assertEquals("attack_mace", pose());
    }

    @Test
    void aBlacklistedItemIsLeftToVanilla() throws Exception {
        PunchyConfig.Data settings = PunchyConfig.snapshot();
        settings.itemBlacklist.add("minecraft:mace");
        // The id goes through the saved settings, the same path a settings change takes.
        PunchyConfig.applyAndSave(settings);
        hold(game, class_1268.field_5808, class_1802.field_49814);
        aimAtEntity();
        client.method_1536();
        step(game);
        assertNull(pose());
    }

    @Test
    void miningMudBuildsMudOnTheMainArmUntilMiningStops() throws Exception {
        aimAtBlock();
        // Overwrites the state aimAtBlock put at BLOCK; the crosshair hit still points there.
        client.field_1687.blockStates.put(BLOCK, class_2246.field_37576.method_9564());
        key("key.mouse.left", true);
        steps(game, 50);
        // After 50 ticks of breaking the main arm reaches stage 3 while the other arm stays at 0.
        assertEquals(3, MudStateMachine.getStageForArm(class_1306.field_6183));
        assertEquals(0, MudStateMachine.getStageForArm(class_1306.field_6182));
        float amount = MudStateMachine.getMudAmount();
        key("key.mouse.left", false);
        steps(game, 5);
        // The amount is read before release and must be unchanged five ticks later.
        assertEquals(amount, MudStateMachine.getMudAmount());
    }
}
