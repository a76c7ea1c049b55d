// Stand-in for Blaze3D's VertexFormat (with class_5596 DrawMode / Mode): a vertex layout, one object per layout.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    /** DrawMode / Mode: how vertices group into primitives. */
    public enum class_5596 {
        field_27382
    }
}
