package punchy.client.access;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** The ModelPart mixin, applied by the Mixin class loader to the stand-in game. */
class MixinsAppliedTest {
    /** The first vertex drawn: the cube's top face starts at its corner (1, 0, 1) in pixels. */
    private static class_4597.Vertex firstVertex(class_630 part) {
        class_4597.class_4598 buffer = new class_4597.class_4598();
        part.method_22698(new class_4587(), buffer.getBuffer(null), 0, 0);
        return buffer.recorded().get(null).get(0);
    }

    @Test
    void explicitTransformReplacesOwnPoseWhenDrawn() {
        List<class_630.class_628> cube = List.of(new class_630.class_628(0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, false, 16, 16,
                EnumSet.of(class_2350.field_11033)));
        class_630 part = new class_630(new ArrayList<>(cube), new HashMap<>());
        part.field_3657 = 8f;
        part.method_41918(part.method_32084());
        part.field_3654 = 1f;
        TransformablePart transformable = (TransformablePart) part;
        // Pixels: 16 up, then a quarter turn about y, so the corner (1, 0, 1) goes to (1, 16, -1).
        Matrix4f explicit = new Matrix4f().translation(0f, 16f, 0f).rotateY((float) Math.PI / 2f);
        transformable.punchy$setExplicitTransform(explicit);

        class_4597.Vertex v = firstVertex(part);
        Vector3f expected = explicit.transformPosition(1f, 0f, 1f, new Vector3f()).div(16f);
        assertEquals(expected.x, v.x, 1e-5f);
        assertEquals(expected.y, v.y, 1e-5f);
        assertEquals(expected.z, v.z, 1e-5f);

        // Resetting the pose drops it: the part draws at its rest pivot again, 8 pixels along x.
        part.method_41923();
        assertEquals(9f / 16f, firstVertex(part).x, 1e-5f);
    }
}
