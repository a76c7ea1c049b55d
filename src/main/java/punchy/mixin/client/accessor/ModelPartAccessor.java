/*
 * Gives read access to class_630's private children map through a cast to this interface. Mixin
 * generates the getter.
 */
package punchy.mixin.client.accessor;

import java.util.Map;

import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_630.class)
public interface ModelPartAccessor {
    /**
     * The part's named children.
     */
    @Accessor("field_3661")
    Map<String, class_630> punchy$getChildren();
}
