/*
 * Checks that the fishing line's start follows the animated arm. It reads the hand position
 * through the renderer's private method twice: once at rest and once while a one-keyframe clip
 * shifts the right arm. The position must move by exactly the clip's offset. Both pose handlers
 * are stopped and ticked first, so no clip left running by earlier tests shifts the rest reading,
 * and the rod's line tuning is reset beforehand.
 */
package punchy.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_906;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.data.BoneTrack;
import punchy.client.animation.data.Keyframe;
import punchy.client.render.FishingLineProxyTuning;

class FishingHookRendererMixinTest {
    @TempDir
    Path runDir;

    @Test
    void lineStartsAtTheAnimatedRodGrip() throws Exception {
        class_310 client = TestGame.start(runDir);
        class_746 player = client.field_1724;
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8378));
        FishingLineProxyTuning.reset(FishingLineProxyTuning.Kind.ROD, false);
        for (PoseHandler handler : List.of(PunchyAnimationManager.POSE_HANDLER, PunchyAnimationManager.SWIM_HANDLER)) {
            handler.stopImmediateWithBlendOut();
            // The tick after the stop advances the blend-out, so the rest position is read with no
            // running clip.
            handler.tick(1f, 1f);
        }
        class_243 rest = handPos(player);

        // A clip that moves the right arm a block (16 pixels) along x: the grip, and the line, go with it.
        BoneTrack arm = new BoneTrack("right_arm");
        arm.addKeyframe(new Keyframe(0f, new Vector3f(16f, 0f, 0f), null, null, null, "linear"));
        AnimationClip reach = new AnimationClip("reach", 1f, false);
        reach.addTrack(arm);
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        // handPos is read straight after play with no tick in between, so the pose takes effect
        // from the call itself.
        PunchyAnimationManager.POSE_HANDLER.play(reach, 1f, true, true);
        class_243 posed = handPos(player);
        // The clip is stopped right after the reading because the handler is shared through a
        // static field and would otherwise stay active for other tests.
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();

        // A shift of 16 pixels at 16 per block gives 1.0 along x, while y and z stay unchanged
        // within 1e-4.
        assertEquals(1.0, posed.field_1352 - rest.field_1352, 1e-4);
        assertEquals(0.0, posed.field_1351 - rest.field_1351, 1e-4);
        assertEquals(0.0, posed.field_1350 - rest.field_1350, 1e-4);
    }

    /** FishingBobberEntityRenderer's private getHandPos. */
    private static class_243 handPos(class_1657 player) throws ReflectiveOperationException {
        Method getHandPos = class_906.class.getDeclaredMethod("method_59755", class_1657.class, float.class, float.class);
        getHandPos.setAccessible(true);
        // The arguments are the player, 0 and 0.5 for the two float parameters, the same on both
        // readings, so only the pose differs.
        return (class_243) getHandPos.invoke(new class_906(), player, 0f, 0.5f);
    }
}
