package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static punchy.client.state.MachineTestGame.hold;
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

/** Attack, mining and mud, fed by the client's attack and block-breaking input. */
class AttackAndMiningMachinesTest {
    private static final class_2338 BLOCK = new class_2338(0, 1, 2);

    @TempDir
    Path runDir;
    class_310 client;
    final AttackStateMachine attack = new AttackStateMachine();
    final MiningStateMachine mining = new MiningStateMachine();
    final MudStateMachine mud = new MudStateMachine();

    @BeforeEach
    void start() {
        client = MachineTestGame.start(runDir);
        client.field_1724.onGround = true;
    }

    private void aimAtEntity() {
        client.field_1765 = new class_3966(new class_1297(client.field_1687));
    }

    private void aimAtBlock() {
        client.field_1687.blockStates.put(BLOCK, class_2246.field_10340.method_9564());
        client.field_1765 = new class_3965(new class_243(0.5, 1.5, 2.0), class_2350.field_11043, BLOCK, false);
    }

    @Test
    void attackPlaysTheAttackClipOnceAndStops() {
        aimAtEntity();
        client.method_1536();
        step(client, attack::tick);
        assertEquals("attack", pose());
        steps(client, 10, attack::tick);
        assertNull(pose());
    }

    @Test
    void criticalAttackPlaysTheItemsCriticalClip() {
        MachineTestGame.rule(ToolKind.EMPTY_HAND, "{\"type\":\"attack\",\"critical_hit\":\"attack_spear\"}");
        aimAtEntity();
        client.field_1724.onGround = false;
        client.field_1724.field_6017 = 1.0;
        client.method_1536();
        step(client, attack::tick);
        assertEquals("attack_spear", pose());

        // The next swing, on the ground, is a plain one.
        client.field_1724.onGround = true;
        client.method_1536();
        step(client, attack::tick);
        assertEquals("attack", pose());
    }

    @Test
    void maceAndTridentAttacksPlayTheirOwnClips() {
        aimAtEntity();
        hold(client, class_1268.field_5808, class_1802.field_49814);
        client.method_1536();
        step(client, attack::tick);
        assertEquals("attack_mace", pose());

        hold(client, class_1268.field_5808, class_1802.field_8547);
        client.method_1536();
        step(client, attack::tick);
        assertEquals("attack_trident", pose());
    }

    @Test
    void miningLoopsTheToolClipWhileBreakingAndFinishesWhenStopped() {
        hold(client, class_1268.field_5808, MachineTestGame.PICKAXE);
        aimAtBlock();
        for (int i = 0; i < 12; i++) {
            client.method_1590(true);
            step(client, mining::tick);
            assertEquals("mining_foward", pose());
        }
        client.method_1590(false);
        steps(client, 12, mining::tick);
        assertNull(pose());
    }

    @Test
    void miningGapsWhileTheAttackKeyIsHeldKeepTheLoopGoing() {
        hold(client, class_1268.field_5808, MachineTestGame.PICKAXE);
        aimAtBlock();
        MachineTestGame.key("key.mouse.left", true);
        for (int i = 0; i < 8; i++) {
            client.method_1590(true);
            step(client, mining::tick);
        }
        client.method_1590(false);
        steps(client, 12, mining::tick);
        assertEquals("mining_foward", pose());
        MachineTestGame.key("key.mouse.left", false);
        steps(client, 12, mining::tick);
        assertNull(pose());
    }

    @Test
    void aToolSwingAtABlockPlaysAShortMiningSwingInsteadOfTheAttack() {
        hold(client, class_1268.field_5808, MachineTestGame.PICKAXE);
        aimAtBlock();
        client.method_1536();
        step(client, attack::tick);
        assertEquals("mining_foward", pose());
        steps(client, 8, attack::tick);
        assertNull(pose());
    }

    @Test
    void aComboEntryCyclesItsVariantsAndRestartsAfterAPause() {
        MachineTestGame.rule(ToolKind.EMPTY_HAND,
                "{\"type\":\"attack\",\"var_1\":\"attack_mace\",\"var_2\":\"attack_trident\",\"var_3\":\"attack_spear\"}");
        aimAtEntity();
        client.method_1536();
        step(client, attack::tick);
        assertEquals("attack_mace", pose());
        client.method_1536();
        step(client, attack::tick);
        assertEquals("attack_trident", pose());
        steps(client, 40, attack::tick);
        client.method_1536();
        step(client, attack::tick);
        assertEquals("attack_mace", pose());
    }

    @Test
    void aBlacklistedItemIsLeftToVanilla() {
        PunchyConfig.Data settings = PunchyConfig.snapshot();
        settings.itemBlacklist.add("minecraft:mace");
        PunchyConfig.applyAndSave(settings);
        hold(client, class_1268.field_5808, class_1802.field_49814);
        aimAtEntity();
        client.method_1536();
        step(client, attack::tick);
        assertNull(pose());
    }

    @Test
    void miningMudBuildsMudOnTheMainArmUntilMiningStops() {
        aimAtBlock();
        client.field_1687.blockStates.put(BLOCK, class_2246.field_37576.method_9564());
        for (int i = 0; i < 50; i++) {
            client.method_1590(true);
            step(client, mud::tick);
        }
        assertEquals(3, MudStateMachine.getStageForArm(class_1306.field_6183));
        assertEquals(0, MudStateMachine.getStageForArm(class_1306.field_6182));
        float amount = MudStateMachine.getMudAmount();
        client.method_1590(false);
        steps(client, 5, mud::tick);
        assertEquals(amount, MudStateMachine.getMudAmount());
    }
}
