// Stand-in for Minecraft's AbstractTexture (class_1044): a texture's GPU handle; filter and clamp settings go to the GPU,
// which the stand-in does not have, so they are not kept.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

public class class_1044 {
    private final GpuTexture glTexture;

    public class_1044(GpuTexture glTexture) {
        this.glTexture = glTexture;
    }

    /** setFilter(blur, mipmap) */
    public void method_65923(class_9851 blur, boolean mipmap) {
    }

    /** setClamp */
    public void method_65924(boolean clamp) {
    }

    /** getGlTexture */
    public GpuTexture method_68004() {
        return glTexture;
    }
}
