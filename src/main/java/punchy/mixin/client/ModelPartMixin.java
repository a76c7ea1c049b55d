package punchy.mixin.client;

import net.minecraft.class_4587;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.access.TransformablePart;

@Mixin(class_630.class)
public abstract class ModelPartMixin implements TransformablePart {
    @Unique
    private Matrix4f punchy$explicitTransform;

    @Override
    public Matrix4f punchy$getExplicitTransform() {
        return this.punchy$explicitTransform;
    }

    @Override
    public void punchy$setExplicitTransform(Matrix4f transform) {
        this.punchy$explicitTransform = transform;
    }

    /**
     * With an explicit transform set, it is applied instead of the pivot, rotation and scale. Its
     * translation is in model pixels like the pivot, so it is divided by 16 as the pivot would be.
     */
    @Inject(method = "method_22703(Lnet/minecraft/class_4587;)V", at = @At("HEAD"), cancellable = true)
    private void punchy$applyExplicitTransform(class_4587 matrices, CallbackInfo ci) {
        if (this.punchy$explicitTransform == null) {
            return;
        }
        Matrix4f local = new Matrix4f(this.punchy$explicitTransform);
        local.setTranslation(local.m30() / 16.0f, local.m31() / 16.0f, local.m32() / 16.0f);
        matrices.method_34425(local);
        ci.cancel();
    }

    /**
     * Resetting the pose also drops the explicit transform, so a pose set on one frame does not
     * stay on a part that nothing poses on the next.
     */
    @Inject(method = "method_41923()V", at = @At("HEAD"))
    private void punchy$clearExplicitTransform(CallbackInfo ci) {
        this.punchy$explicitTransform = null;
    }
}
