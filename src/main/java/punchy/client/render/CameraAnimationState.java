package punchy.client.render;

import net.minecraft.class_5603;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import punchy.client.access.TransformablePart;
import punchy.client.modelparts.util.ModelPartMath;

/**
 * The animated camera bone of the latest frame: how far the clips moved and turned it from its
 * rest pose. The first-person renderer reads it at the start of the next frame to counter the
 * camera motion on the hands.
 */
public final class CameraAnimationState {
    private static boolean active;
    private static final Vector3f OFFSET = new Vector3f();
    private static final Quaternionf ROTATION = new Quaternionf();

    private CameraAnimationState() {
    }

    /**
     * Records the part's pose relative to its rest pose. The rest pose is read by resetting the
     * part and putting its pose (and any explicit transform) back afterwards. A null part, or one
     * at rest, leaves the state inactive.
     */
    public static void update(class_630 cameraPart) {
        if (cameraPart == null) {
            active = false;
            return;
        }
        TransformablePart transformable = cameraPart instanceof TransformablePart part ? part : null;
        Matrix4f explicit = transformable != null ? transformable.punchy$getExplicitTransform() : null;
        class_5603 posed = cameraPart.method_32084();
        Matrix4f posedLocal = ModelPartMath.getLocalMatrix(cameraPart);
        cameraPart.method_41923();
        Matrix4f rest = ModelPartMath.getLocalMatrix(cameraPart);
        cameraPart.method_32085(posed);
        if (transformable != null) transformable.punchy$setExplicitTransform(explicit);

        Matrix4f delta = rest.invert().mul(posedLocal);
        // Pixels to blocks.
        delta.getTranslation(OFFSET).mul(1f / 16f);
        delta.getUnnormalizedRotation(ROTATION).normalize();
        active = OFFSET.lengthSquared() > 1.0e-10f || Math.abs(Math.abs(ROTATION.w) - 1f) > 1.0e-6f;
    }

    public static boolean isActive() {
        return active;
    }

    /**
     * The camera bone's offset from rest, in blocks.
     */
    public static Vector3f offset() {
        return new Vector3f(OFFSET);
    }

    public static Quaternionf rotation() {
        return new Quaternionf(ROTATION);
    }
}
