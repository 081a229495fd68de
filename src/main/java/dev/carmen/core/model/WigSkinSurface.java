package dev.carmen.core.model;

import java.io.IOException;
import java.io.InputStream;

public record WigSkinSurface(float[] head, float[] hat) {
	/** Reads a wig mesh containing only a base and a hat batch bound to the head. */
	public static WigSkinSurface read(InputStream input) throws IOException {
		EgoMesh mesh = EgoMesh.read(input);
		// Batch material indices must be 0 and 1. A repeated index leaves a layer null and is
		// rejected below.
		if (mesh.batches().size() != 2) throw new IOException("Wig skin needs base and hat batches");
		float[][] layers = new float[2][];
		for (EgoMesh.Batch batch : mesh.batches()) {
			if (batch.bone() != 0 || batch.emissive() != 0f)
				throw new IOException("Invalid wig skin binding");
			layers[batch.material()] = headLocal(batch.vertices());
		}
		if (layers[0] == null || layers[1] == null) throw new IOException("Missing wig skin layer");
		return new WigSkinSurface(layers[0], layers[1]);
	}

	/** Converts vertices into head-local space, renormalizes their normals and reverses each quad's corner order. */
	public static float[] headLocal(float[] source) throws IOException {
		float[] vertices = source.clone();
		// Each vertex spans 9 floats: position at 0-2 and normal at 5-7. Only the normal's second
		// component is negated.
		for (int i = 0; i < vertices.length; i += 9) {
			for (int axis = 0; axis < 3; axis++) vertices[i + axis] = EgoMesh.local(0, axis, vertices[i + axis]);
			vertices[i + 6] = -vertices[i + 6];
			double length = Math.sqrt(vertices[i + 5] * vertices[i + 5] +
				vertices[i + 6] * vertices[i + 6] + vertices[i + 7] * vertices[i + 7]);
			// A zero normal is rejected, because renormalizing it would divide by zero.
			if (length < 1.0e-8) throw new IOException("Zero wig surface normal");
			for (int j = 5; j < 8; j++) vertices[i + j] /= (float) length;
		}
		// Swaps corners 0/3 and 1/2 of every four-vertex face.
		for (int face = 0; face < vertices.length; face += 36)
			for (int corner = 0; corner < 2; corner++)
				for (int component = 0; component < 9; component++) {
					int a = face + corner * 9 + component;
					int b = face + (3 - corner) * 9 + component;
					float value = vertices[a];
					vertices[a] = vertices[b];
					vertices[b] = value;
				}
		return vertices;
	}
}
