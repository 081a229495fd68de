/*
 * Parses a JSON scene into immutable mesh records, checking schema, units, names, layers, texture
 * paths, vertex bounds, colours and the optional animation and atlas blocks as it goes. read walks
 * the meshes array once, keeping a running vertex total across all meshes and tracking each mesh's
 * vertical extent. Failed checks throw IllegalArgumentException through require, and other runtime
 * errors from Gson access, such as a missing field or a wrong type, are rewrapped as
 * IllegalArgumentException.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Validated, bounded representation of the exporter's Minecraft-block scene. */
public final class FieryInvitationSceneAssets {
	public record Animation(String kind, float speed, float amplitude, float phase) {}
	public record Atlas(int frames, int frameTicks) {}
	/**
	 * vertices holds five floats per vertex (three positions, then two values in [0, 1]) and
	 * colors one ARGB int per vertex, which is why vertexCount reads colors; minY and maxY are the
	 * extremes of the second float.
	 */
	public record Mesh(String name, String layer, String texture, float[] vertices, int[] colors, Animation animation, Atlas atlas,
			float minY, float maxY) {
		public int vertexCount() { return this.colors.length; }
	}
	public record Scene(List<Mesh> meshes) {}

	private static final Set<String> LAYERS = Set.of("solid", "smoke", "fire", "flag", "sky");

	public static Scene read(Reader input) {
		try {
			JsonObject root = JsonParser.parseReader(input).getAsJsonObject();
			require(root.get("schema").getAsInt() == 1 && "minecraft_blocks".equals(root.get("units").getAsString()), "Unsupported fiery arena mesh schema/units");
			List<Mesh> meshes = new ArrayList<>();
			Set<String> names = new HashSet<>();
			int total = 0;
			// The budget counts vertices across every mesh, so two meshes of 600,000 vertices each
			// fail on the second.
			for (JsonElement element : root.getAsJsonArray("meshes")) {
				JsonObject item = element.getAsJsonObject();
				String name = item.get("name").getAsString();
				String layer = item.get("layer").getAsString();
				String texture = item.get("texture").getAsString();
				// names.add records the name and returns false for a repeat; a blank name
				// short-circuits before it is added.
				require(!name.isBlank() && names.add(name) && LAYERS.contains(layer), "Invalid or duplicate scene mesh");
				// The character class admits dots, so the pattern alone would accept "..", which
				// the contains check rejects.
				require(texture.matches("carmen:textures/[a-z0-9/._-]+\\.png") && !texture.contains(".."), "Invalid scene texture");
				JsonArray source = item.getAsJsonArray("vertices");
				// Vertices come in groups of four, one group per quad, and at least one quad is
				// required.
				require(!source.isEmpty() && source.size() % 4 == 0, "Scene mesh must contain complete quads");
				total += source.size();
				require(total <= 1_000_000, "Scene geometry exceeds its vertex budget");
				float[] vertices = new float[source.size() * 5];
				int[] colors = new int[source.size()];
				float minimumY = Float.POSITIVE_INFINITY;
				float maximumY = Float.NEGATIVE_INFINITY;
				for (int index = 0; index < source.size(); index++) {
					JsonArray vertex = source.get(index).getAsJsonArray();
					require(vertex.size() == 5 || vertex.size() == 6, "Invalid scene vertex");
					for (int field = 0; field < 5; field++) {
						float value = finite(vertex, field);
						// Fields 0 to 2 are positions limited to ±2048; fields 3 and 4 must lie in
						// [0, 1].
						require(field < 3 ? Math.abs(value) <= 2048.0f : value >= 0.0f && value <= 1.0f, "Scene vertex outside bounds");
						vertices[index * 5 + field] = value;
					}
					minimumY = Math.min(minimumY, vertices[index * 5 + 1]);
					maximumY = Math.max(maximumY, vertices[index * 5 + 1]);
					// Vertex colours are ARGB; read as a long so both signed and unsigned 32-bit values fit.
					long value = vertex.size() == 6 ? vertex.get(5).getAsLong() : 0xFFFFFFFFL;
					// The cast keeps the low 32 bits, so 4294967295 and -1 both become 0xFFFFFFFF;
					// an omitted colour defaults to opaque white.
					require(value >= Integer.MIN_VALUE && value <= 0xFFFFFFFFL, "Invalid scene color");
					colors[index] = (int) value;
				}
				Animation animation = null;
				if (item.has("animation")) {
					JsonObject value = item.getAsJsonObject("animation");
					String kind = value.get("kind").getAsString();
					require(Set.of("smoke", "flag", "fire").contains(kind), "Unknown scene animation");
					// Defaults are speed 1, amplitude 0 and phase 0; phase is only required to be
					// finite.
					float speed = number(value, "speed", 1.0f), amplitude = number(value, "amplitude", 0.0f), phase = number(value, "phase", 0.0f);
					require(speed >= 0 && speed <= 20 && amplitude >= 0 && amplitude <= 12, "Unbounded scene animation");
					animation = new Animation(kind, speed, amplitude, phase);
				}
				Atlas atlas = null;
				if (item.has("atlas")) {
					JsonObject value = item.getAsJsonObject("atlas");
					int frames = value.get("frames").getAsInt(), ticks = value.get("frame_ticks").getAsInt();
					// The axis must be "vertical" but is not stored in the record.
					require(frames >= 1 && frames <= 64 && ticks > 0 && ticks <= 200 && "vertical".equals(value.get("axis").getAsString()), "Invalid scene atlas");
					atlas = new Atlas(frames, ticks);
				}
				meshes.add(new Mesh(name, layer, texture, vertices, colors, animation, atlas, minimumY, maximumY));
			}
			require(!meshes.isEmpty(), "Empty fiery arena scene");
			return new Scene(List.copyOf(meshes));
		} catch (IllegalArgumentException error) {
			throw error;
		} catch (RuntimeException error) {
			throw new IllegalArgumentException("Malformed fiery arena scene", error);
		}
	}

	private static float number(JsonObject object, String field, float fallback) {
		float value = object.has(field) ? object.get(field).getAsFloat() : fallback;
		require(Float.isFinite(value), "Non-finite scene animation");
		return value;
	}

	private static float finite(JsonArray array, int index) {
		float value = array.get(index).getAsFloat();
		require(Float.isFinite(value), "Non-finite scene vertex");
		return value;
	}

	private static void require(boolean valid, String message) {
		if (!valid) throw new IllegalArgumentException(message);
	}

	private FieryInvitationSceneAssets() {}
}
