// Stand-in for Minecraft's SpriteAtlasTexture / TextureAtlas (class_1059): hands out sprites, each in the next cell of a 16×16 grid.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1059 {
    public static final class_2960 field_5275 = class_2960.method_60655("minecraft", "textures/atlas/blocks.png");   // BLOCK_ATLAS_TEXTURE

    private static final int GRID = 16;
    private final Map<class_2960, class_1058> sprites = new LinkedHashMap<>();

    /** getSprite: sprites are placed in request order; the stand-in has no stitching. */
    public class_1058 method_4608(class_2960 id) {
        return sprites.computeIfAbsent(id, key -> {
            int slot = sprites.size();
            float cell = 1.0f / GRID;
            float u = (slot % GRID) * cell;
            float v = (slot / GRID % GRID) * cell;
            return new class_1058(key, u, u + cell, v, v + cell);
        });
    }
}
