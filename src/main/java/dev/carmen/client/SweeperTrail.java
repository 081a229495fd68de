/*
 * Loads and draws a translucent, full-bright trail made of 56 sections whose growth and opacity
 * are keyframed over time. read parses the JSON, requires the texture, and checks the frame order
 * and row counts. submit binary-searches the two frames around the given time and interpolates
 * each section's growth and alpha between them. register must add PIPELINE through its event
 * before MATERIAL, which is built on it, is drawn.
 */
package dev.carmen.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

final class SweeperTrail {
    private static final Identifier TEXTURE = Identifier.parse("carmen:textures/vfx/sweepers/red_trail.png");
    /**
     * Blended, with depth testing but no depth writes and no face culling, so both sides of each
     * section show.
     */
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.parse("carmen:pipeline/sweeper_trail"))
            .withShaderDefine("NO_OVERLAY").withShaderDefine("NO_CARDINAL_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false).withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, false)).build();
    private static final RenderType MATERIAL = RenderType.create(
            "carmen_sweeper_trail",
            RenderSetup.builder(PIPELINE).withTexture("Sampler0", TEXTURE)
                    .sortOnUpload().createRenderSetup());

    static void register(IEventBus modBus) {
        modBus.addListener((RegisterRenderPipelinesEvent event) -> event.registerPipeline(PIPELINE));
    }
    private SweeperTrail() {}

    /**
     * Row i of a frame's objects holds growth at [0] and alpha at [1] for section i; duration
     * bounds when submit draws.
     */
    record Data(double duration, List<Section> objects, List<Frame> frames) {}
    /**
     * Arrays are indexed by vertex 0 to 5; a drawn vertex is vertices plus grow_delta times
     * growth.
     */
    record Section(float[][] vertices, float[][] grow_delta, float[][] uv) {}
    record Frame(double time, float[][] objects) {}

    static Data read(ResourceManager resources) {
        try (BufferedReader reader = resources.openAsReader(
                Identifier.parse("carmen:sweepers/a/red_trail.json"))) {
            // A missing texture throws here as an IOException and is rethrown below as an
            // IllegalStateException.
            resources.getResourceOrThrow(TEXTURE);
            Data data = new Gson().fromJson(reader, Data.class);
            // Two frames are the minimum that submit needs to interpolate.
            if (data.objects().size() != 56 || data.frames().size() < 2) {
                throw new IllegalArgumentException("Incomplete Sweeper trail");
            }
            // Times must rise strictly from above -1, which keeps the divisor in submit nonzero.
            double last = -1D;
            for (Frame frame : data.frames()) {
                if (!Double.isFinite(frame.time())
                        || frame.time() <= last
                        || frame.objects().length != data.objects().size()) {
                    throw new IllegalArgumentException("Invalid Sweeper trail frames");
                }
                last = frame.time();
            }
            return data;
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read Sweeper trail", error);
        }
    }

    static void submit(Data data, double time, PoseStack stack,
                       SubmitNodeCollector collector) {
        // Infinite times, negative times and times at or past duration draw nothing.
        if (!Double.isFinite(time) || time < 0D || time >= data.duration()) return;
        List<Frame> frames = data.frames();
        int low = 0;
        int high = frames.size() - 1;
        // Narrows to adjacent frames with low.time <= time where possible: frame times 0, 0.1 and
        // 0.3 with time 0.2 end at low 1, high 2.
        while (high - low > 1) {
            int next = (low + high) >>> 1;
            if (frames.get(next).time() <= time) low = next;
            else high = next;
        }
        Frame first = frames.get(low), second = frames.get(high);
        // Clamping holds the end frames' values outside their range; the example above gives (0.2
        // - 0.1) / (0.3 - 0.1) = 0.5.
        float interpolation = (float) Math.clamp(
                (time - first.time()) / (second.time() - first.time()), 0D, 1D);

        for (int object = 0; object < data.objects().size(); object++) {
            Section section = data.objects().get(object);
            float growth = first.objects()[object][0]
                    + (second.objects()[object][0] - first.objects()[object][0]) * interpolation;
            float alpha = first.objects()[object][1]
                    + (second.objects()[object][1] - first.objects()[object][1]) * interpolation;
            if (growth < .0001F || alpha < .002F) continue;
            // Alpha goes in the top byte over white, so the texture's own colour shows: alpha 0.5
            // gives 128, which is 0x80FFFFFF.
            int color = Math.round(Math.clamp(alpha, 0F, 1F) * 255F) << 24 | 0x00FF_FFFF;
            collector.submitCustomGeometry(stack, MATERIAL, (matrix, buffer) -> {
                for (int face = 0; face < 2; face++) {
                    for (int corner = 0; corner < 4; corner++) {
                        // Each face is a triangle sent as a quad with its third vertex repeated:
                        // face 0 uses vertices 0, 1, 2, 2 and face 1 uses 3, 4, 5, 5.
                        int vertex = face * 3 + Math.min(corner, 2);
                        float[] base = section.vertices()[vertex];
                        float[] delta = section.grow_delta()[vertex];
                        float[] uv = section.uv()[vertex];
                        // V is flipped as 1 - v; light is full bright and the normal is a fixed up
                        // vector for every vertex.
                        buffer.addVertex(matrix.pose(),
                                        base[0] + delta[0] * growth,
                                        base[1] + delta[1] * growth,
                                        base[2] + delta[2] * growth)
                                .setColor(color)
                                .setUv(uv[0], 1F - uv[1])
                                .setOverlay(OverlayTexture.NO_OVERLAY)
                                .setLight(0x00F0_00F0)
                                .setNormal(matrix, 0F, 1F, 0F);
                    }
                }
            });
        }
    }
}
