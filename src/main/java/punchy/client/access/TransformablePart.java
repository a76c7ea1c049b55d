package punchy.client.access;

import org.joml.Matrix4f;

/**
 * Mixed into class_630 (ModelPart). An explicit transform, when set, replaces the part's own local
 * transform (pivot, rotation and scale) when the part is drawn. It is in model pixels, like the
 * pivot fields.
 */
public interface TransformablePart {
    /**
     * The stored matrix itself, not a copy, or null when none is set.
     */
    Matrix4f punchy$getExplicitTransform();

    /**
     * Stores the matrix as given; null clears it.
     */
    void punchy$setExplicitTransform(Matrix4f transform);
}
