// Stand-in for Minecraft's Transformation / ItemTransform (class_804): an item display transform (rotation in degrees, translation, scale).
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_804 {
    public static final class_804 field_4284 = new class_804(new Vector3f(), new Vector3f(), new Vector3f(1.0f, 1.0f, 1.0f));   // IDENTITY
    public final Vector3f field_4287;   // rotation
    public final Vector3f field_4286;   // translation
    public final Vector3f field_4285;   // scale

    public class_804(Vector3f rotation, Vector3f translation, Vector3f scale) {
        this.field_4287 = new Vector3f(rotation);
        this.field_4286 = new Vector3f(translation);
        this.field_4285 = new Vector3f(scale);
    }

    /** apply: translate, rotate X·Y·Z, scale; mirrored in X (and in Y/Z rotation) for the left hand. */
    public void method_3392(boolean leftHanded, class_4587 matrices) {
        if (this == field_4284) {
            return;
        }
        float sign = leftHanded ? -1.0f : 1.0f;
        float rx = field_4287.x * ((float) Math.PI / 180.0f);
        float ry = field_4287.y * ((float) Math.PI / 180.0f) * sign;
        float rz = field_4287.z * ((float) Math.PI / 180.0f) * sign;
        matrices.method_46416(sign * field_4286.x, field_4286.y, field_4286.z);
        matrices.method_22907(new Quaternionf().rotationXYZ(rx, ry, rz));
        matrices.method_22905(field_4285.x, field_4285.y, field_4285.z);
    }
}
