/*
 * Lets other code call a private drawing method of class_759 by casting a class_759 instance to
 * this interface. Mixin generates the method body.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_759.class)
public interface ItemInHandRendererInvoker {
    /**
     * The private first-person map renderer (renderFirstPersonMap).
     */
    @Invoker("method_3223")
    void punchy$renderMap(class_4587 poseStack, class_4597 buffer, int light, class_1799 stack);
}
