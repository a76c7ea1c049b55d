// Stand-in for Blaze3D's GpuTexture: a texture handle; the stand-in draws nothing, so it holds no texture data.
package com.mojang.blaze3d.textures;

public class GpuTexture {
}
