package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * The assistant librarian's black and white shots: a camera-facing tracer from the muzzle to the
 * hit point and a flash at the muzzle, both fading out over a few ticks after each shot.
 */
final class SolemnLamentShootingRenderer {
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/solemn_lament_shot"))
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /** Ticks a shot stays visible. */
    private static final double SHOT_TICKS = 4.0;
    private static RenderType material;

    static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(PIPELINE);
            material = null;
        });
    }

    static void submit(FieryInvitationActorRenderer.State state, PoseStack pose, SubmitNodeCollector collector, Vec3 camera) {
        // Ages are infinite before the first shot, so nothing is drawn then.
        if (!(state.blackAge < SHOT_TICKS) && !(state.whiteAge < SHOT_TICKS)) return;
        if (material == null) {
            material = RenderType.create("carmen_solemn_lament_shot", RenderSetup.builder(PIPELINE).sortOnUpload().createRenderSetup());
        }
        // The pose stands at the actor's position, so world points are drawn relative to it.
        Vec3 actor = new Vec3(state.x, state.y, state.z);
        collector.submitCustomGeometry(pose, material, (matrix, buffer) -> {
            shot(matrix, buffer, actor, camera, state.blackOrigin, state.blackTarget, state.blackAge, 0x202020);
            shot(matrix, buffer, actor, camera, state.whiteOrigin, state.whiteTarget, state.whiteAge, 0xF4F4F4);
        });
    }

    private static void shot(PoseStack.Pose matrix, VertexConsumer buffer, Vec3 actor, Vec3 camera,
            Vec3 origin, Vec3 target, double age, int rgb) {
        if (!(age < SHOT_TICKS)) return;
        int color = (int) (255.0 * (1.0 - age / SHOT_TICKS)) << 24 | rgb;
        Vec3 toCamera = camera.subtract(origin);
        Vec3 along = target.subtract(origin);
        if (along.lengthSqr() > 1.0E-6) {
            // The tracer's width lies across both its direction and the view.
            Vec3 side = along.cross(toCamera);
            if (side.lengthSqr() > 1.0E-8) {
                side = side.normalize().scale(0.04);
                quad(matrix, buffer, actor, color, origin.add(side), target.add(side), target.subtract(side), origin.subtract(side));
            }
        }
        // The flash is a square facing the camera, shrinking as it fades.
        Vec3 view = toCamera.lengthSqr() > 1.0E-8 ? toCamera.normalize() : new Vec3(0.0, 0.0, 1.0);
        Vec3 right = view.cross(Math.abs(view.y) > 0.99 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0)).normalize();
        Vec3 up = right.cross(view);
        double size = 0.3 * (1.0 - 0.5 * age / SHOT_TICKS);
        right = right.scale(size);
        up = up.scale(size);
        quad(matrix, buffer, actor, color, origin.subtract(right).subtract(up), origin.add(right).subtract(up),
                origin.add(right).add(up), origin.subtract(right).add(up));
    }

    private static void quad(PoseStack.Pose matrix, VertexConsumer buffer, Vec3 actor, int color, Vec3... corners) {
        for (Vec3 corner : corners) {
            Vec3 local = corner.subtract(actor);
            buffer.addVertex(matrix.pose(), (float) local.x, (float) local.y, (float) local.z).setColor(color);
        }
    }

    private SolemnLamentShootingRenderer() {
    }
}
