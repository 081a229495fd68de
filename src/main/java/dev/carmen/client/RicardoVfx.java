/*
 * Loads attack effects per clip from .vfx files and draws them through one custom translucent
 * pipeline, registered at startup. read builds a render type for each section's texture and shares
 * it between sections with the same texture. submit finds the two keyframes around the current
 * time and blends each section's 22-float frame between them. It then deforms and scales the mesh
 * and pins each vertex to the fighter's path at that vertex's emission time. Triangles go to the
 * collector with a packed color, and a packed fog value in the light slot.
 */
package dev.carmen.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.core.model.RicardoVfxData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Vector3f;

final class RicardoVfx {
    /**
     * Translucent blending with no face culling, so both sides of a sheet show. Depth is tested
     * with less-or-equal but not written, so overlapping effects do not cut each other out.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/ricardo_attack"))
            .withVertexShader(Identifier.parse("carmen:core/ricardo_attack"))
            .withFragmentShader(Identifier.parse("carmen:core/ricardo_attack"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false))
            .build();

    static void register(IEventBus bus) {
        bus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
    }

    /**
     * Sections with an empty texture use the flash texture. getResourceOrThrow makes a missing
     * texture fail the load, and IO or argument errors are rethrown naming the clip.
     */
    static Clip read(ResourceManager resources, String clip) {
        var materials = new HashMap<String, RenderType>();
        try {
            var data = RicardoVfxData.read(resources.open(Identifier.parse(
                    "carmen:ricardo/battle/" + clip + ".vfx")));
            var sections = new ArrayList<Section>();
            for (var source : data.sections()) {
                var texture = Identifier.parse(source.texture().isEmpty()
                        ? "carmen:textures/vfx/ricardo/flash.png" : source.texture());
                resources.getResourceOrThrow(texture);
                // The name suffix is the map size before insertion, so the first distinct texture
                // gets _0 and the second _1.
                var material = materials.computeIfAbsent(texture.toString(), unused -> RenderType.create(
                        "carmen_ricardo_vfx_" + materials.size(), RenderSetup.builder(PIPELINE)
                                .withTexture("Sampler0", texture).sortOnUpload().createRenderSetup()));
                sections.add(new Section(material, source));
            }
            return new Clip(data.duration(), data.times(), List.copyOf(sections));
        } catch (IOException | IllegalArgumentException exception) {
            throw new IllegalStateException("Cannot load Ricardo VFX " + clip, exception);
        }
    }

    /**
     * Interpolates the fighter's path at a time, with the entries taken as ordered by time. Times
     * before the first entry return it, times past the last return the last, and an empty path
     * gives the zero position with zero yaw. For entries at time 1, x 0 and time 3, x 4, time 2
     * gives progress 0.5 and x 2.
     */
    static RicardoFighterEntity.Placement placement(List<RicardoFighterEntity.Placement> path, double time) {
        if (path.isEmpty()) return new RicardoFighterEntity.Placement(time, net.minecraft.world.phys.Vec3.ZERO, 0.0f);
        if (time <= path.getFirst().time()) return path.getFirst();
        for (int index = 1; index < path.size(); index++) {
            if (path.get(index).time() >= time) {
                var first = path.get(index - 1);
                var second = path.get(index);
                double progress = (time - first.time()) / (second.time() - first.time());
                return new RicardoFighterEntity.Placement(time,
                        first.position().lerp(second.position(), progress),
                        Mth.rotLerp((float) progress, first.yaw(), second.yaw()));
            }
        }
        return path.getLast();
    }

    static void submit(Clip clip, double seconds, List<RicardoFighterEntity.Placement> path, Vec3 renderOrigin,
                       float impactScale, PoseStack pose, SubmitNodeCollector collector) {
        // Draws nothing with no clip, no path, or a time outside [0, duration).
        if (clip == null || path.isEmpty() || seconds < 0.0 || seconds >= clip.duration()) return;
        // Binary search for the bracketing keyframes. The shift applies to next + previous,
        // because + binds tighter than >>>. For times [0, 0.5, 1] at 0.7, middle 1 moves next to
        // 1, the loop stops with next 1 and previous 2, and alpha is 0.2 / 0.5 = 0.4.
        int next = 0;
        int previous = clip.times().length - 1;
        while (previous - next > 1) {
            int middle = next + previous >>> 1;
            if (clip.times()[middle] <= seconds) next = middle;
            else previous = middle;
        }
        float alpha = (float) Math.clamp((seconds - clip.times()[next]) /
                (clip.times()[previous] - clip.times()[next]), 0.0, 1.0);
        for (var section : clip.sections()) {
            var data = section.data();
            // Frames are stored 22 floats per key time. Slots 16–18 become RGB and slot 19 alpha.
            // Slot 20 weights the vertex delta and the emission time, and slot 21 feeds the fog
            // value.
            var frame = new float[22];
            for (int index = 0; index < frame.length; index++) {
                frame[index] = data.frames()[next * 22 + index] * (1.0f - alpha)
                        + data.frames()[previous * 22 + index] * alpha;
            }
            // Skips a section that is almost fully transparent. It also skips a section that has
            // an emission range (end after start) and a non-positive slot 20; the && groups before
            // the ||.
            if (frame[19] <= 0.002 || data.end() > data.start() && frame[20] <= 0.0f) continue;
            var linear = data.transform(frame, impactScale);
            int vertices = data.front().length;
            var positions = new float[vertices * 3];
            for (int index = 0; index < vertices; index++) {
                var position = new Vector3f(
                        data.vertices()[index * 3] + data.delta()[index * 3] * frame[20],
                        data.vertices()[index * 3 + 1] + data.delta()[index * 3 + 1] * frame[20],
                        data.vertices()[index * 3 + 2] + data.delta()[index * 3 + 2] * frame[20]);
                linear.transformPosition(position);
                // Front vertices take an emission time from start toward end by slot 20, and the
                // rest use start; for start 0.1, end 0.3 and weight 0.5 this gives 0.2. Capping at
                // seconds means no vertex is placed on the path later than now.
                double emission = data.front()[index] ? data.start() + (data.end() - data.start()) * frame[20]
                        : data.start();
                var anchor = placement(path, Math.min(seconds, emission));
                // Turned by the negated path yaw, as the model is, then made relative to the
                // entity's render origin, since the pose stack is still at that origin.
                position.rotateY((float) Math.toRadians(-anchor.yaw()));
                positions[index * 3] = (float) (position.x + anchor.position().x - renderOrigin.x);
                positions[index * 3 + 1] = (float) (position.y + anchor.position().y - renderOrigin.y);
                positions[index * 3 + 2] = (float) (position.z + anchor.position().z - renderOrigin.z);
            }
            // Packs ARGB from the blended channels.
            int color = channel(frame[19]) << 24 | channel(frame[16]) << 16
                    | channel(frame[17]) << 8 | channel(frame[18]);
            // Low 16 bits carry slot 21 × 1000 rounded (0.25 gives 250), and bit 16 marks a
            // section with its own texture; the value travels in the vertex light slot.
            int fog = Math.round(frame[21] * 1000.0f) | (data.texture().isEmpty() ? 0 : 1) << 16;
            collector.submitCustomGeometry(pose, section.material(), (entry, buffer) -> {
                // Vertices are read as whole triangles; a count that is not a multiple of 3 leaves
                // the remainder undrawn.
                for (int triangle = 0; triangle < vertices / 3; triangle++) {
                    // Each triangle is emitted as a quad whose last corner repeats the third vertex.
                    for (int corner = 0; corner < 4; corner++) {
                        int source = triangle * 3 + Math.min(corner, 2);
                        buffer.addVertex(entry.pose(), positions[source * 3], positions[source * 3 + 1],
                                        positions[source * 3 + 2]).setColor(color)
                                .setUv(data.uv()[source * 2], 1.0f - data.uv()[source * 2 + 1])
                                .setOverlay(0).setLight(fog).setNormal(entry, 0.0f, 1.0f, 0.0f);
                    }
                }
            });
        }
    }

    /**
     * Clamps to [0, 1] and scales to a byte; 0.5 gives 127.5, which rounds to 128.
     */
    private static int channel(float value) {
        return Math.round(Math.clamp(value, 0.0f, 1.0f) * 255.0f);
    }

    /**
     * times holds the key times in the order the search expects, ascending. Each section's frames
     * hold 22 floats per entry of times.
     */
    record Clip(float duration, float[] times, List<Section> sections) {
    }

    record Section(RenderType material, RicardoVfxData.Section data) {
    }

    private RicardoVfx() {
    }
}
