// Stand-in for Minecraft's VertexConsumer (class_4588): receives vertices attribute by attribute; each vertex call starts a new vertex.
package net.minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface class_4588 {
    /** vertex(x, y, z) */
    class_4588 method_22912(float x, float y, float z);

    /** color(r, g, b, a), 0..255 */
    class_4588 method_1336(int red, int green, int blue, int alpha);

    /** texture(u, v) */
    class_4588 method_22913(float u, float v);

    /** overlay(packed) */
    class_4588 method_22922(int overlay);

    /** light(packed) */
    class_4588 method_60803(int light);

    /** normal(x, y, z) */
    class_4588 method_22914(float x, float y, float z);

    /** vertex(matrix, x, y, z): the position transformed by the matrix. */
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f pos = matrix.transformPosition(x, y, z, new Vector3f());
        return method_22912(pos.x, pos.y, pos.z);
    }

    /** color(r, g, b, a), 0..1 */
    default class_4588 method_22915(float red, float green, float blue, float alpha) {
        return method_1336((int) (red * 255.0f), (int) (green * 255.0f), (int) (blue * 255.0f), (int) (alpha * 255.0f));
    }

    /** normal(entry, x, y, z): the normal transformed by the entry's normal matrix and normalised. */
    default class_4588 method_60831(class_4587.class_4665 entry, float x, float y, float z) {
        Vector3f normal = entry.method_23762().transform(x, y, z, new Vector3f());
        if (normal.lengthSquared() > 0.0f) {
            normal.normalize();
        }
        return method_22914(normal.x, normal.y, normal.z);
    }
}
