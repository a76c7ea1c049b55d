// Stand-in for Minecraft's OverlayTexture (class_4608): packs the (u, v) overlay coordinates a vertex carries.
package net.minecraft;

public class class_4608 {
    /** DEFAULT_UV: no hurt flash, no white flash. */
    public static final int field_21444 = method_23625(0, 10);

    /** packUv */
    public static int method_23625(int u, int v) {
        return u | v << 16;
    }
}
