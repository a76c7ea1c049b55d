// Stand-in for Minecraft's ModelPart (class_630): a posed node of boxes with named children; rotate/render multiply the pose stack by its local transform.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.stream.Stream;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Has no flag that hides a part's own boxes while still drawing its children, unlike the game's
 * ModelPart; only the visible flag affects rendering here.
 */
public class class_630 {
    public float field_3657, field_3656, field_3655;   // pivotX / pivotY / pivotZ (model pixels)
    public float field_3654, field_3675, field_3674;   // pitch / yaw / roll (radians)
    public float field_37938 = 1.0f, field_37939 = 1.0f, field_37940 = 1.0f;   // x / y / z scale
    public boolean field_3665 = true;   // visible
    private final List<class_628> field_3663;   // cuboids
    private final Map<String, class_630> field_3661;   // children
    private class_5603 field_37941 = new class_5603(0, 0, 0, 0, 0, 0, 1, 1, 1);   // default transform

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = children;
    }

    /** getChild */
    public class_630 method_32086(String name) {
        class_630 child = field_3661.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** traverse: this part and all its descendants */
    public Stream<class_630> method_32088() {
        return Stream.concat(Stream.of(this), field_3661.values().stream().flatMap(class_630::method_32088));
    }

    /** getTransform: the current pose */
    public class_5603 method_32084() {
        return new class_5603(field_3657, field_3656, field_3655, field_3654, field_3675, field_3674, field_37938, field_37939, field_37940);
    }

    /** setTransform */
    public void method_32085(class_5603 transform) {
        field_3657 = transform.pivotX;
        field_3656 = transform.pivotY;
        field_3655 = transform.pivotZ;
        field_3654 = transform.pitch;
        field_3675 = transform.yaw;
        field_3674 = transform.roll;
        field_37938 = transform.xScale;
        field_37939 = transform.yScale;
        field_37940 = transform.zScale;
    }

    /** setDefaultTransform: the pose resetTransform returns to */
    public void method_41918(class_5603 transform) {
        field_37941 = transform;
    }

    /** resetTransform / resetPose */
    public void method_41923() {
        method_32085(field_37941);
    }

    /** rotate / translateAndRotate: the local transform, translate(pivot / 16), rotate Z·Y·X, scale. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0f, field_3656 / 16.0f, field_3655 / 16.0f);
        if (field_3654 != 0.0f || field_3675 != 0.0f || field_3674 != 0.0f) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0f || field_37939 != 1.0f || field_37940 != 1.0f) {
            matrices.method_22905(field_37938, field_37939, field_37940);
        }
    }

    /** render: this part's boxes and then its children, under its local transform; nothing when hidden. */
    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_22699(matrices, vertices, light, overlay, -1);
    }

    /** render with a colour (ARGB) given to every vertex. */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665 || (field_3663.isEmpty() && field_3661.isEmpty())) {
            return;
        }
        matrices.method_22903();
        method_22703(matrices);
        for (class_628 cuboid : field_3663) {
            cuboid.render(matrices.method_23760(), vertices, light, overlay, color);
        }
        for (class_630 child : field_3661.values()) {
            child.method_22699(matrices, vertices, light, overlay, color);
        }
        matrices.method_22909();
    }

    /** Cuboid / Cube: a box in model pixels with box-unwrapped texture coordinates. */
    public static class class_628 {
        private final Quad[] quads;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                float extraX, float extraY, float extraZ, boolean mirror, float textureWidth, float textureHeight, Set<class_2350> sides) {
            float x0 = x - extraX, y0 = y - extraY, z0 = z - extraZ;
            float x1 = x + sizeX + extraX, y1 = y + sizeY + extraY, z1 = z + sizeZ + extraZ;
            if (mirror) {
                float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            float[] p1 = {x0, y0, z0}, p2 = {x1, y0, z0}, p3 = {x1, y1, z0}, p4 = {x0, y1, z0};
            float[] p5 = {x0, y0, z1}, p6 = {x1, y0, z1}, p7 = {x1, y1, z1}, p8 = {x0, y1, z1};
            float j = u, k = u + sizeZ, l = u + sizeZ + sizeX, m = u + sizeZ + sizeX + sizeX;
            float n = u + sizeZ + sizeX + sizeZ, o = u + sizeZ + sizeX + sizeZ + sizeX;
            float p = v, q = v + sizeZ, r = v + sizeZ + sizeY;
            List<Quad> built = new ArrayList<>();
            float w = textureWidth, h = textureHeight;
            if (sides.contains(class_2350.field_11033)) built.add(new Quad(new float[][]{p6, p5, p1, p2}, k, p, l, q, w, h, mirror, 0, -1, 0));
            if (sides.contains(class_2350.field_11036)) built.add(new Quad(new float[][]{p3, p4, p8, p7}, l, q, m, p, w, h, mirror, 0, 1, 0));
            if (sides.contains(class_2350.field_11039)) built.add(new Quad(new float[][]{p1, p5, p8, p4}, j, q, k, r, w, h, mirror, -1, 0, 0));
            if (sides.contains(class_2350.field_11043)) built.add(new Quad(new float[][]{p2, p1, p4, p3}, k, q, l, r, w, h, mirror, 0, 0, -1));
            if (sides.contains(class_2350.field_11034)) built.add(new Quad(new float[][]{p6, p2, p3, p7}, l, q, n, r, w, h, mirror, 1, 0, 0));
            if (sides.contains(class_2350.field_11035)) built.add(new Quad(new float[][]{p5, p6, p7, p8}, n, q, o, r, w, h, mirror, 0, 0, 1));
            this.quads = built.toArray(new Quad[0]);
        }

        void render(class_4587.class_4665 entry, class_4588 vertices, int light, int overlay, int color) {
            Matrix4f pose = entry.method_23761();
            Vector3f pos = new Vector3f();
            for (Quad quad : quads) {
                for (int i = 0; i < 4; i++) {
                    pose.transformPosition(quad.pos[i][0] / 16.0f, quad.pos[i][1] / 16.0f, quad.pos[i][2] / 16.0f, pos);
                    // Each vertex is written attribute by attribute, where the game passes
                    // position, colour, uv, overlay, light and normal in a single call.
                    vertices.method_22912(pos.x, pos.y, pos.z).method_1336(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24)
                            .method_22913(quad.uv[i][0], quad.uv[i][1]).method_22922(overlay).method_60803(light)
                            .method_60831(entry, quad.normal.x, quad.normal.y, quad.normal.z);
                }
            }
        }
    }

    /** One face: four corners (model pixels) with their uv, in the game's winding. */
    private static final class Quad {
        final float[][] pos;
        final float[][] uv = new float[4][];
        final Vector3f normal;

        Quad(float[][] corners, float u1, float v1, float u2, float v2, float w, float h, boolean flip, float nx, float ny, float nz) {
            float[][] texture = {{u2 / w, v1 / h}, {u1 / w, v1 / h}, {u1 / w, v2 / h}, {u2 / w, v2 / h}};
            this.pos = flip ? new float[][]{corners[3], corners[2], corners[1], corners[0]} : corners;
            for (int i = 0; i < 4; i++) {
                uv[i] = flip ? texture[3 - i] : texture[i];
            }
            this.normal = new Vector3f(flip ? -nx : nx, ny, nz);
        }
    }
}
