// Stand-in for Blaze3D's BlendFunction: the source / destination blend factors of a pipeline.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String sourceColor, String destColor, String sourceAlpha, String destAlpha) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("SRC_ALPHA", "ONE_MINUS_SRC_ALPHA", "ONE", "ONE_MINUS_SRC_ALPHA");
}
