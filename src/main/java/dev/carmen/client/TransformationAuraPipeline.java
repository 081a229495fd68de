/*
 * Builds the translucent, emissive aura pipeline from one shader pair, with the caller choosing
 * its location and whether the XIAO_AURA variant is compiled.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Translucent emissive pipeline for the transformation aura, drawn without
 * culling or depth writes. {@code orangeFire} adds the XIAO_AURA define.
 */
final class TransformationAuraPipeline {
    /**
     * Depth is tested but not written, so the aura is hidden behind solid geometry yet never
     * blocks anything drawn after it. Both windings render because culling is off.
     */
    static RenderPipeline create(final String location, final boolean orangeFire) {
        final RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(Identifier.parse(location))
                .withVertexShader(Identifier.parse("carmen:core/transformation_aura"))
                .withFragmentShader(Identifier.parse("carmen:core/transformation_aura"))
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false));
        // The define is added only for the orange variant, so two pipelines can share one shader
        // source.
        if (orangeFire) {
            builder.withShaderDefine("XIAO_AURA");
        }
        return builder.build();
    }

    /**
     * Only the static factory is meant to be used.
     */
    private TransformationAuraPipeline() {
    }
}
