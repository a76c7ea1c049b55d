/*
 * Replaces the game's first-person hand drawing. At the head of class_759's first-person render
 * method, the config flag is read on every call, so toggling it takes effect from the next frame.
 */
package punchy.mixin.client;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.render.PunchyArmRenderer;
import punchy.config.PunchyConfig;

@Mixin(class_759.class)
public class HeldItemRendererMixin {
    /**
     * The first-person hands are Punchy's while the mod is enabled; with it disabled the game
     * draws its own.
     */
    @Inject(
            method = "method_22976(FLnet/minecraft/class_4587;Lnet/minecraft/class_4597$class_4598;Lnet/minecraft/class_746;I)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void punchy$renderFirstPerson(float tickDelta, class_4587 matrices, class_4597.class_4598 vertexConsumers,
            class_746 player, int light, CallbackInfo ci) {
        if (PunchyConfig.isModEnabled()) {
            // The cast through Object is needed because the mixin class is not a class_759 to the
            // compiler, though at runtime this is the renderer instance.
            PunchyArmRenderer.renderFirstPerson((class_759) (Object) this, player, tickDelta, matrices, vertexConsumers, light);
            // Cancelling skips the game's own method body; without it the vanilla hands would be
            // drawn as well, over Punchy's.
            ci.cancel();
        }
    }
}
