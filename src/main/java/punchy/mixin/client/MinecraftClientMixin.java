package punchy.mixin.client;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.AttackActionTracker;
import punchy.client.state.InterfaceDelayState;

@Mixin(class_310.class)
public class MinecraftClientMixin {
    // Feeds the attack tracker from the attack input, and holds back screens during an interface delay

    /**
     * The critical conditions are sampled before the attack resets the cooldown.
     */
    @Inject(method = "method_1536()Z", at = @At("HEAD"))
    private void punchy$sampleCritical(CallbackInfoReturnable<Boolean> cir) {
        AttackActionTracker.recordCriticalCandidate((class_310) (Object) this);
    }

    /**
     * Every attack that swings the hand counts, whatever it hit.
     */
    @Inject(
            method = "method_1536()Z",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_6104(Lnet/minecraft/class_1268;)V")
    )
    private void punchy$recordAttack(CallbackInfoReturnable<Boolean> cir) {
        AttackActionTracker.recordAttack();
    }

    @Inject(method = "method_1507(Lnet/minecraft/class_437;)V", at = @At("HEAD"), cancellable = true)
    private void punchy$holdScreen(class_437 screen, CallbackInfo ci) {
        if (InterfaceDelayState.holdScreen((class_310) (Object) this, screen)) {
            ci.cancel();
        }
    }
}
