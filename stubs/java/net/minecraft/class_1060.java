// Stand-in for Minecraft's TextureManager (class_1060): one texture object per id, created on first request.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.textures.GpuTexture;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    /** getTexture */
    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, key -> new class_1044(new GpuTexture()));
    }
}
