/*
 * Loads a binary mesh made of per-bone, per-material vertex batches, checking each value as it is
 * read, and can subtract one mesh's faces from another. read expects a header, a batch count, and
 * then for each batch a bone, material, vertex count, emissive value and nine floats per vertex.
 * local maps a source coordinate into a bone's pivot-relative space. withoutLayer removes each
 * face of a layer mesh from the matching batch of this mesh, comparing faces by exact float
 * contents, and fails if any layer face or batch finds no match.
 */
package dev.carmen.core.model;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public record EgoMesh(List<Batch> batches, int vertexCount) {
    public static final String RED_MIST_RESOURCE = "kali/red_mist_ego.mesh";
    public static final String XIAO_RESOURCE = "xiao/ego/xiao_ego.mesh";
    public static final String LIU_COAT_RESOURCE =
            "xiao/ego/liu_association_coat.mesh";
    public static final String SWEEPER_TANK_RESOURCE =
            "sweepers/a/sweeper_tank.mesh";
    public static final String REVENGE_BOOK_RESOURCE =
            "ricardo/items/revenge_book.mesh";
    /**
     * read allows components 0 to 2 within ±1024 and the rest within ±1.001; components 3 and 4
     * must not be negative beyond -1e-8, and component 8 must not be negative.
     */
    public static final int STRIDE = 9;

    /**
     * One pivot per bone index, so bones range from 0 to 5.
     */
    private static final float[][] PIVOTS = {
            {0, 24, 0},
            {0, 24, 0},
            {-5, 22, 0},
            {5, 22, 0},
            {-1.9f, 12, 0},
            {1.9f, 12, 0},
    };

    public record Batch(int bone, int material, float emissive, float[] vertices) {
        public int vertexCount() {
            return vertices.length / STRIDE;
        }
    }

    public static float local(int bone, int axis, float source) {
        // Axis 1 is flipped (pivot minus source) and every result is divided by 16. For example,
        // bone 2, axis 0, source -3 gives (-3 + 5) / 16 = 0.125, and axis 1, source 20 gives (22 -
        // 20) / 16 = 0.125.
        return (axis == 1 ? PIVOTS[bone][axis] - source : source - PIVOTS[bone][axis]) / 16;
    }

    public EgoMesh withoutLayer(EgoMesh layer) {
        // pending holds layer batches not yet matched; a batch with no layer counterpart is kept
        // whole.
        HashSet<Batch> pending = new HashSet<>(layer.batches);
        ArrayList<Batch> result = new ArrayList<>();
        for (Batch batch : batches) {
            Batch cut = layer.batches.stream().filter(b -> b.bone == batch.bone
                            && b.material == batch.material && b.emissive == batch.emissive)
                    .findFirst().orElse(null);
            if (cut == null) {
                result.add(batch);
                continue;
            }
            pending.remove(cut);
            // A face is four vertices, or 36 floats.
            int faceSize = STRIDE * 4;
            HashMap<FloatBuffer, Integer> faces = new HashMap<>();
            for (int i = 0; i < cut.vertices.length; i += faceSize) {
                // FloatBuffer equality and hashing use the remaining contents, so equal faces
                // share a key. The count lets each layer face remove only one matching occurrence.
                faces.merge(FloatBuffer.wrap(cut.vertices, i, faceSize).asReadOnlyBuffer(),
                        1, Integer::sum);
            }
            float[] kept = new float[batch.vertices.length];
            int size = 0;
            for (int i = 0; i < batch.vertices.length; i += faceSize) {
                FloatBuffer face = FloatBuffer.wrap(batch.vertices, i, faceSize)
                        .asReadOnlyBuffer();
                Integer count = faces.get(face);
                if (count == null) {
                    System.arraycopy(batch.vertices, i, kept, size, faceSize);
                    size += faceSize;
                } else if (count == 1) {
                    faces.remove(face);
                } else {
                    faces.put(face, count - 1);
                }
            }
            // Any face left here exists in the layer but not in this batch.
            if (!faces.isEmpty()) {
                throw new IllegalArgumentException("EGO layer contains missing faces");
            }
            // A batch emptied by the cut is dropped.
            if (size > 0) {
                result.add(new Batch(batch.bone, batch.material, batch.emissive,
                        Arrays.copyOf(kept, size)));
            }
        }
        if (!pending.isEmpty()) {
            throw new IllegalArgumentException("EGO layer contains missing batches");
        }
        // The vertex total is recomputed from the kept batches.
        return new EgoMesh(List.copyOf(result),
                result.stream().mapToInt(Batch::vertexCount).sum());
    }

    public static EgoMesh read(InputStream source) throws IOException {
        if (source == null) throw new IOException("Missing EGO mesh");
        // try-with-resources closes the source stream too.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(source))) {
            if (in.readInt() != 0x524D4547 || in.readInt() != 1) {
                throw new IOException("Unsupported EGO mesh");
            }
            int count = in.readInt();
            // At most 12 batches, one for each of the 6 bones × 2 materials that seen allows.
            if (count < 1 || count > 12) throw new IOException("Invalid EGO batch count");
            ArrayList<Batch> result = new ArrayList<>(count);
            boolean[][] seen = new boolean[PIVOTS.length][2];
            int total = 0;
            for (int batch = 0; batch < count; batch++) {
                int bone = in.readInt(), material = in.readInt(), vertices = in.readInt();
                float emissive = in.readFloat();
                if (bone < 0 || bone >= PIVOTS.length || material < 0 || material > 1
                        || seen[bone][material] || vertices < 4 || vertices % 4 != 0
                        || vertices > 800_000 - total
                        || !Float.isFinite(emissive) || emissive < 0 || emissive > 1) {
                    throw new IOException("Invalid EGO batch " + batch);
                }
                seen[bone][material] = true;
                total += vertices;
                float[] data = new float[vertices * STRIDE];
                for (int i = 0; i < data.length; i++) {
                    float value = in.readFloat();
                    int component = i % STRIDE;
                    if (!Float.isFinite(value) || Math.abs(value)
                            > (component < 3 ? 1_024 : 1.001f) ||
                            (component == 3 || component == 4) && value < -1.0E-8f ||
                            component == 8 && value < 0) {
                        throw new IOException("Invalid EGO vertex component " + i);
                    }
                    data[i] = value;
                }
                result.add(new Batch(bone, material, emissive, data));
            }
            // The stream must end exactly after the last batch.
            if (in.read() != -1) throw new IOException("Trailing EGO mesh data");
            return new EgoMesh(List.copyOf(result), total);
        }
    }
}
