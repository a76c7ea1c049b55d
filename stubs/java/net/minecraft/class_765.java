// Stand-in for Minecraft's LightmapTextureManager (class_765): the packed light value constants.
package net.minecraft;

public class class_765 {
    /** MAX_LIGHT_COORDINATE: block light 15 and sky light 15, packed. */
    public static final int field_32767 = 15728880;
}
