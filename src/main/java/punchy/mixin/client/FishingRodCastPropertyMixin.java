/*
 * Forces the hooked item property to true for a player who has a fishing reference when the
 * rendered stack matches the stack in the arm the fishing renderer resolves, even when the
 * rendered stack is a separate copy.
 */
package punchy.mixin.client;

import net.minecraft.class_10463;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_638;
import net.minecraft.class_811;
import net.minecraft.class_906;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import punchy.mixin.client.accessor.PlayerFishingAccessor;

@Mixin(class_10463.class)
public class FishingRodCastPropertyMixin {
    /**
     * Only ever sets true; every other path returns without a value and vanilla decides.
     */
    @Inject(method = "method_65638(Lnet/minecraft/class_1799;Lnet/minecraft/class_638;Lnet/minecraft/class_1309;ILnet/minecraft/class_811;)Z", at = @At("HEAD"), cancellable = true)
    private void punchy$fixCastWhenStackIsCopied(class_1799 stack, class_638 level, class_1309 entity, int seed, class_811 displayContext, CallbackInfoReturnable<Boolean> cir) {
        if (!(entity instanceof class_1657 player)) return;
        if (stack == null || stack.method_7960()) return;
        // Only these four display contexts are handled; all others keep vanilla behaviour.
        if (displayContext != class_811.field_4322
                && displayContext != class_811.field_4321
                && displayContext != class_811.field_4320
                && displayContext != class_811.field_4323) {
            return;
        }

        PlayerFishingAccessor acc = (PlayerFishingAccessor) player;
        if (acc.punchy$getFishing() == null) return;

        // Uses the fishing renderer's own arm resolution, so the property agrees with which arm it
        // treats as holding the rod.
        class_1306 holdingArm = class_906.method_65567(player);
        if (holdingArm == null) return;

        class_1799 held = player.method_61420(holdingArm);
        if (held == null || held.method_7960()) return;

        // Compares stacks by content rather than identity, so a copied stack with the same item
        // and data still matches.
        if (class_1799.method_31577(held, stack)) {
            cir.setReturnValue(true);
        }
    }
}
