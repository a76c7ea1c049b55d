// Stand-in for Blaze3D's VertexFormat (with class_5596 DrawMode / Mode): the ordered attribute names of a vertex.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<String> attributeNames;

    public VertexFormat(List<String> attributeNames) {
        this.attributeNames = List.copyOf(attributeNames);
    }

    public List<String> getElementAttributeNames() {
        return attributeNames;
    }

    /** DrawMode / Mode: how vertices group into primitives. */
    public enum class_5596 {
        field_27382
    }
}
