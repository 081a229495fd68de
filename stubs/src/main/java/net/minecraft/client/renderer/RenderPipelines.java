// Stand-in for Minecraft's RenderPipelines: the shared snippets and built-in pipelines the mod builds on or draws with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class RenderPipelines {
    /**
     * Only a few of the game's render pipelines and snippets are given here; the game's class
     * defines many more, such as the terrain and line pipelines.
     */
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder()
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = entity().withSampler("Sampler2").buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET = entity().withShaderDefine("EMISSIVE").buildSnippet();
    public static final RenderPipeline.Snippet GUI_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .buildSnippet();
    public static final RenderPipeline GUI = RenderPipeline.builder(GUI_SNIPPET)
            .withLocation("pipeline/gui")
            .withVertexShader("core/gui")
            .withFragmentShader("core/gui")
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GUI_SNIPPET)
            .withLocation("pipeline/gui_textured")
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withSampler("Sampler0")
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();
    public static final RenderPipeline ENTITY_CUTOUT = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation("pipeline/entity_cutout")
            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .build();
    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation("pipeline/entity_cutout_no_cull")
            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .withCull(false)
            .build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation("pipeline/entity_translucent")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .build();
    public static final RenderPipeline GLINT = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withLocation("pipeline/glint")
            .withVertexShader("core/glint")
            .withFragmentShader("core/glint")
            .withSampler("Sampler0")
            .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
            .build();

    private RenderPipelines() {
    }

    /** What the entity snippets share: the entity shaders, the texture sampler and the entity vertex layout. */
    private static RenderPipeline.Builder entity() {
        return RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withSampler("Sampler0")
                .withVertexFormat(DefaultVertexFormat.ENTITY, VertexFormat.Mode.QUADS);
    }
}
