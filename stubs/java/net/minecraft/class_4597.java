// Stand-in for Minecraft's VertexConsumerProvider / MultiBufferSource (class_4597), with class_4598 Immediate / BufferSource recording what is drawn.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** Immediate / BufferSource: keeps, per render layer in first-use order, every vertex written to it. */
    class class_4598 implements class_4597 {
        private final Map<class_1921, List<Vertex>> recorded = new LinkedHashMap<>();

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return new Recorder(recorded.computeIfAbsent(layer, key -> new ArrayList<>()));
        }

        /** The layers drawn so far, in first-use order, with their vertices. */
        public Map<class_1921, List<Vertex>> recorded() {
            return Collections.unmodifiableMap(recorded);
        }
    }

    /** One written vertex: its position and its colour's alpha (0..255), what the launcher shows of it. */
    final class Vertex {
        public float x, y, z;
        public int alpha = 255;
    }

    /** Each vertex call appends a vertex; a colour call sets its alpha; its uv, overlay, light and normal are not kept. */
    final class Recorder implements class_4588 {
        private final List<Vertex> out;

        private Recorder(List<Vertex> out) {
            this.out = out;
        }

        private Vertex last() {
            if (out.isEmpty()) {
                throw new IllegalStateException("Not building a vertex");
            }
            return out.get(out.size() - 1);
        }

        @Override
        public class_4588 method_22912(float x, float y, float z) {
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            out.add(vertex);
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            last().alpha = alpha;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_22922(int overlay) {
            return this;
        }

        @Override
        public class_4588 method_60803(int light) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            return this;
        }
    }
}
