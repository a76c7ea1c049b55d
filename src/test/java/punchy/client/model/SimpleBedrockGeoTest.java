/*
 * Writes a small .geo.json into a test pack, loads it with SimpleBedrockGeo.loadParts through a
 * started game's resource manager, and checks the returned parts by bone name. Each child's offset
 * is taken from its parent's pivot, and rotations in degrees become radians. The test also checks
 * that a reset returns a part to its loaded values. The drawn cube's vertices are then measured in
 * pixels against the expected box.
 */
package punchy.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static punchy.client.modelparts.ModelPartsSystemTest.pack;
import static punchy.client.modelparts.ModelPartsSystemTest.write;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.mixin.client.accessor.ModelPartAccessor;

/** Bones of a .geo.json become parts in the clips' axes: position (x, -z, -y), grips (-x, -z, y), rotation (x, -z, y). */
class SimpleBedrockGeoTest {
    private static void assertVector(float x, float y, float z, float ax, float ay, float az) {
        // Vectors are compared by distance within 1e-5, so rounding from the radian conversion and
        // the float arithmetic does not fail the test.
        assertEquals(0f, new Vector3f(x, y, z).distance(ax, ay, az), 1e-5f);
    }

    @Test
    void bonesBecomePartsRelativeToTheirParents(@TempDir Path runDir) throws IOException {
        write(pack(runDir).resolve("geo/test.geo.json"), """
                {"minecraft:geometry": [{"description": {"texture_width": 32, "texture_height": 32}, "bones": [
                  {"name": "root", "pivot": [2, 3, 4], "rotation": [10, 20, 30]},
                  {"name": "child", "parent": "root", "pivot": [3, 5, 9], "cubes": [{"origin": [3, 5, 9], "size": [1, 2, 3], "uv": [0, 0]}]},
                  {"name": "right_itemgrip", "parent": "root", "pivot": [4, 6, 5]}]}]}""");
        Map<String, class_630> parts = SimpleBedrockGeo.loadParts(TestGame.start(runDir).method_1478(),
                class_2960.method_60655("punchy", "geo/test.geo.json"));

        class_630 root = parts.get("root");
        // The root has no parent, so its pivot (2, 3, 4) maps directly by (x, -z, -y) to (2, -4,
        // -3).
        assertVector(2, -4, -3, root.field_3657, root.field_3656, root.field_3655);
        // Rotation (10, 20, 30) degrees becomes (10, -30, 20) by (x, -z, y), then radians.
        assertVector((float) Math.toRadians(10), (float) Math.toRadians(-30), (float) Math.toRadians(20),
                root.field_3654, root.field_3675, root.field_3674);
        class_630 child = parts.get("child");
        // The child's pivot minus the root's is (3-2, 5-3, 9-4) = (1, 2, 5), which maps to (1, -5,
        // -2).
        assertVector(1, -5, -2, child.field_3657, child.field_3656, child.field_3655);
        class_630 grip = parts.get("right_itemgrip");
        // The grip's pivot minus the root's is (2, 3, 1), which the grip mapping (-x, -z, y) turns
        // into (-2, -1, 3).
        assertVector(-2, -1, 3, grip.field_3657, grip.field_3656, grip.field_3655);
        // The same child object is also reachable from the root's children map, so the hierarchy
        // is linked and not flattened.
        assertEquals(child, ((ModelPartAccessor) root).punchy$getChildren().get("child"));

        // The rest pose is what a reset returns to.
        child.field_3657 = 9f;
        child.method_41923();
        // 1 is the value loaded above, so the reset undid the manual change to 9.
        assertEquals(1f, child.field_3657);

        // The cube, 1 x 2 x 3 (uv [0, 0] of 32 x 32) at the bone's pivot, spans x 0..1, y -3..0, z -2..0 pixels in the bone's axes.
        class_4597.class_4598 buffer = new class_4597.class_4598();
        ((ModelPartAccessor) child).punchy$getChildren().get("cubes").method_22698(new class_4587(), buffer.getBuffer(null), 0, 0);
        // Starting from the float extremes lets the first vertex set both bounds.
        Vector3f min = new Vector3f(Float.MAX_VALUE);
        Vector3f max = new Vector3f(-Float.MAX_VALUE);
        // The vertices are filed under the null layer key, because getBuffer(null) was the
        // consumer passed to the draw call.
        for (class_4597.Vertex v : buffer.recorded().get(null)) {
            // Scaling by 16 turns the drawn coordinates into the pixel units of the expected
            // bounds.
            min.min(new Vector3f(v.x, v.y, v.z).mul(16f));
            max.max(new Vector3f(v.x, v.y, v.z).mul(16f));
        }
        assertEquals(0f, min.distance(0f, -3f, -2f), 1e-4f);
        assertEquals(0f, max.distance(1f, 0f, 0f), 1e-4f);
    }
}
