// Stand-in for Blaze3D's GpuTexture: a named texture handle that keeps the sampling state set on it.
package com.mojang.blaze3d.textures;

public class GpuTexture {
    private final String label;
    /** Sampling state, set through AbstractTexture.setFilter / setClamp. */
    public boolean linearFilter;
    public boolean mipmaps;
    public boolean clamp;

    public GpuTexture(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
