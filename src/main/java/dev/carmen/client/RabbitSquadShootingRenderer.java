/*
 * Draws the short-lived visuals of a rabbit squad shot: a muzzle flash picked frame by frame from
 * the model's effect data, and a tracer quad stretched from the shot origin to its target and
 * turned toward the camera. register must hook the mod bus so both pipelines are registered before
 * submit draws with them. submit is called per render with the squad render state, the current
 * pose and collector, and the camera position. Both effects are timed from the same shot age in
 * milliseconds and submitted at collector order 2 through the shared vertex helpers, each vertex
 * white, full-bright and with a fixed upward normal.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.core.summon.RabbitSquadRules;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

final class RabbitSquadShootingRenderer {
    /**
     * The flash pipeline culls back faces and uses the lightning blend function, while the tracer
     * pipeline below draws both sides with translucent blending; both names become
     * carmen:pipeline/ identifiers.
     */
    private static final RenderPipeline FLASH_PIPELINE = pipeline("rabbit_flash", true, BlendFunction.LIGHTNING);
    private static final RenderPipeline TRACER_PIPELINE = pipeline("rabbit_shooting", false, BlendFunction.TRANSLUCENT);
    /**
     * Each material binds its texture to Sampler0 over the matching pipeline; the render type
     * names become carmen_rabbit_flash and carmen_rabbit_tracer.
     */
    private static final RenderType FLASH = material("rabbit_flash", "muzzle_flash.png", FLASH_PIPELINE);
    private static final RenderType TRACER = material("rabbit_tracer", "tracer.png", TRACER_PIPELINE);

    private static RenderPipeline pipeline(
            String path,
            boolean culling,
            BlendFunction blend
    ) {
        // Builds on the emissive entity snippet, turns off overlay and cardinal lighting through
        // shader defines, and depth-tests with less-or-equal while passing false for depth
        // writing, so the effects are hidden behind solid geometry but do not occlude each other.
        return RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
                .withLocation(Identifier.parse("carmen:pipeline/" + path))
                .withShaderDefine("NO_OVERLAY")
                .withShaderDefine("NO_CARDINAL_LIGHTING")
                .withColorTargetState(new ColorTargetState(blend))
                .withCull(culling)
                .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
                .build();
    }

    static void register(IEventBus modBus) {
        // Both pipelines must be registered through this event before the materials that use them
        // can draw; the listener registers the flash pipeline, then the tracer pipeline.
        modBus.addListener(
                (RegisterRenderPipelinesEvent event) -> {
                    event.registerPipeline(FLASH_PIPELINE);
                    event.registerPipeline(TRACER_PIPELINE);
                }
        );
    }

    static void submit(
            RabbitSquadRenderer.State state,
            PoseStack pose,
            SubmitNodeCollector collector,
            Vec3 camera
    ) {
        // Converts ticks to milliseconds at 50 ms per tick, so an age of 3 ticks is 150 ms; a NaN,
        // infinite or negative age draws neither effect.
        double age = state.shotAgeTicks * 50.0;
        if (!Double.isFinite(age) || age < 0.0) return;
        RabbitSquadModel.Effects effects = state.model.data().effects();
        Vec3 effectBase = new Vec3(state.x, state.y, state.z);
        // The last entry of frameEndMillis ends the whole flash; with ends of 30, 60 and 90, the
        // flash shows only while shooting and under 90 ms.
        boolean flashVisible = state.shooting
                && age < effects.frameEndMillis()[effects.frameEndMillis().length - 1];
        if (flashVisible) {
            // Advances past every frame whose end the age has reached, stopping at the last frame;
            // with ends 30, 60 and 90, an age of 45 ms stops at frame 1.
            int frame = 0;
            while (frame < effects.frameEndMillis().length - 1
                    && age >= effects.frameEndMillis()[frame]) frame++;
            // Builds a frame at the muzzle: forward follows the aim, up is the aim turned 90
            // degrees further up in pitch so it stays perpendicular to forward, and sideways
            // completes the basis.
            RabbitSquadRules.Offset offset = RabbitSquadRules.muzzleOffset(state.yaw, state.pitch);
            Vec3 origin = new Vec3(offset.x(), offset.y(), offset.z());
            Vec3 forward = Vec3.directionFromRotation(state.pitch, state.yaw);
            Vec3 up = Vec3.directionFromRotation(state.pitch - 90.0F, state.yaw);
            Vec3 sideways = forward.cross(up).normalize();
            // Each flash vertex takes five floats, namely distances along forward, up and sideways
            // followed by u and v, so the array length is expected to be a multiple of five.
            float[] vertices = effects.flashVertices()[frame];
            collector.order(2).submitCustomGeometry(
                    pose,
                    FLASH,
                    (matrix, vertexes) -> {
                        // Maps each vertex from the muzzle frame into pose space by adding the
                        // three weighted axes to the muzzle offset, then narrows the result to
                        // float.
                        for (int index = 0; index < vertices.length; index += 5) {
                            float x = (float)(origin.x
                                    + forward.x * vertices[index]
                                    + up.x * vertices[index + 1]
                                    + sideways.x * vertices[index + 2]);
                            float y = (float)(origin.y
                                    + forward.y * vertices[index]
                                    + up.y * vertices[index + 1]
                                    + sideways.y * vertices[index + 2]);
                            float z = (float)(origin.z
                                    + forward.z * vertices[index]
                                    + up.z * vertices[index + 1]
                                    + sideways.z * vertices[index + 2]);
                            vertex(
                                    vertexes,
                                    matrix,
                                    x,
                                    y,
                                    z,
                                    vertices[index + 3],
                                    vertices[index + 4]
                            );
                        }
                    }
            );
        }
        // The tracer uses the same shot age but does not check shooting, so it can last longer
        // than the flash or appear without it.
        if (age < effects.tracerMillis()) {
            Vec3 delta = state.shotTarget.subtract(state.shotOrigin);
            double length = delta.length();
            // A target sitting on its origin gives no direction; returning here skips only the
            // tracer, since the flash has already been submitted.
            if (length < 0.00001) return;
            Vec3 direction = delta.scale(1.0 / length);
            // The quad's width axis comes from the beam and the camera offset, so the flat strip
            // faces the viewer.
            Vec3 toCamera = camera.subtract(state.shotOrigin);
            Vec3 normal = billboardUp(direction, toCamera);
            // The strip starts at the shot origin, made relative to the squad member's x, y and z,
            // runs the full beam length and is centred on the beam with tracerWidth across; u runs
            // from 0.5/64 to 63.5/64 (0.0078125 to 0.9921875), staying half a 1/64 step inside
            // each edge, and v spans 0 to 1.
            quad(
                    pose,
                    collector,
                    TRACER,
                    state.shotOrigin.subtract(effectBase),
                    direction,
                    normal,
                    0.0F,
                    (float) length,
                    -effects.tracerWidth() / 2.0F,
                    effects.tracerWidth() / 2.0F,
                    0.5F / 64.0F,
                    0.0F,
                    63.5F / 64.0F,
                    1.0F
            );
        }
    }

    private static Vec3 billboardUp(Vec3 direction, Vec3 toCamera) {
        // Crossing the beam with the camera offset gives a vector perpendicular to both; if the
        // camera lies on the beam line the product vanishes, so world up is tried next, and for a
        // vertical beam the x axis, before normalising.
        Vec3 normal = direction.cross(toCamera);
        if (normal.lengthSqr() < 1.0E-10) normal = direction.cross(new Vec3(0.0, 1.0, 0.0));
        if (normal.lengthSqr() < 1.0E-10) normal = direction.cross(new Vec3(1.0, 0.0, 0.0));
        return normal.normalize();
    }

    private static void quad(
            PoseStack pose,
            SubmitNodeCollector collector,
            RenderType material,
            Vec3 origin,
            Vec3 axis,
            Vec3 up,
            float startAxis,
            float endAxis,
            float bottom,
            float top,
            float u0,
            float v0,
            float u1,
            float v1
    ) {
        // Corners go top-start, top-end, bottom-end, bottom-start, one winding around the quad;
        // the tracer pipeline does not cull, so either side shows.
        Vec3 startTop = origin.add(axis.scale(startAxis)).add(up.scale(top));
        Vec3 endTop = origin.add(axis.scale(endAxis)).add(up.scale(top));
        Vec3 endBottom = origin.add(axis.scale(endAxis)).add(up.scale(bottom));
        Vec3 startBottom = origin.add(axis.scale(startAxis)).add(up.scale(bottom));
        collector.order(2).submitCustomGeometry(
                pose,
                material,
                (matrix, vertexes) -> {
                    vertex(vertexes, matrix, startTop, u0, v0);
                    vertex(vertexes, matrix, endTop, u1, v0);
                    vertex(vertexes, matrix, endBottom, u1, v1);
                    vertex(vertexes, matrix, startBottom, u0, v1);
                }
        );
    }

    private static void vertex(
            VertexConsumer vertexes,
            PoseStack.Pose matrix,
            Vec3 position,
            float u,
            float v
    ) {
        vertex(
                vertexes,
                matrix,
                (float) position.x,
                (float) position.y,
                (float) position.z,
                u,
                v
        );
    }

    private static void vertex(
            VertexConsumer vertexes,
            PoseStack.Pose matrix,
            float x,
            float y,
            float z,
            float u,
            float v
    ) {
        // Colour -1 sets every channel to full, 0x00F000F0 is the full-bright packed light value,
        // and the normal is fixed upward because both pipelines turn off cardinal lighting.
        vertexes.addVertex(matrix.pose(), x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0)
                .setNormal(matrix, 0.0F, 1.0F, 0.0F);
    }

    private static RenderType material(
            String name,
            String texture,
            RenderPipeline pipeline
    ) {
        // sortOnUpload requests sorting of the submitted geometry when it is uploaded, alongside
        // the texture bound to Sampler0.
        return RenderType.create(
                "carmen_" + name,
                RenderSetup.builder(pipeline)
                        .withTexture("Sampler0", RabbitSquadModel.texture(texture))
                        .sortOnUpload()
                        .createRenderSetup()
        );
    }

    /**
     * Only static members are used, and the private constructor keeps the class from being
     * instantiated.
     */
    private RabbitSquadShootingRenderer() {
    }
}
