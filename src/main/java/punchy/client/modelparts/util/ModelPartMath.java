package punchy.client.modelparts.util;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_630;

import org.joml.Matrix4f;

import punchy.client.access.TransformablePart;
import punchy.mixin.client.accessor.ModelPartAccessor;

/**
 * Matrix helpers for model parts. All matrices are in model pixels, the unit of a part's pivot.
 */
public final class ModelPartMath {
    private ModelPartMath() {
    }

    /**
     * The part's local transform as a new matrix. An explicit transform wins and is copied;
     * otherwise it is the pivot, then rotations in Z, Y, X order, then scale.
     */
    public static Matrix4f getLocalMatrix(class_630 part) {
        if (part instanceof TransformablePart transformable) {
            Matrix4f explicit = transformable.punchy$getExplicitTransform();
            if (explicit != null) {
                return new Matrix4f(explicit);
            }
        }
        return new Matrix4f()
                .translate(part.field_3657, part.field_3656, part.field_3655)
                .rotateZ(part.field_3674)
                .rotateY(part.field_3675)
                .rotateX(part.field_3654)
                .scale(part.field_37938, part.field_37939, part.field_37940);
    }

    /**
     * The world matrix of every bone under the given top-level parts, keyed by bone name:
     * root times the chain of local matrices down to the bone. Children are found through
     * ModelPartAccessor, under the names their parent lists them by.
     */
    public static Map<String, Matrix4f> worldMatrices(Map<String, class_630> roots, Matrix4f root) {
        Map<String, Matrix4f> out = new HashMap<>();
        for (Map.Entry<String, class_630> entry : roots.entrySet()) {
            collectWorld(entry.getKey(), entry.getValue(), root, out);
        }
        return out;
    }

    private static void collectWorld(String name, class_630 part, Matrix4f parentWorld, Map<String, Matrix4f> out) {
        Matrix4f world = new Matrix4f(parentWorld).mul(getLocalMatrix(part));
        out.put(name, world);
        for (Map.Entry<String, class_630> child : ((ModelPartAccessor) part).punchy$getChildren().entrySet()) {
            collectWorld(child.getKey(), child.getValue(), world, out);
        }
    }
}
