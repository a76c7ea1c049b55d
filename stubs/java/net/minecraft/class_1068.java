// Stand-in for Minecraft's DefaultSkinHelper / DefaultPlayerSkin (class_1068): the default (Steve) skin texture.
package net.minecraft;

public class class_1068 {
    private static final class_2960 TEXTURE = class_2960.method_60655("minecraft", "textures/entity/player/wide/steve.png");

    /** getTexture / getDefaultTexture */
    public static class_2960 method_4649() {
        return TEXTURE;
    }
}
