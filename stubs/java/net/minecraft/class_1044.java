// Stand-in for Minecraft's AbstractTexture (class_1044): a texture's GPU handle and its filter / clamp settings.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;

public class class_1044 {
    private final GpuTexture glTexture;

    public class_1044(GpuTexture glTexture) {
        this.glTexture = glTexture;
    }

    /** setFilter(blur, mipmap): linear filtering when blur is TRUE. */
    public void method_65923(class_9851 blur, boolean mipmap) {
        glTexture.linearFilter = blur == class_9851.field_52394;
        glTexture.mipmaps = mipmap;
    }

    /** setClamp */
    public void method_65924(boolean clamp) {
        glTexture.clamp = clamp;
    }

    /** getGlTexture */
    public GpuTexture method_68004() {
        return glTexture;
    }
}
