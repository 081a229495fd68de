/*
 * Cuts the right and left hip guards out of the torso armor mesh as separate meshes, using a JSON
 * manifest that gives each guard's face range, and measures a hinge for each one. read needs
 * exactly one manifest entry per guard and checks that it sits on bone 1, material 0 and the armor
 * layer. It then copies that slice of the matching batch's vertices and takes the hinge height and
 * depth from the slice's bounds. forwardPitch gives the leg angle used to swing a guard.
 */
package dev.carmen.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

public final class XiaoHipGuards {
    public static final String MANIFEST = "xiao/ego/xiao_ego.manifest.json";

    public record Guard(int legBone, float hingeY, float hingeZ, EgoMesh mesh) {}

    private XiaoHipGuards() {}

    /**
     * Returns the right guard first, on leg bone 4, then the left guard, on leg bone 5.
     */
    public static List<Guard> read(EgoMesh source, Reader manifest) {
        JsonArray parts = JsonParser.parseReader(manifest).getAsJsonObject().getAsJsonArray("parts");
        List<Guard> result = new ArrayList<>();
        for (String name : List.of("hip_guard_R", "hip_guard_L")) {
            List<JsonObject> matches = new ArrayList<>();
            for (var value : parts) {
                if (value.getAsJsonObject().get("name").getAsString().equals(name)) {
                    matches.add(value.getAsJsonObject());
                }
            }
            if (matches.size() != 1) {
                throw new IllegalArgumentException("Missing or duplicate Xiao hip guard: " + name);
            }
            JsonObject part = matches.getFirst();
            int bone = part.get("bone").getAsInt();
            int material = part.get("material").getAsInt();
            if (bone != 1 || material != 0 || !part.get("layer").getAsString().equals("armor")) {
                throw new IllegalArgumentException("Xiao hip guard must belong to the original torso armor");
            }
            // The first batch with the same bone and material is used; if none exists, orElseThrow
            // throws NoSuchElementException.
            EgoMesh.Batch batch = source.batches().stream()
                    .filter(value -> value.bone() == bone && value.material() == material)
                    .findFirst().orElseThrow();
            // Each face counts as 36 floats of the batch's vertex array, and multiplyExact throws
            // on int overflow.
            int start = Math.multiplyExact(part.get("first_face").getAsInt(), 36);
            int size = Math.multiplyExact(part.get("faces").getAsInt(), 36);
            // Writing the end check as start > length − size avoids computing start + size, which
            // could overflow.
            if (start < 0 || size <= 0 || start > batch.vertices().length - size) {
                throw new IllegalArgumentException("Xiao hip guard face range is outside its published batch");
            }
            float[] vertices = Arrays.copyOfRange(batch.vertices(), start, start + size);
            // hingeY is the highest y in the slice and hingeZ is the middle of its z extent; z
            // from −0.1 to 0.3 gives 0.1.
            float top = -Float.MAX_VALUE;
            float front = Float.MAX_VALUE;
            float back = -Float.MAX_VALUE;
            for (int i = 0; i < vertices.length; i += EgoMesh.STRIDE) {
                top = Math.max(top, vertices[i + 1]);
                front = Math.min(front, vertices[i + 2]);
                back = Math.max(back, vertices[i + 2]);
            }
            EgoMesh mesh = new EgoMesh(List.of(new EgoMesh.Batch(
                    bone, material, batch.emissive(), vertices)), size / EgoMesh.STRIDE);
            result.add(new Guard(name.endsWith("_R") ? 4 : 5,
                    top, (front + back) * 0.5f, mesh));
        }
        return List.copyOf(result);
    }

    // Leg pitch relative to the body, limited to forward swings.
    public static float forwardPitch(Quaternionfc body, Quaternionfc leg) {
        // Turns the leg's local +Y into body space, then atan2(z, y) measures its angle about the
        // x axis. A result of (0, 0.87, −0.5) gives about −0.52 rad, which is kept, while any
        // positive z returns 0.
        Vector3f down = new Quaternionf(body).conjugate().mul(leg)
                .transform(new Vector3f(0, 1, 0));
        return Math.min(0, (float) Math.atan2(down.z, down.y));
    }
}
