// Stand-in for Minecraft's MatrixStack / PoseStack (class_4587): a stack of position and normal matrices (JOML).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** push */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
    }

    /** pop */
    public void method_22909() {
        if (stack.size() == 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        stack.removeLast();
    }

    /** peek: the live top entry */
    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** translate */
    public void method_46416(float x, float y, float z) {
        stack.getLast().position.translate(x, y, z);
    }

    /** scale; the normal matrix gets the inverse scale (normals are normalised when written). */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.getLast();
        top.position.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0.0f || y < 0.0f || z < 0.0f) {
                top.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
            }
            return;
        }
        top.normal.scale(1.0f / x, 1.0f / y, 1.0f / z);
    }

    /** multiply(Quaternionf) */
    public void method_22907(Quaternionf rotation) {
        class_4665 top = stack.getLast();
        top.position.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** multiplyPositionMatrix: the normal matrix follows the matrix's rotation part. */
    public void method_34425(Matrix4f matrix) {
        class_4665 top = stack.getLast();
        top.position.mul(matrix);
        top.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    /** Entry / Pose: one level of the stack. */
    public static final class class_4665 {
        private final Matrix4f position;
        private final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        /** getPositionMatrix (live) */
        public Matrix4f method_23761() {
            return position;
        }

        /** getNormalMatrix (live) */
        public Matrix3f method_23762() {
            return normal;
        }
    }
}
