/*
 * Tests the view-bob mixin by calling the renderer's private bobView on a fresh pose stack and
 * comparing the resulting matrix. With the default config, the bob is cancelled in first person
 * but kept in third. With custom walk off, a half sprint blend must give exactly the bob that half
 * the stride values produce with the mod disabled. The defaults are saved back at the end, since
 * the settings are shared.
 */
package punchy.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5498;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

class GameRendererMixinTest {
    @TempDir
    Path runDir;

    @Test
    void customWalkCancelsTheViewBobAndTheSprintSwingScalesItDown() throws Exception {
        class_310 client = TestGame.start(runDir);
        class_746 player = client.field_1724;
        // Nonzero stride values ensure the bob yields a matrix other than the identity whenever it
        // is applied.
        player.field_53038 = 0.2f;
        player.field_53039 = 0.5f;
        player.field_7505 = 0.08f;
        player.field_7483 = 0.1f;
        PunchyConfig.load();   // the defaults: mod, custom walk and sprint swing on

        // An exact match with the identity, at tolerance 0, means no bob transform was applied at
        // all.
        assertTrue(bob(client).equals(new Matrix4f(), 0f), "custom walk cancels the bob in first person");
        // The perspective is switched to field_26665 for one reading and set back to field_26664
        // right after.
        client.field_1690.perspective = class_5498.field_26665;
        assertFalse(bob(client).equals(new Matrix4f(), 1e-4f), "third person keeps the bob");
        client.field_1690.perspective = class_5498.field_26664;

        PunchyConfig.Data data = PunchyConfig.snapshot();
        data.enableCustomWalk = false;
        PunchyConfig.applyAndSave(data);
        // Half a sprint blend: settle at no sprint, then 0.1 s of sprinting on the ground at five blends a second.
        MovementStateMachine movement = MovementStateMachine.get();
        player.onGround = true;
        // A large start value for field_6012 keeps the later steps of 5 and 2 clear of any
        // start-up state.
        player.field_6012 = 100000;
        movement.updateFrame(player, 0f);
        player.field_6012 += 5;
        movement.updateFrame(player, 0f);
        player.sprinting = true;
        // Two ticks are 0.1 s at twenty ticks a second; at five blends a second that reaches the
        // 0.5 checked below.
        player.field_6012 += 2;
        movement.updateFrame(player, 0f);
        assertEquals(0.5f, movement.getSprintBlendAlpha(), 1e-4f);
        // This reading is taken with the mod still on, so the sprint swing scales the bob.
        Matrix4f scaled = bob(client);

        // The vanilla sway is linear in the stride bob, so halving that bob gives the expected sway.
        data.enableMod = false;
        PunchyConfig.applyAndSave(data);
        // Halving both stride fields with the mod off gives the unscaled bob at half strength, the
        // reference for the scaled one.
        player.field_7505 *= 0.5f;
        player.field_7483 *= 0.5f;
        Matrix4f expected = bob(client);
        assertTrue(scaled.equals(expected, 1e-6f), () -> scaled + " vs " + expected);
        // Saves the defaults back so later tests sharing the config see them.
        PunchyConfig.applyAndSave(new PunchyConfig.Data());
    }

    /** The pose stack after GameRenderer's private bobView. */
    private static Matrix4f bob(class_310 client) throws ReflectiveOperationException {
        Method bobView = class_757.class.getDeclaredMethod("method_3186", class_4587.class, float.class);
        bobView.setAccessible(true);
        class_4587 matrices = new class_4587();
        bobView.invoke(client.field_1773, matrices, 0.5f);
        // Wrapping the top matrix in a new Matrix4f copies it, so the result no longer depends on
        // the pose stack.
        return new Matrix4f(matrices.method_23760().method_23761());
    }
}
