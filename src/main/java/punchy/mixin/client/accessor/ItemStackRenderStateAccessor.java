package punchy.mixin.client.accessor;

import net.minecraft.class_10444;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_10444.class)
public interface ItemStackRenderStateAccessor {
    /**
     * The layer array; only the first punchy$getActiveLayerCount() entries are in use.
     */
    @Accessor("field_55340")
    class_10444.class_10446[] punchy$getLayers();

    @Accessor("field_55339")
    int punchy$getActiveLayerCount();
}
