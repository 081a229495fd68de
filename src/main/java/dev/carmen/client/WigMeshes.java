/*
 * Loads wig meshes from a JSON descriptor and submits them for drawing. `read` checks the
 * descriptor and each mesh it names, then turns every part into a `Batch` of texture, vertex data
 * and culling choice. `submit` draws each batch with its own texture and then, when the stack has
 * foil, adds a glint pass over all of them. Both the worn wig layer and the item renderer can use
 * these methods; the `wearable` flag selects the mesh key and the glint type.
 */
package dev.carmen.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.carmen.core.model.EgoMesh;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

final class WigMeshes {
	/**
	 * One drawable piece: the texture it samples, a flat vertex array in `EgoMesh.STRIDE` steps,
	 * and whether back faces are kept.
	 */
	record Batch(Identifier texture, float[] vertices, boolean doubleSided) {}

	static List<Batch> read(ResourceManager manager, Identifier descriptor, boolean wearable) throws IOException {
		try (BufferedReader reader = manager.getResourceOrThrow(descriptor).openAsReader()) {
			JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
			JsonArray parts = json.getAsJsonArray("parts");
			// A descriptor is accepted only with schema 1 and between one and eight parts.
			if (json.get("schema").getAsInt() != 1 || parts.isEmpty() || parts.size() > 8) {
				throw new IOException("Invalid static wig material pages: " + descriptor);
			}
			ArrayList<Batch> batches = new ArrayList<>();
			for (JsonElement value : parts) {
				JsonObject part = value.getAsJsonObject();
				Identifier texture = Identifier.parse(part.get("texture").getAsString());
				// The result is discarded; the call only makes a missing texture fail the load
				// here rather than at draw time.
				manager.getResourceOrThrow(texture);
				EgoMesh mesh = EgoMesh.read(manager.getResourceOrThrow(Identifier.parse(
					part.get(wearable ? "mesh" : "item_mesh").getAsString())).open());
				if (mesh.batches().size() != 1) {
					throw new IOException("Static wig page requires one rigid batch");
				}
				EgoMesh.Batch batch = mesh.batches().getFirst();
				// Each part must be one rigid batch on bone 0 with material 0 and no emissive
				// value, so it can be drawn as plain cutout geometry.
				if (batch.bone() != 0 || batch.material() != 0 || batch.emissive() != 0) {
					throw new IOException("Invalid static wig attachment or material");
				}
				batches.add(new Batch(texture, batch.vertices(), part.get("double_sided").getAsBoolean()));
			}
			// The returned list is unmodifiable.
			return List.copyOf(batches);
		} catch (IllegalArgumentException | IllegalStateException error) {
			// Unchecked argument and state errors from reading the JSON are rethrown as
			// `IOException` naming the descriptor, so callers deal with one failure type.
			throw new IOException("Invalid static wig descriptor: " + descriptor, error);
		}
	}

	static void submit(
		List<Batch> batches,
		PoseStack pose,
		SubmitNodeCollector nodes,
		int light,
		int overlay,
		boolean foil,
		boolean wearable
	) {
		for (Batch batch : batches) {
			// Double-sided batches use the non-culling cutout type; the others cull back faces.
			// Each batch becomes its own node because the render type depends on its texture.
			RenderType type = batch.doubleSided ? RenderTypes.entityCutout(batch.texture)
				: RenderTypes.entityCutoutCull(batch.texture);
			draw(List.of(batch), pose, nodes, light, overlay, type);
		}
		if (foil) {
			// The glint type does not depend on the texture, so one node covers every batch. Worn
			// wigs use the armor glint and items use the entity glint.
			draw(batches, pose, nodes, light, overlay, wearable ? RenderTypes.armorEntityGlint()
				: RenderTypes.entityGlint());
		}
	}

	private static void draw(
		List<Batch> batches,
		PoseStack pose,
		SubmitNodeCollector nodes,
		int light,
		int overlay,
		RenderType type
	) {
		// The lambda runs when the collector draws, so `batches` and the light and overlay values
		// are captured as passed.
		nodes.submitCustomGeometry(pose, type, (matrix, consumer) -> {
			for (Batch batch : batches) {
				float[] vertices = batch.vertices;
				// Nine floats per vertex: position, UV and normal come first.
				for (int index = 0; index < vertices.length; index += EgoMesh.STRIDE) {
					// A colour of -1 sets every ARGB channel to full, which leaves the texture
					// untinted and opaque.
					consumer.addVertex(matrix.pose(), vertices[index], vertices[index + 1], vertices[index + 2])
						.setColor(-1).setUv(vertices[index + 3], vertices[index + 4])
						.setOverlay(overlay).setLight(light)
						.setNormal(matrix, vertices[index + 5], vertices[index + 6], vertices[index + 7]);
				}
			}
		});
	}
}
