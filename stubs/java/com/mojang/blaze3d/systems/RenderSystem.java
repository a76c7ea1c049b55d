// Stand-in for Blaze3D's RenderSystem: keeps the bound shader textures, drawing nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

public final class RenderSystem {
    private static final GpuTexture[] SHADER_TEXTURES = new GpuTexture[12];

    private RenderSystem() {
    }

    public static void setShaderTexture(int slot, GpuTexture texture) {
        SHADER_TEXTURES[slot] = texture;
    }
}
