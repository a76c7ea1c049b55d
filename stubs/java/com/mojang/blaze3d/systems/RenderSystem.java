// Stand-in for Blaze3D's RenderSystem: keeps the shader colour and bound shader textures, drawing nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0f, 1.0f, 1.0f, 1.0f};
    private static final GpuTexture[] SHADER_TEXTURES = new GpuTexture[12];

    private RenderSystem() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR.clone();
    }

    public static void setShaderTexture(int slot, GpuTexture texture) {
        SHADER_TEXTURES[slot] = texture;
    }

    public static GpuTexture getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }
}
