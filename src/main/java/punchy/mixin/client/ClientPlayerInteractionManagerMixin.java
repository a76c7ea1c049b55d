package punchy.mixin.client;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3965;
import net.minecraft.class_636;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.client.state.MiningActionTracker;
import punchy.client.state.UseActionTracker;

@Mixin(class_636.class)
public class ClientPlayerInteractionManagerMixin {
    // Feeds the use tracker from item uses and block interactions, and the mining tracker from block breaking

    @Inject(
            method = "method_2919(Lnet/minecraft/class_1657;Lnet/minecraft/class_1268;)Lnet/minecraft/class_1269;",
            at = @At("RETURN")
    )
    private void punchy$recordItemUse(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
        if (cir.getReturnValue().method_23665()) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM);
        }
    }

    /**
     * A block use that did nothing is kept as a fallback use. An empty off hand records none, so
     * it does not replace the main hand's.
     */
    @Inject(
            method = "method_2896(Lnet/minecraft/class_746;Lnet/minecraft/class_1268;Lnet/minecraft/class_3965;)Lnet/minecraft/class_1269;",
            at = @At("RETURN")
    )
    private void punchy$recordBlockUse(class_746 player, class_1268 hand, class_3965 hit, CallbackInfoReturnable<class_1269> cir) {
        if (cir.getReturnValue().method_23665()) {
            UseActionTracker.recordUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
        } else if (hand == class_1268.field_5808 || !player.method_5998(hand).method_7960()) {
            UseActionTracker.recordFallbackUse(hand, UseActionTracker.TriggerType.USE_ITEM_ON, hit);
        }
    }

    /**
     * Each tick the player keeps breaking a block counts as one mining swing.
     */
    @Inject(method = "method_2902(Lnet/minecraft/class_2338;Lnet/minecraft/class_2350;)Z", at = @At("RETURN"))
    private void punchy$recordBreaking(class_2338 pos, class_2350 side, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) {
            MiningActionTracker.recordBreaking(pos);
        }
    }

    @Inject(method = "method_2925()V", at = @At("HEAD"))
    private void punchy$recordBreakingStopped(CallbackInfo ci) {
        MiningActionTracker.recordBreakingStopped();
    }
}
