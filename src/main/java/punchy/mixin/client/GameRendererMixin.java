/*
 * Replaces the vanilla view bob step when the mod is enabled in first person. With custom walk
 * enabled it cancels the bob entirely. With sprint arm swing enabled it scales the bob down by the
 * sprint blend alpha through a local copy of the bob math.
 */
package punchy.mixin.client;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_757;
import net.minecraft.class_7833;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

@Mixin(class_757.class)
public class GameRendererMixin {
    // Suppresses or scales down vanilla first-person view bobbing while custom walk or sprint animations are active

    @Inject(
            method = "method_3186(Lnet/minecraft/class_4587;F)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void punchy$disableViewBobDuringSprint(class_4587 poseStack, float tickDelta, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        
        // Any missing client state leaves the vanilla bob untouched.
        if (mc == null || mc.field_1724 == null || mc.field_1690 == null) {
            return;
        }

        if (!mc.field_1690.method_31044().method_31034()) {
            return;
        }

        if (!PunchyConfig.isModEnabled()) {
            return;
        }

        // Custom walk cancels all vanilla bobbing, whether or not the player is sprinting.
        if (PunchyConfig.enableCustomWalk()) {
            ci.cancel();
            return;
        }

        if (!PunchyConfig.enableSprintArmSwing()) {
            return;
        }

        float sprintAlpha = MovementStateMachine.get().getSprintBlendAlpha();
        // Near-zero sprint blend keeps the full vanilla bob.
        if (sprintAlpha <= 0.001f) {
            return;
        }

        // Alpha 0.25 gives scale 0.75, so bobbing runs at 75 percent; alpha at or above 0.999
        // gives a scale of 0.001 or less and no bob at all.
        float vanillaScale = 1.0f - class_3532.method_15363(sprintAlpha, 0.0f, 1.0f);
        // Cancels before the zero-scale return, so vanilla never runs alongside the scaled copy.
        ci.cancel();

        if (vanillaScale <= 0.001f) {
            return;
        }

        punchy$applyScaledBob(poseStack, tickDelta, vanillaScale);
    }

    /**
     * Skips when the camera entity is not a class_742, so in that case no bob is applied.
     */
    private void punchy$applyScaledBob(class_4587 poseStack, float tickDelta, float scale) {
        // Mirror vanilla bobView with scale applied for the blend.
        if (poseStack == null || scale <= 0.0f) {
            return;
        }

        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return;
        }

        class_1297 cameraEntity = mc.method_1560();
        if (!(cameraEntity instanceof class_742 player)) {
            return;
        }

        float delta = player.field_53039 - player.field_53038;
        // Extrapolates forward from the current value by the last step's change times tickDelta,
        // then negates it.
        float walk = -(player.field_53039 + delta * tickDelta);
        float bob = class_3532.method_16439(tickDelta, player.field_7505, player.field_7483);

        float phase = walk * (float)Math.PI;
        float sin = class_3532.method_15374(phase);
        float cos = class_3532.method_15362(phase);

        // Amplitude scales linearly: scale 0.5 halves the sideways and downward offset and both
        // rotation angles.
        float bobScale = bob * scale;
        // The vertical offset uses the absolute value, so it only ever dips downward.
        poseStack.method_46416(sin * bobScale * 0.5F, -Math.abs(cos * bobScale), 0.0F);
        poseStack.method_22907(class_7833.field_40718.rotationDegrees(sin * bobScale * 3.0F));
        poseStack.method_22907(class_7833.field_40714.rotationDegrees(Math.abs(class_3532.method_15362(phase - 0.2F) * bobScale) * 5.0F));
    }
}
