// Stand-in for Blaze3D's RenderSystem: the stand-in draws nothing, so a texture bound to a shader slot is not kept.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

public final class RenderSystem {
    private RenderSystem() {
    }

    public static void setShaderTexture(int slot, GpuTexture texture) {
    }
}
