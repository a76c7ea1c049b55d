// Stand-in for Minecraft's ItemRenderState / ItemStackRenderState (class_10444): the resolved layers of one item draw, each with its display transform.
package net.minecraft;

import java.util.Arrays;

public class class_10444 {
    boolean field_55338;   // leftHand
    private int field_55339;   // layerCount
    private class_10446[] field_55340 = new class_10446[0];   // layers
    /** The stand-in's item model the properties chose: idle, or cast / using while the condition holds; null when empty. */
    String model;

    /** clear */
    public void method_65605() {
        field_55338 = false;
        model = null;
        for (int i = 0; i < field_55339; i++) {
            field_55340[i].clear();
        }
        field_55339 = 0;
    }

    /** newLayer: reuses the layer objects between draws, as the game does. */
    public class_10446 method_65601() {
        if (field_55339 == field_55340.length) {
            field_55340 = Arrays.copyOf(field_55340, field_55339 + 1);
            field_55340[field_55339] = new class_10446();
        }
        return field_55340[field_55339++];
    }

    /** render: each layer under its own display transform. */
    public void method_65604(class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
        for (int i = 0; i < field_55339; i++) {
            field_55340[i].render(matrices, vertexConsumers, light, overlay, field_55338);
        }
    }

    /** LayerRenderState: one drawn layer; the stand-in's item mesh is a flat 1×1 sprite quad. */
    public class class_10446 {
        class_804 field_56967 = class_804.field_4284;   // transform
        class_1921 field_55347;   // renderLayer

        void clear() {
            field_56967 = class_804.field_4284;
            field_55347 = null;
        }

        void render(class_4587 matrices, class_4597 vertexConsumers, int light, int overlay, boolean leftHand) {
            if (field_55347 == null) {
                return;
            }
            matrices.method_22903();
            field_56967.method_3392(leftHand, matrices);
            matrices.method_46416(-0.5f, -0.5f, -0.5f);
            class_4587.class_4665 entry = matrices.method_23760();
            class_4588 consumer = vertexConsumers.getBuffer(field_55347);
            float[][] corners = {{0, 0, 0, 1}, {1, 0, 1, 1}, {1, 1, 1, 0}, {0, 1, 0, 0}};
            for (float[] c : corners) {
                consumer.method_22918(entry.method_23761(), c[0], c[1], 0.5f).method_1336(255, 255, 255, 255)
                        .method_22913(c[2], c[3]).method_22922(overlay).method_60803(light).method_60831(entry, 0.0f, 0.0f, 1.0f);
            }
            matrices.method_22909();
        }
    }
}
