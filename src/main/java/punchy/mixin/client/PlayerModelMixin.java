package punchy.mixin.client;

import java.util.Map;

import net.minecraft.class_10055;
import net.minecraft.class_310;
import net.minecraft.class_591;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.animation.PunchyThirdPersonAnimationManager;

@Mixin(class_591.class)
public class PlayerModelMixin {
    /**
     * After the vanilla pose of the local player's model, adds the mirrored third-person clip to the
     * arms, under the bone names the third-person clips use; other players' models (and previews of
     * other players) are left as they are. With no clip playing or fading the handler adds nothing.
     * The fraction of the render state's age is the frame's tick delta.
     */
    @Inject(method = "method_62110(Lnet/minecraft/class_10055;)V", at = @At("TAIL"))
    private void punchy$applyThirdPersonPose(class_10055 state, CallbackInfo ci) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || state.field_53528 != client.field_1724.method_5628()) {
            return;
        }
        class_591 model = (class_591) (Object) this;
        PunchyThirdPersonAnimationManager.POSE_HANDLER.applyTransformations(
                Map.of("right_arm", model.field_3401, "left_arm", model.field_27433),
                state.field_53328 % 1.0f, false);
    }
}
