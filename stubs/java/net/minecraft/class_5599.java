// Stand-in for Minecraft's LoadedEntityModels / EntityModelSet (class_5599): bakes a fresh part tree for a model layer (the two player layers here).
package net.minecraft;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_5599 {
    /** getModelPart / bakeLayer */
    public class_630 method_32072(class_5601 layer) {
        // Only the two player layers resolve here; the game bakes any registered layer, while
        // every other layer throws here.
        if (layer.equals(class_5602.field_27577)) {
            return player(false);
        }
        if (layer.equals(class_5602.field_27581)) {
            return player(true);
        }
        throw new IllegalArgumentException("No model for layer " + layer);
    }

    /** The game's player geometry on a 64×64 skin: overlay boxes are 0.25 px larger (hat 0.5), children of their base part. */
    private static class_630 player(boolean slim) {
        float armWidth = slim ? 3.0f : 4.0f;
        float armY = slim ? 2.5f : 2.0f;
        Map<String, class_630> root = new LinkedHashMap<>();
        root.put("head", part(0, 0, 0, box(0, 0, -4, -8, -4, 8, 8, 8, 0),
                Map.of("hat", part(0, 0, 0, box(32, 0, -4, -8, -4, 8, 8, 8, 0.5f), Map.of()))));
        root.put("body", part(0, 0, 0, box(16, 16, -4, 0, -2, 8, 12, 4, 0),
                Map.of("jacket", part(0, 0, 0, box(16, 32, -4, 0, -2, 8, 12, 4, 0.25f), Map.of()))));
        root.put("right_arm", part(-5, armY, 0, box(40, 16, 1 - armWidth, -2, -2, armWidth, 12, 4, 0),
                Map.of("right_sleeve", part(0, 0, 0, box(40, 32, 1 - armWidth, -2, -2, armWidth, 12, 4, 0.25f), Map.of()))));
        root.put("left_arm", part(5, armY, 0, box(32, 48, -1, -2, -2, armWidth, 12, 4, 0),
                Map.of("left_sleeve", part(0, 0, 0, box(48, 48, -1, -2, -2, armWidth, 12, 4, 0.25f), Map.of()))));
        root.put("right_leg", part(-1.9f, 12, 0, box(0, 16, -2, 0, -2, 4, 12, 4, 0),
                Map.of("right_pants", part(0, 0, 0, box(0, 32, -2, 0, -2, 4, 12, 4, 0.25f), Map.of()))));
        root.put("left_leg", part(1.9f, 12, 0, box(16, 48, -2, 0, -2, 4, 12, 4, 0),
                Map.of("left_pants", part(0, 0, 0, box(0, 48, -2, 0, -2, 4, 12, 4, 0.25f), Map.of()))));
        return new class_630(List.of(), root);
    }

    private static class_630.class_628 box(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, float grow) {
        return new class_630.class_628(u, v, x, y, z, sizeX, sizeY, sizeZ, grow, grow, grow, false, 64, 64, EnumSet.allOf(class_2350.class));
    }

    private static class_630 part(float pivotX, float pivotY, float pivotZ, class_630.class_628 box, Map<String, class_630> children) {
        class_630 part = new class_630(List.of(box), children);
        part.field_3657 = pivotX;
        part.field_3656 = pivotY;
        part.field_3655 = pivotZ;
        part.method_41918(part.method_32084());
        return part;
    }
}
