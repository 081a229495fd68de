/*
 * Reads morph-target data from a JSON resource and draws it blended for a given clip and time.
 * submit finds the two keyframes of the named clip that bracket the time and interpolates their
 * per-key weights. It adds each key's weighted position deltas to a copy of every mesh's vertices,
 * then submits the mesh posed by the actor's bone of the same name. A null Data from the caller
 * makes submit a no-op.
 */
package dev.carmen.client;

import com.google.gson.Gson;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

final class RicardoMorphs {
    /**
     * Vertices are 8 floats each (position, UV, normal); deltas[k] holds 3 position floats per
     * vertex for key k.
     */
    record Mesh(String bone, float[] vertices, float[][] deltas) {
    }

    record Frame(double time, float[] weights) {
    }

    record Clip(String id, List<Frame> frames) {
    }

    record Data(List<String> keys, List<Mesh> meshes, List<Clip> clips) {
    }

    static Data read(ResourceManager manager) {
        try (var reader = manager.openAsReader(Identifier.parse("carmen:ricardo/battle/morphs.json"))) {
            var data = new Gson().fromJson(reader, Data.class);
            // Requires exactly five keys and at least one mesh.
            if (data.keys().size() != 5 || data.meshes().isEmpty()) {
                throw new IllegalArgumentException("Invalid Ricardo morphs");
            }
            return data;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read Ricardo morphs", e);
        }
    }

    static void submit(Data data, FieryInvitationActorModel.Snapshot actor, List<FieryInvitationActorModel.Transform> pose,
            String clipId, double seconds, PoseStack stack, SubmitNodeCollector collector, int light, int overlay) {
        if (data == null) return;
        // An unknown clip id throws NoSuchElementException.
        Clip clip = data.clips().stream().filter(c -> c.id().equals(clipId)).findFirst().orElseThrow();
        List<Frame> frames = clip.frames();
        // Binary search, assuming frames sorted by time. Example: times 0, 1, 2, 3 and seconds 1.5
        // end with lo = 1 and hi = 2, so u = 0.5.
        int lo = 0;
        int hi = frames.size() - 1;
        while (hi - lo > 1) {
            // Shift binds looser than +, so this is (lo + hi) >>> 1.
            int mid = lo + hi >>> 1;
            if (frames.get(mid).time() <= seconds) lo = mid;
            else hi = mid;
        }
        Frame a = frames.get(lo), b = frames.get(hi);
        // Clamping holds the end weights before the first or after the last keyframe.
        float u = (float) Math.clamp((seconds - a.time()) / (b.time() - a.time()), 0, 1);
        float[] weights = new float[data.keys().size()];
        for (int k = 0; k < weights.length; k++) weights[k] = a.weights()[k] * (1 - u) + b.weights()[k] * u;
        for (Mesh mesh : data.meshes()) {
            // Linear search by name; if no bone matches, get runs past the list and throws.
            int bone = 0;
            while (!actor.data().bones().get(bone).name().equals(mesh.bone())) bone++;
            stack.pushPose();
            FieryInvitationActorModel.applyBone(actor.data().bones(), pose, bone, stack);
            // Morphing works on a copy, so the loaded mesh data stays unchanged between frames.
            float[] vertices = mesh.vertices().clone();
            for (int i = 0; i < vertices.length / 8; i++) for (int k = 0; k < weights.length; k++) {
                for (int axis = 0; axis < 3; axis++) {
                    vertices[i * 8 + axis] += weights[k] * mesh.deltas()[k][i * 3 + axis];
                }
            }
            // Colour -1 is opaque white, so the vertex colour leaves the texture unchanged.
            collector.submitCustomGeometry(stack, actor.material(), (matrix, buffer) -> {
                for (int i = 0; i < vertices.length; i += 8) {
                    buffer.addVertex(matrix.pose(), vertices[i], vertices[i + 1], vertices[i + 2])
                            .setColor(-1).setUv(vertices[i + 3], vertices[i + 4]).setOverlay(overlay)
                            .setLight(light).setNormal(matrix, vertices[i + 5], vertices[i + 6], vertices[i + 7]);
                }
            });
            // Matches the push above, so each mesh's bone transform stays local to that mesh.
            stack.popPose();
        }
    }

    private RicardoMorphs() {
    }
}
