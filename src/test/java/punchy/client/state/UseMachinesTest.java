/*
 * Drives item use through the use call and the use key on a fresh game, then reads the pose
 * handler's clip tick by tick. use() holds the key so use goes on, release() lets it go and stops
 * the player using; charge() sets the remaining use time so a tick reads as a longer charge. Rules
 * from MachineTestGame.rule can name the clip and hold back a screen opened by the interaction.
 */
package punchy.client.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static punchy.client.state.MachineTestGame.hold;
import static punchy.client.state.MachineTestGame.key;
import static punchy.client.state.MachineTestGame.pose;
import static punchy.client.state.MachineTestGame.step;
import static punchy.client.state.MachineTestGame.steps;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1887;
import net.minecraft.class_1893;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2561;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_746;
import net.minecraft.class_7924;
import net.minecraft.class_9278;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import standin.Game;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer.ToolKind;

/** Item uses: the use and interact poses, eating and drinking, bow, crossbow, spear, shield and trident. */
class UseMachinesTest {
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
    }

    /** Right-click with the item in the main hand, and keep the use key held. */
    private void use(class_1792 item) throws Exception {
        // The equip settles first, so the use clip is not hidden by it.
        hold(game, class_1268.field_5808, item);
        key("key.mouse.right", true);
        client.method_1583();
    }

    /** Let go of the use key: the game stops using the item. */
    private void release() {
        key("key.mouse.right", false);
        // Both are needed: the key up so use does not restart, and method_6021 so the current use
        // ends.
        player.method_6021();
    }

    /** Aims at a stone block, which does nothing when used. */
    private void aimAtStone() {
        class_2338 stone = new class_2338(0, 0, 1);
        client.field_1687.blockStates.put(stone, class_2246.field_10340.method_9564());
        // The hit point at y = 1.0 lies on the top of the block at (0, 0, 1).
        client.field_1765 = new class_3965(new class_243(0.5, 1.0, 1.0), class_2350.field_11036, stone, false);
    }

    private void charge(int ticks) {
        // Elapsed use (max minus left) then reads ticks plus one; on a 72000-tick use, charge(10)
        // leaves 71989.
        player.itemUseTimeLeft = player.method_6030().method_7935(player) - ticks - 1;
    }

    @Test
    void usingAnItemLoopsTheInteractClipUntilReleased() throws Exception {
        use(class_1802.field_27070);
        steps(game, 8);
        assertEquals("interact", pose());
        release();
        steps(game, 10);
        assertNull(pose());
    }

    @Test
    void usingAHoeOnABlockPlaysTheToolUseClipOnce() throws Exception {
        aimAtStone();
        hold(game, class_1268.field_5808, MachineTestGame.HOE);
        // No use key held: one use on the block, so the clip plays once.
        client.method_1583();
        step(game);
        assertEquals("mining_use_foward", pose());
        steps(game, 10);
        assertNull(pose());
    }

    @Test
    void eatingPlaysTheEatClipAndLetsItFinishAfterTheLastBite() throws Exception {
        use(class_1802.field_8279);
        steps(game, 10);
        assertEquals("use_eat", pose());
        // The key stays down but use ends, and the clip keeps playing to the end of its pass.
        player.method_6021();
        step(game);
        assertEquals("use_eat", pose());
        steps(game, 12);
        assertNull(pose());
    }

    @Test
    void drinkingPlaysTheDrinkClipAndBlendsOutWhenLetGo() throws Exception {
        use(class_1802.field_8574);
        steps(game, 3);
        assertEquals("use_drink", pose());
        release();
        // One tick after release the drink clip is blending out, which reads as not playing.
        step(game);
        assertNull(pose());
    }

    @Test
    void drawingABowHoldsTheDrawPoseUntilReleased() throws Exception {
        use(class_1802.field_8102);
        steps(game, 20);
        assertEquals("use_bow", pose());
        release();
        step(game);
        assertNull(pose());
    }

    @Test
    void loadingACrossbowLoopsTheLoadClipUntilItIsCharged() throws Exception {
        use(class_1802.field_8399);
        steps(game, 20);
        assertEquals("use_crossbow", pose());
        // Putting a stack into the held crossbow's components makes it count as loaded, which ends
        // the loop on the next tick.
        player.method_6047().components.values.put(class_9334.field_49649,
                new class_9278(List.of(new class_1799(class_1802.field_20391))));
        step(game);
        assertNull(pose());
    }

    @Test
    void chargingASpearStepsThroughTheThreePosesAndItsAttackPlaysTheSpearSwing() throws Exception {
        use(MachineTestGame.SPEAR);
        step(game);
        assertEquals("use_spear_pose_1", pose());
        // Ten ticks of charge moves to pose 2; twenty moves to pose 3.
        charge(10);
        step(game);
        assertEquals("use_spear_pose_2", pose());
        charge(20);
        step(game);
        assertEquals("use_spear_pose_3", pose());
        release();
        step(game);
        assertNull(pose());

        // After the charge ends, a swing at an entity with the spear plays the spear attack.
        client.field_1765 = new class_3966(new class_1297(client.field_1687));
        client.method_1536();
        step(game);
        assertEquals("attack_spear", pose());
    }

    @Test
    void raisingAShieldHoldsTheShieldPoseUntilLowered() throws Exception {
        use(class_1802.field_8255);
        steps(game, 10);
        assertEquals("use_shield", pose());
        release();
        step(game);
        assertNull(pose());
    }

    @Test
    void chargingATridentHoldsTheChargePoseAndAFullChargeThrows() throws Exception {
        use(class_1802.field_8547);
        step(game);
        assertEquals("use_trident", pose());
        // Ten ticks of charge is a full charge, so letting go throws.
        charge(10);
        step(game);
        release();
        step(game);
        assertEquals("use_trident_throw", pose());
        steps(game, 10);
        assertNull(pose());

        // A short charge is let go without a throw.
        use(class_1802.field_8547);
        step(game);
        // Released after one tick, the charge is too short and no clip plays.
        release();
        step(game);
        assertNull(pose());
    }

    @Test
    void aRiptideTridentThrowsWithTheRiptideClip() throws Exception {
        class_1799 trident = new class_1799(class_1802.field_8547);
        class_2378<class_1887> enchantments = client.field_1687.method_30349().method_30530(class_7924.field_41265);
        // The enchantment component is set on this stack before it is held; use() would build a
        // fresh stack without it.
        trident.components.values.put(class_9334.field_49633,
                new class_9304(Map.of(enchantments.method_46747(class_1893.field_9104), 3)));
        player.method_6122(class_1268.field_5808, trident);
        TestGame.settle(game);
        key("key.mouse.right", true);
        client.method_1583();
        step(game);
        charge(10);
        step(game);
        release();
        step(game);
        assertEquals("use_trident_throw_riptide", pose());
    }

    @Test
    void aBlockInteractionWithAnInterfaceDelayHoldsItsScreenBackUntilTheDelayEnds() throws Exception {
        MachineTestGame.rule(ToolKind.HOE,
                "{\"type\":\"useItem\",\"blockState\":{\"Name\":\"stone\"},\"name\":\"punch\",\"interfaceDelay\":0.5}");
        aimAtStone();
        hold(game, class_1268.field_5808, MachineTestGame.HOE);
        client.method_1583();
        step(game);
        assertEquals("punch", pose());
        class_437 screen = new class_437(class_2561.method_43470("chest")) {
        };
        client.method_1507(screen);
        // With one tick already gone, eight more make nine, so the screen is still held back.
        steps(game, 8);
        assertNull(client.field_1755);
        step(game);
        // On the tenth tick the same screen object opens.
        assertSame(screen, client.field_1755);
    }
}
