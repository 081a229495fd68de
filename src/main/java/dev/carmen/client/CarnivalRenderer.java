/*
 * Draws an animated entity by skinning its meshes on the CPU each frame, plus a translucent attack
 * trail. A reload listener loads three model and trail pairs, then publishes them with two render
 * types as one Appearance in a shared volatile field. extractRenderState picks a clip from the
 * attack id, samples joint matrices at the animation time and writes skinned vertices per mesh.
 * submit rotates by yaw and death tilt, then emits the meshes as quads followed by the trail.
 * Nothing is drawn until a reload has published the appearance.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import dev.carmen.core.model.CarnivalAssets;
import dev.carmen.entity.CarnivalEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders the Carnival actor from CPU-skinned meshes together with its attack trails. */
public final class CarnivalRenderer extends EntityRenderer<CarnivalEntity, CarnivalRenderer.State> {
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/entity/carnival/beta.png");
    /**
     * Order matters: attack id 1 selects index 0, id 2 index 1, id 3 index 2.
     */
    private static final String[] CLIPS = {"tendril_thrust", "split_face_cleave", "low_sweep"};
    /**
     * Culling is off, so both sides of every skinned triangle are drawn.
     */
    private static final RenderPipeline ACTOR = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/carnival_actor"))
            .withShaderDefine("PER_FACE_LIGHTING")
            .withSampler("Sampler1")
            .withCull(false)
            .build();
    /**
     * The depth test passes on less-or-equal but writes no depth, so the translucent trail never
     * hides geometry drawn after it.
     */
    private static final RenderPipeline TRAIL = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/carnival_trail"))
            .withVertexShader("core/position_color").withFragmentShader("core/position_color")
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false).withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    /**
     * Written by Models.apply and read once per extracted frame; stays null until the first reload
     * completes.
     */
    private static volatile Appearance appearance;

    private record Clip(CarnivalAssets.Model model, CarnivalAssets.Trail trail) {}

    private record Appearance(List<Clip> clips, RenderType actor, RenderType trail) {}

    /**
     * Time is -1 when no attack is playing; vertices holds one array per mesh, 8 floats per
     * vertex.
     */
    public static final class State extends EntityRenderState {
        Appearance appearance;
        Clip clip;
        List<float[]> vertices;
        float yaw;
        float death;
        int overlay;
        double time;
    }

    public CarnivalRenderer(EntityRendererProvider.Context context) { super(context); }

    /**
     * Both listeners must be on the mod bus before pipelines are registered and resources reload.
     */
    public static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> {
            event.registerPipeline(ACTOR);
            event.registerPipeline(TRAIL);
        });
        bus.addListener((AddClientReloadListenersEvent event) ->
                event.addListener(Identifier.parse("carmen:carnival"), new Models()));
    }

    @Override public State createRenderState() { return new State(); }
    @Override protected boolean shouldShowName(CarnivalEntity entity, double distance) { return false; }

    @Override
    public void extractRenderState(CarnivalEntity entity, State state, float partialTickTime) {
        super.extractRenderState(entity, state, partialTickTime);
        // Copied into the state so one frame uses a single appearance even if a reload swaps the
        // field.
        state.appearance = appearance;
        if (state.appearance == null) return;
        int attack = entity.attackId();
        // Dead or idle entities get -1, which later samples the pose at time 0 and suppresses the
        // trail.
        state.time = attack > 0 && entity.isAlive()
                ? entity.animationSeconds((double) entity.level().getGameTime() + partialTickTime) : -1.0;
        // Clamping keeps any id in range: 0 or below maps to index 0 and 5 maps to index 2, so the
        // idle actor shows the first clip's pose.
        state.clip = state.appearance.clips().get(Math.clamp(attack - 1, 0, 2));
        // During an attack the facing is fixed to the attack's yaw; otherwise it is interpolated
        // between ticks.
        state.yaw = attack > 0 ? entity.attackYaw()
                : Mth.rotLerp(partialTickTime, entity.yRotO, entity.getYRot());
        // Tilt grows over 20 ticks to 90 degrees; deathTime 10 at partial tick 0.5 gives 10.5 / 20
        // * 90 = 47.25.
        state.death = entity.deathTime > 0 ? Math.min(1f, (entity.deathTime + partialTickTime) / 20f) * 90f : 0f;
        // The overlay flag is set while hurt or dying.
        state.overlay = OverlayTexture.pack(0, OverlayTexture.v(entity.hurtTime > 0 || entity.deathTime > 0));
        // Compute both source matrices for every sampled joint once per frame.
        Matrix4f[] skin = CarnivalAssets.sample(state.clip.model(), Math.max(0, state.time));
        Matrix3f[] normals = new Matrix3f[skin.length];
        // The inverse transpose keeps normals perpendicular to surfaces under non-uniform joint
        // scaling.
        for (int i = 0; i < skin.length; i++) normals[i] = new Matrix3f(skin[i]).invert().transpose();
        ArrayList<float[]> meshes = new ArrayList<>();
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (CarnivalAssets.Mesh mesh : state.clip.model().meshes()) {
            // Source vertices: position, normal, uv, joint (9 floats); output drops the joint (8 floats).
            float[] source = mesh.vertices();
            // Sized from the mesh's vertex count; three vertices give 24 output floats.
            float[] vertices = new float[mesh.count() * 8];
            for (int vertex = 0, output = 0; vertex < source.length; vertex += 9, output += 8) {
                // The joint index is stored as a float and truncated to pick the matrix from skin.
                int joint = (int) source[vertex + 8];
                skin[joint].transformPosition(position.set(source[vertex], source[vertex + 1], source[vertex + 2]));
                normals[joint].transform(normal.set(source[vertex + 3], source[vertex + 4],
                        source[vertex + 5])).normalize();
                vertices[output] = position.x; vertices[output + 1] = position.y; vertices[output + 2] = position.z;
                vertices[output + 3] = normal.x; vertices[output + 4] = normal.y; vertices[output + 5] = normal.z;
                vertices[output + 6] = source[vertex + 6]; vertices[output + 7] = source[vertex + 7];
            }
            meshes.add(vertices);
        }
        // An immutable copy is handed to the render state.
        state.vertices = List.copyOf(meshes);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // An invisible actor skips meshes and trail, but super.submit still runs.
        if (!state.isInvisible && state.appearance != null) {
            poseStack.pushPose();
            // An actor yaw of 90 becomes a 90 degree turn about Y; the death tilt is applied after
            // it, inside the turned frame.
            poseStack.mulPose(Axis.YP.rotationDegrees(180f - state.yaw));
            poseStack.mulPose(Axis.ZP.rotationDegrees(state.death));
            for (int meshIndex = 0; meshIndex < state.vertices.size(); meshIndex++) {
                final float[] vertices = state.vertices.get(meshIndex);
                // Mesh order in state.vertices matches the model's mesh list, so the same index
                // finds the color.
                final int color = state.clip.model().meshes().get(meshIndex).color();
                collector.submitCustomGeometry(poseStack, state.appearance.actor(), (entry, vertexConsumer) -> {
                    // Each triangle is emitted as a quad by repeating its third corner.
                    for (int face = 0; face < vertices.length; face += 24) {
                        for (int corner = 0; corner < 4; corner++) {
                            // Corners 0, 1, 2, 3 read offsets 0, 8, 16, 16, duplicating the third
                            // vertex.
                            int index = face + Math.min(corner, 2) * 8;
                            vertexConsumer.addVertex(entry.pose(), vertices[index], vertices[index + 1],
                                            vertices[index + 2]).setColor(color)
                                    .setUv(vertices[index + 6], vertices[index + 7]).setOverlay(state.overlay)
                                    .setLight(state.lightCoords)
                                    .setNormal(entry, vertices[index + 3], vertices[index + 4], vertices[index + 5]);
                        }
                    }
                });
            }
            // Called inside the pushed pose so the trail turns and tilts with the body.
            submitTrail(state, poseStack, collector);
            poseStack.popPose();
        }
        super.submit(state, poseStack, collector, camera);
    }

    /**
     * Trail frames hold segmentCount segments per key time, 13 floats each, and are interpolated
     * between two neighbouring keys.
     */
    private static void submitTrail(State state, PoseStack poseStack, SubmitNodeCollector collector) {
        CarnivalAssets.Trail trail = state.clip.trail();
        // Nothing is drawn before an attack starts or once time reaches the last key, which also
        // keeps low + 1 inside the frames.
        if (state.time < 0 || state.time >= trail.times()[trail.times().length - 1]) return;
        // low is the key interval containing the time; fraction is how far the time lies between
        // keys low and low + 1.
        int low = CarnivalAssets.interval(trail.times(), state.time);
        int segmentCount = trail.colors().length;
        float fraction = CarnivalAssets.fraction(trail.times(), low, state.time);
        float[] frames = trail.frames();
        // Queued with order 1 instead of the default order the mesh submissions use.
        collector.order(1).submitCustomGeometry(poseStack, state.appearance.trail(), (entry, vertexConsumer) -> {
            // Each segment holds four corners (3 floats each) followed by its alpha: 13 floats per frame.
            for (int segment = 0; segment < segmentCount; segment++) {
                // With low 2, four segments and segment 1, start is (8 + 1) * 13 = 117 and end is
                // 117 + 52 = 169, the same segment in the next key.
                int start = (low * segmentCount + segment) * 13;
                int end = start + segmentCount * 13;
                float alpha = frames[start + 12] + (frames[end + 12] - frames[start + 12]) * fraction;
                // Skip segments that are practically invisible.
                if (alpha < 0.002F) continue;
                // The segment's RGB is kept and alpha replaced; alpha 0.5 rounds to 128.
                int color = (trail.colors()[segment] & 0xFFFFFF) | (Math.round(alpha * 255f) << 24);
                for (int corner = 0; corner < 4; corner++) {
                    int index = start + corner * 3;
                    int next = end + corner * 3;
                    // Each corner is linearly interpolated from key low toward key low + 1.
                    vertexConsumer.addVertex(entry.pose(), frames[index] + (frames[next] - frames[index]) * fraction,
                            frames[index + 1] + (frames[next + 1] - frames[index + 1]) * fraction,
                            frames[index + 2] + (frames[next + 2] - frames[index + 2]) * fraction).setColor(color);
                }
            }
        });
    }

    /**
     * prepare reads assets during the reload's background stage; apply publishes the result
     * afterwards.
     */
    private static final class Models extends SimplePreparableReloadListener<List<Clip>> {
        @Override
        protected List<Clip> prepare(ResourceManager manager, ProfilerFiller profiler) {
            ArrayList<Clip> clips = new ArrayList<>();
            try {
                // Fail the reload early when the texture is missing.
                manager.getResourceOrThrow(TEXTURE);
                // Clips are added in CLIPS order, which the clamped attack index relies on.
                for (String id : CLIPS) {
                    try (BufferedReader model = manager.openAsReader(
                            Identifier.parse("carmen:carnival/beta/" + id + ".json")); BufferedReader trail =
                            manager.openAsReader(Identifier.parse("carmen:carnival/beta/" + id + ".trail.json"))) {
                        // try-with-resources closes both readers even when parsing throws.
                        clips.add(new Clip(CarnivalAssets.read(model), CarnivalAssets.readTrail(trail)));
                    }
                }
                return List.copyOf(clips);
            } catch (IOException error) {
                // Any read failure aborts the reload instead of publishing a partial clip list.
                throw new IllegalStateException("Cannot load Carnival actors", error);
            }
        }

        @Override
        protected void apply(List<Clip> clips, ResourceManager manager, ProfilerFiller profiler) {
            // New render types are built on every reload: the actor samples the texture with
            // lightmap and overlay, while trail quads are sorted on upload for correct
            // translucency.
            appearance = new Appearance(clips, RenderType.create("carmen_carnival",
                    RenderSetup.builder(ACTOR).withTexture("Sampler0", TEXTURE)
                            .useLightmap().useOverlay().createRenderSetup()),
                    RenderType.create("carmen_carnival_trails",
                            RenderSetup.builder(TRAIL).sortOnUpload().createRenderSetup()));
        }
    }
}
