// Stand-in for Blaze3D's RenderPipeline: an immutable description of shaders and fixed-function state, built from snippets.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

public class RenderPipeline {
    private final Builder state;

    private RenderPipeline(Builder state) {
        this.state = state;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.state());
        }
        return builder;
    }

    @Override
    public String toString() {
        return state.location;
    }

    /** A reusable part of a pipeline description; later settings override earlier ones. */
    public record Snippet(Builder state) {
    }

    public static class Builder {
        private String location;
        private String vertexShader;
        private String fragmentShader;
        private final List<String> defines = new ArrayList<>();
        private final List<String> samplers = new ArrayList<>();
        private BlendFunction blend;
        private boolean depthWrite = true;
        private DepthTestFunction depthTest = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private boolean cull = true;
        private VertexFormat vertexFormat;
        private VertexFormat.class_5596 mode;

        /**
         * The stub copies depthWrite, depthTest and cull unconditionally, so applying a snippet
         * that never set them restores the defaults. The game's builder keeps only the values a
         * snippet actually set.
         */
        private void apply(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            defines.addAll(other.defines);
            samplers.addAll(other.samplers);
            if (other.blend != null) blend = other.blend;
            depthWrite = other.depthWrite;
            depthTest = other.depthTest;
            cull = other.cull;
            if (other.vertexFormat != null) {
                vertexFormat = other.vertexFormat;
                mode = other.mode;
            }
        }

        private Builder copy() {
            Builder copy = new Builder();
            copy.apply(this);
            return copy;
        }

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String vertexShader) {
            this.vertexShader = vertexShader;
            return this;
        }

        public Builder withFragmentShader(String fragmentShader) {
            this.fragmentShader = fragmentShader;
            return this;
        }

        public Builder withShaderDefine(String define) {
            defines.add(define);
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withDepthWrite(boolean depthWrite) {
            this.depthWrite = depthWrite;
            return this;
        }

        public Builder withDepthTestFunction(DepthTestFunction depthTest) {
            this.depthTest = depthTest;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexFormat(VertexFormat vertexFormat, VertexFormat.class_5596 mode) {
            this.vertexFormat = vertexFormat;
            this.mode = mode;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(copy());
        }

        /**
         * Only a missing location throws in this stub, whereas the game's build also throws when a
         * shader or the vertex format is missing.
         */
        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("Missing location");
            }
            return new RenderPipeline(copy());
        }
    }
}
