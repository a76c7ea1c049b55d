package punchy.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_10055;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_922;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.client.animation.PoseHandler;
import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PunchyThirdPersonAnimationManager;
import punchy.client.animation.data.AnimationClip;

class PlayerModelMixinTest {
    @TempDir
    Path runDir;

    @Test
    void playerModelArmsFollowTheMirroredClip() throws Exception {
        Path clips = Files.createDirectories(runDir.resolve("resourcepacks/pose/assets/punchy/animations_3p"));
        Files.writeString(clips.resolve("wave.animation.json"), """
                {"animations": {"wave": {"animation_length": 1.0, "loop": true, "bones": {
                    "right_arm": {"rotation": [-90, 0, 0]},
                    "left_arm": {"rotation": [0, 0, -30]}}}}}""");
        class_310 client = TestGame.start(runDir);
        PunchyThirdPersonAnimationManager.loadAnimations(client.method_1478());
        for (PoseHandler handler : new PoseHandler[] {PunchyAnimationManager.POSE_HANDLER, PunchyThirdPersonAnimationManager.POSE_HANDLER}) {
            handler.stopImmediateWithBlendOut();
            handler.tick(1f, 1f);
        }
        class_591 model = (class_591) ((class_922<?, ?, ?>) client.method_1561().method_3953(client.field_1724)).method_4038();
        class_10055 state = new class_10055();
        state.field_53328 = 40.5f;
        state.field_53450 = 1.0f;
        state.field_53451 = 0.8f;
        // The expected arms: the vanilla pose with the clip's rotations added, as drawn.
        model.method_62110(state);
        model.field_3401.field_3654 -= (float) Math.toRadians(90);
        model.field_27433.field_3674 -= (float) Math.toRadians(30);
        Matrix4f right = drawn(model.field_3401);
        Matrix4f left = drawn(model.field_27433);

        // The first-person clip of the same name plays; the third-person manager mirrors it on its tick.
        PunchyAnimationManager.POSE_HANDLER.setActiveArm(null);
        PunchyAnimationManager.POSE_HANDLER.play(new AnimationClip("wave", 1f, true), 1f, true);
        PunchyThirdPersonAnimationManager.tick(client);
        model.method_62110(state);
        PunchyAnimationManager.POSE_HANDLER.stopImmediateWithBlendOut();

        assertTrue(right.equals(drawn(model.field_3401), 1e-5f), () -> right + " vs " + drawn(model.field_3401));
        assertTrue(left.equals(drawn(model.field_27433), 1e-5f), () -> left + " vs " + drawn(model.field_27433));
    }

    /** The transform the part is drawn with. */
    private static Matrix4f drawn(class_630 part) {
        class_4587 matrices = new class_4587();
        part.method_22703(matrices);
        return new Matrix4f(matrices.method_23760().method_23761());
    }
}
