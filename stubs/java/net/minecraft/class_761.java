// Stand-in for Minecraft's WorldRenderer / LevelRenderer (class_761): the packed lightmap coordinates at a block.
package net.minecraft;

public class class_761 {
    /** getLightmapCoordinates: sky light in bits 20+, block light in bits 4+. */
    public static int method_23794(class_1920 world, class_2338 pos) {
        int sky = world.method_8314(class_1944.field_9284, pos);
        int block = world.method_8314(class_1944.field_9282, pos);
        return sky << 20 | block << 4;
    }
}
