/*
 * Checks the held-item physics singletons (pendulum, mace, slime ball and shield impact) against a
 * started game's player, whose fields the tests set directly. Each test advances the physics with
 * repeated updateFrame or tick calls, then reads the transform it applies to a fresh matrix stack
 * or matrix. It checks the angles, scales or recoil values that come out, and that they return to
 * rest. Every physics object comes from get(), so its state outlives a test, and tests prime it
 * first, for example with resetHand or a NONE-mode frame.
 */
package punchy.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_746;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;

/** How the held-item physics answer the player's motion, and settle back. */
class ItemPhysicsTest {
    private static final class_1306 RIGHT = class_1306.field_6183;
    private static final class_1306 LEFT = class_1306.field_6182;

    /** The pendulum's (swing about x, sway about z) in degrees, as drawn about the pivot. */
    private static Vector3f pendulumAngles(ToolTuning.PhysicsMode mode, Vector3f pivot) {
        class_4587 stack = new class_4587();
        PendulumPhysics.get().applyTo(stack, mode, pivot, null, RIGHT, 0f);
        Matrix4f m = stack.method_23760().method_23761();
        // The pivot must map onto itself, which shows the rotation is applied about the pivot and
        // not about the origin.
        assertEquals(0f, m.transformPosition(new Vector3f(pivot)).distance(pivot), 1e-5f);
        Vector3f euler = m.getEulerAnglesXYZ(new Vector3f());
        // The y angle is dropped, since only the swing about x and the sway about z are checked.
        return new Vector3f((float) Math.toDegrees(euler.x), 0f, (float) Math.toDegrees(euler.z));
    }

    @Test
    void pendulumLagsATurnByHalfTheAngleThenSettles(@TempDir Path runDir) {
        class_746 player = TestGame.start(runDir).field_1724;
        PendulumPhysics pendulum = PendulumPhysics.get();
        // One frame at the starting yaw, with the mode switched from NONE to PENDULUM, leaves the
        // 10-degree turn as the only change the pendulum sees next.
        pendulum.applyTo(null, ToolTuning.PhysicsMode.NONE, null, null, RIGHT, 0f);
        pendulum.updateFrame(player, 0f);
        pendulum.applyTo(null, ToolTuning.PhysicsMode.PENDULUM, null, null, RIGHT, 0f);
        player.yaw = 10f;
        pendulum.updateFrame(player, 0f);
        Vector3f pivot = new Vector3f(0.1f, 0.2f, 0f);
        // A 10-degree turn gives -5 degrees of sway: half the angle, in the opposite direction.
        assertEquals(-5f, pendulumAngles(ToolTuning.PhysicsMode.PENDULUM, pivot).z, 1e-3f);
        // Forty frames with the counter advancing and the yaw held must bring the sway back within
        // half a degree of zero.
        for (int frame = 0; frame < 40; frame++) {
            player.field_6012++;
            pendulum.updateFrame(player, 0f);
        }
        assertEquals(0f, pendulumAngles(ToolTuning.PhysicsMode.PENDULUM, pivot).z, 0.5f);
        // NONE mode applies no rotation at all, so the angles are exactly zero.
        assertEquals(0f, pendulumAngles(ToolTuning.PhysicsMode.NONE, pivot).length());
    }

    @Test
    void maceSwingsOnlyTheArmHoldingItAndSettles(@TempDir Path runDir) {
        class_746 player = TestGame.start(runDir).field_1724;
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_49814));
        MacePhysics mace = MacePhysics.get();
        // Three ticks at rest come before the fall, so the swing measured next comes from the
        // single falling tick.
        for (int tick = 0; tick < 3; tick++) {
            mace.tick(player);
        }
        player.velocity = new class_243(0, -0.5, 0);
        mace.tick(player);
        Matrix4f right = new Matrix4f();
        Matrix4f left = new Matrix4f();
        mace.applyTo(right, player, RIGHT, 1f);
        mace.applyTo(left, player, LEFT, 1f);
        assertTrue(right.getEulerAnglesXYZ(new Vector3f()).length() > 0.1f);
        // Only the right arm moves; the left matrix stays exactly the identity.
        assertEquals(new Matrix4f(), left);
        player.velocity = class_243.field_1353;
        for (int tick = 0; tick < 40; tick++) {
            mace.tick(player);
        }
        Matrix4f settled = new Matrix4f();
        mace.applyTo(settled, player, RIGHT, 1f);
        // Forty still ticks must bring the swing below 0.01 radians.
        assertTrue(settled.getEulerAnglesXYZ(new Vector3f()).length() < 0.01f);
    }

    /** Height of the slime ball after one tick that changes the vertical speed; asserts the volume is kept. */
    private static float slimeHeightAfter(class_746 player, double fromVelocityY, double toVelocityY) {
        SlimeInHandPhysics slime = SlimeInHandPhysics.get();
        // The hand is reset so each call measures just the one change in speed, not what earlier
        // calls left.
        slime.resetHand(class_1268.field_5808);
        player.velocity = new class_243(0, fromVelocityY, 0);
        slime.updateFrame(player);
        player.field_6012++;
        player.velocity = new class_243(0, toVelocityY, 0);
        slime.updateFrame(player);
        class_4587 stack = new class_4587();
        slime.applySlimeBall(stack, class_1268.field_5808, 1f);
        Vector3f scale = stack.method_23760().method_23761().getScale(new Vector3f());
        // The three scales must multiply to 1, so a squash in height is paid back in width and
        // depth.
        assertEquals(1f, scale.x * scale.y * scale.z, 1e-4f);
        return scale.y;
    }

    @Test
    void slimeSquashesOnLandingAndStretchesOnJump(@TempDir Path runDir) {
        class_746 player = TestGame.start(runDir).field_1724;
        player.field_6012 = 1000;
        // The first call gives a steep drop in fall speed, the second an upward change from the
        // same speed; heights must pass 0.9 and 1.1 respectively.
        assertTrue(slimeHeightAfter(player, -0.5, -0.0784) < 0.9f, "landing squashes");
        assertTrue(slimeHeightAfter(player, -0.0784, 0.42) > 1.1f, "jumping stretches");
    }

    @Test
    void shieldRecoilsOnTheRaisedShieldsArmOnlyWhenHit(@TempDir Path runDir) {
        class_310 client = TestGame.start(runDir);
        class_746 player = client.field_1724;
        class_1799 shield = new class_1799(class_1802.field_8255);
        // With the main arm set to LEFT, the shield in the main hand sits on the left, so recoil
        // is expected on LEFT only.
        player.mainArm = LEFT;
        player.method_6122(class_1268.field_5808, shield);
        player.field_6012 = 100;
        ShieldImpactPhysics physics = ShieldImpactPhysics.get();

        // A hit with the shield down does nothing.
        player.field_6235 = 10;
        // The hurt value is 10 but the shield is not in use, so recoil stays 0.
        assertEquals(0f, physics.recoil(LEFT, 0f));
        player.field_6235 = 0;
        physics.recoil(LEFT, 0f);

        player.usingItem = true;
        player.activeHand = class_1268.field_5808;
        player.activeItem = shield;
        player.field_6235 = 10;
        // This call, at counter 100 with the shield raised, takes the hit; the next read is at 101
        // plus 0.33.
        physics.recoil(LEFT, 0f);
        player.field_6012 = 101;
        // e^(-0.35 t) sin(0.9 t) at t = 1.33 ticks: the peak, about 0.58.
        assertEquals(0.58f, physics.recoil(LEFT, 0.33f), 0.01f);
        // The arm without the shield gets no recoil.
        assertEquals(0f, physics.recoil(RIGHT, 0.33f));
        player.field_6012 = 131;
        // Thirty ticks after the hit the recoil reads exactly 0: it ends and does not just decay
        // toward zero.
        assertEquals(0f, physics.recoil(LEFT, 0.5f));
    }
}
