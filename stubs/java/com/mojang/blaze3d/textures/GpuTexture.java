// Stand-in for Blaze3D's GpuTexture: a texture handle that keeps the sampling state set on it.
package com.mojang.blaze3d.textures;

public class GpuTexture {
    /** Sampling state, set through AbstractTexture.setFilter / setClamp. */
    public boolean linearFilter;
    public boolean mipmaps;
    public boolean clamp;
}
