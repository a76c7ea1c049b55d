// Stand-in for Minecraft's VertexFormats / DefaultVertexFormat (class_290): the entity vertex layout.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexFormat;

public class class_290 {
    /** POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL / NEW_ENTITY */
    public static final VertexFormat field_1580 = new VertexFormat();
}
