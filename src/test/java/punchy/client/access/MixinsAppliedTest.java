package punchy.client.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_10444;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_759;
import net.minecraft.class_804;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import punchy.TestGame;
import punchy.mixin.client.accessor.ItemInHandRendererInvoker;
import punchy.mixin.client.accessor.ItemStackRenderStateAccessor;
import punchy.mixin.client.accessor.ItemStackRenderStateLayerAccessor;
import punchy.mixin.client.accessor.ModelPartAccessor;

/** The ModelPart mixin and the accessors, applied by the Mixin class loader to the stand-in game. */
class MixinsAppliedTest {
    /** The first vertex drawn: the cube's top face starts at its corner (1, 0, 1) in pixels. */
    private static class_4597.Vertex firstVertex(class_630 part) {
        class_4597.class_4598 buffer = new class_4597.class_4598();
        part.method_22698(new class_4587(), buffer.getBuffer(null), 0, 0);
        return buffer.vertices(null).get(0);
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
        assertSame(explicit, transformable.punchy$getExplicitTransform());

        // Resetting the pose drops it: the part draws at its rest pivot again, 8 pixels along x.
        part.method_41923();
        assertEquals(9f / 16f, firstVertex(part).x, 1e-5f);
    }

    @Test
    void accessorsReadWhatTheGameHolds(@TempDir Path runDir) {
        class_310 client = TestGame.start(runDir);
        class_630 child = new class_630(new ArrayList<>(), new HashMap<>());
        class_630 parent = new class_630(new ArrayList<>(), new HashMap<>(Map.of("blade", child)));
        assertSame(child, ((ModelPartAccessor) parent).punchy$getChildren().get("blade"));

        class_804 display = new class_804(new Vector3f(0f, 90f, 0f), new Vector3f(0.1f, 0f, 0f), new Vector3f(1f, 1f, 1f));
        EnumMap<class_811, class_804> perContext = new EnumMap<>(class_811.class);
        perContext.put(class_811.field_4322, display);
        client.itemModelManager.idleTransforms.put(class_1802.field_20391, perContext);
        class_10444 state = new class_10444();
        client.itemModelManager.method_65597(state, new class_1799(class_1802.field_20391), class_811.field_4322, client.field_1724);
        ItemStackRenderStateAccessor stateAccess = (ItemStackRenderStateAccessor) state;
        assertEquals(1, stateAccess.punchy$getActiveLayerCount());
        assertSame(display, ((ItemStackRenderStateLayerAccessor) stateAccess.punchy$getLayers()[0]).punchy$getTransform());

        class_759 hands = client.field_1773.field_4012;
        class_1799 map = new class_1799(class_1802.field_8204);
        ((ItemInHandRendererInvoker) hands).punchy$renderMap(new class_4587(), new class_4597.class_4598(), 7, map);
        assertEquals("map", hands.drawn.get(hands.drawn.size() - 1).kind());
        assertSame(map, hands.drawn.get(hands.drawn.size() - 1).stack());
    }
}
