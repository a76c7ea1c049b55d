// Stand-in for Minecraft's RenderPipelines (class_10799): the emissive translucent entity pipeline.
package net.minecraft;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

public class class_10799 {
    /**
     * Declares only Sampler0; the game's entity snippet also declares the lightmap sampler,
     * Sampler2.
     */
    private static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder()
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withSampler("Sampler0")
            .withVertexFormat(class_290.field_1580, VertexFormat.class_5596.field_27382)
            .buildSnippet();

    /** ENTITY_TRANSLUCENT_EMISSIVE */
    public static final RenderPipeline field_56907 = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation("pipeline/entity_translucent_emissive")
            .withShaderDefine("EMISSIVE")
            .withBlend(BlendFunction.TRANSLUCENT)
            .withCull(false)
            .withDepthWrite(false)
            .build();
}
