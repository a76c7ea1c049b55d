/*
 * Lets code read a private field of an item render layer by casting the layer to this interface,
 * with the getter generated by Mixin.
 */
package punchy.mixin.client.accessor;

import net.minecraft.class_10444;
import net.minecraft.class_804;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10444.class_10446.class)
public interface ItemStackRenderStateLayerAccessor {
    /**
     * The layer's display transform.
     */
    @Accessor("field_56967")
    class_804 punchy$getTransform();
}
