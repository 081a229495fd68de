/*
 * Three trail pipelines come from one shared builder on the emissive entity snippet; the two flame
 * variants swap in the carmen:core/xiao_fire fragment shader, and only the fire brush adds the
 * CHARGED_BRUSH define, so one shader source serves both flame styles.
 */
package dev.carmen.client.trail;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Weapon trail pipelines: the plain textured ribbon, the fire-brush ribbon and the authored flame
 * of forked thrusts. All are full-bright, translucent, double-sided and depth-tested without depth
 * writes, so overlapping layers blend.
 */
final class TrailPipeline {
    static final RenderPipeline PIPELINE = builder("weapon_trail").build();
    static final RenderPipeline FIRE_BRUSH = builder("weapon_trail_fire_brush")
            .withFragmentShader(Identifier.parse("carmen:core/xiao_fire"))
            .withShaderDefine("CHARGED_BRUSH")
            .build();
    static final RenderPipeline AUTHORED_FLAME = builder("weapon_trail_authored_flame")
            .withFragmentShader(Identifier.parse("carmen:core/xiao_fire"))
            .build();

    /**
     * Gives every pipeline a carmen:pipeline/ location plus the NO_OVERLAY and
     * NO_CARDINAL_LIGHTING defines, and returns the builder unbuilt so each caller can override
     * the fragment shader or add defines before build().
     */
    private static RenderPipeline.Builder builder(String name) {
        return RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(Identifier.parse("carmen:pipeline/" + name))
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withCull(false)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false));
    }

    private TrailPipeline() {
    }
}
