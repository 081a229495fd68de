/*
 * Loads a rig of rigid driver transforms and its animation clips from JSON, checks every field,
 * and samples per-driver poses at a given time. readModel reads the driver names and meshes first,
 * and read then reads the clip file against that Model's driver count, so the model must be loaded
 * before the scenes that use it. Both readers share the header check and the floats decoder, which
 * turns Base64 text into little-endian floats. Sampling blends two adjacent frames; the state
 * overload lays an attack clip over the base clip and then moves each side by a tremor offset,
 * bending the tether chain to follow.
 */
package dev.carmen.core.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.carmen.core.combat.YangHandMotion;
import dev.carmen.core.combat.YangHandState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Clip transforms are stored frame-major: the 10 floats for frame f and driver d start at (f *
 * drivers.size() + d) * 10.
 */
public record YangHandScene(int fps, List<String> drivers, List<Mesh> meshes, Map<String, Clip> clips) {
	/**
	 * driver is an index into the model's drivers or -1, as readModel accepts; vertices holds a
	 * non-zero multiple of 24 floats.
	 */
	public record Mesh(int driver, float[] vertices) {}
	public record Model(List<String> drivers, List<Mesh> meshes) {}
	public record Clip(double duration, int frames, float[] transforms) {}
	public record Transform(Vector3f position, Quaternionf rotation, Vector3f scale) {
		public Matrix4f matrix() { return new Matrix4f().translationRotateScale(position, rotation, scale); }
		/**
		 * Position and scale are lerped and rotation slerped on fresh copies, so neither input
		 * changes; fraction 0 returns this pose and 1 returns other.
		 */
		public Transform blend(Transform other, float fraction) { return new Transform(new Vector3f(position).lerp(other.position, fraction), new Quaternionf(rotation).slerp(other.rotation, fraction), new Vector3f(scale).lerp(other.scale, fraction)); }
	}

	/**
	 * Both the scene and the smoke file must supply exactly these clip ids; an extra or a missing
	 * id is rejected.
	 */
	public static final Set<String> REQUIRED = Set.of("fist_idle", "fist_L", "fist_R", "claw_idle", "claw_L", "claw_R", "palm_idle", "palm_L", "palm_R", "slam", "guard_enter", "guard_hold", "guard_attack", "guard_exit", "capture_enter", "capture_hold", "capture_attack", "capture_exit", "switch_fist_claw", "switch_claw_palm", "switch_palm_fist");

	private static void header(JsonObject root) {
		int fps = root.get("fps").getAsInt();
		// Only 60 fps schema 2 files are accepted, so the frame and duration arithmetic in read
		// and sample can rely on 60 frames per second.
		if (root.get("schema").getAsInt() != 2 || fps != 60 || !root.get("buffer_encoding").getAsString().equals("fbc1") || !root.get("coordinate_system").getAsString().equals("+X left, +Y up, +Z forward")) throw new IllegalArgumentException("Invalid giant hand coordinates or sampling");
	}

	public static Model readModel(Reader reader) {
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		header(root);
		ArrayList<String> drivers = new ArrayList<>();
		for (JsonElement v : root.getAsJsonArray("drivers")) drivers.add(v.getAsString());
		// Drivers must number 1 to 256, be unique, and start with L_ or R_; sample(state, tick)
		// uses that prefix to split the two sides.
		if (drivers.isEmpty() || drivers.size() > 256 || new HashSet<>(drivers).size() != drivers.size() || drivers.stream().anyMatch(d -> !d.startsWith("L_") && !d.startsWith("R_"))) throw new IllegalArgumentException("Invalid giant hand drivers");
		ArrayList<Mesh> meshes = new ArrayList<>();
		for (JsonElement v : root.getAsJsonArray("meshes")) {
			JsonObject m = v.getAsJsonObject();
			int driver = m.get("driver").getAsInt();
			float[] vertices = floats(m.get("vertices").getAsString());
			// A driver of -1 passes the range check, so a mesh may belong to no driver.
			if (driver < -1 || driver >= drivers.size() || vertices.length == 0 || vertices.length % 24 != 0 || m.get("texture").getAsInt() != 0 || !Set.of("hand", "tethers").contains(m.get("category").getAsString())) throw new IllegalArgumentException("Invalid giant hand mesh");
			meshes.add(new Mesh(driver, vertices));
		}
		if (meshes.isEmpty()) throw new IllegalArgumentException("Missing giant hand geometry");
		return new Model(List.copyOf(drivers), List.copyOf(meshes));
	}

	public static YangHandScene read(Reader reader, Model model) {
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		header(root);
		// The Model argument is not compared with the file; the caller must pass the one read from
		// model.json.
		if (!root.get("model").getAsString().equals("model.json")) throw new IllegalArgumentException("Invalid giant hand model reference");
		int fps = root.get("fps").getAsInt();
		List<String> drivers = model.drivers();
		List<Mesh> meshes = model.meshes();
		LinkedHashMap<String, Clip> clips = new LinkedHashMap<>();
		for (JsonElement v : root.getAsJsonArray("clips")) {
			JsonObject c = v.getAsJsonObject();
			String id = c.get("id").getAsString();
			int frames = c.get("frames").getAsInt();
			double duration = c.get("duration").getAsDouble();
			float[] values = floats(c.get("data").getAsString());
			// Duration must match the frame count at fps: 61 frames at 60 fps need a duration of
			// 1.0 s within 1e-6, and with 32 drivers the data must hold 61 * 32 * 10 = 19520
			// floats.
			if (!Double.isFinite(duration) || duration <= 0 || frames < 2 || frames > 600 || values.length != frames * drivers.size() * 10 || Math.abs((double) (frames - 1) / fps - duration) > 1.0e-6) throw new IllegalArgumentException("Invalid giant hand clip " + id);
			// Each transform is 10 floats: position (3), unit quaternion (4), non-zero scale (3).
			for (int i = 0; i < values.length; i += 10) {
				double q = 0;
				for (int n = 3; n < 7; n++) q += values[i + n] * values[i + n];
				// The quaternion's squared length must be within 1e-4 of 1, and each scale
				// component must be at least 1e-6 in magnitude.
				if (Math.abs(q - 1) > 1.0e-4 || Math.abs(values[i + 7]) < 1.0e-6 || Math.abs(values[i + 8]) < 1.0e-6 || Math.abs(values[i + 9]) < 1.0e-6) throw new IllegalArgumentException("Invalid giant hand rigid transform " + id);
			}
			// put returns the earlier clip when an id repeats, which is how duplicates are caught.
			if (clips.put(id, new Clip(duration, frames, values)) != null) throw new IllegalArgumentException("Duplicate giant hand clip");
		}
		// Comparing the key set with REQUIRED rejects both unknown and missing clip ids.
		if (meshes.isEmpty() || !clips.keySet().equals(REQUIRED)) throw new IllegalArgumentException("Incomplete giant hand scene");
		return new YangHandScene(fps, drivers, meshes, Map.copyOf(clips));
	}

	private static float[] floats(String encoded) {
		byte[] raw;
		try {
			// The Base64 bytes go through FloatBlockCodec with a limit of 8_000_000 passed in, and
			// an IOException becomes an IllegalArgumentException.
			raw = FloatBlockCodec.decode(new ByteArrayInputStream(Base64.getDecoder().decode(encoded)), 8_000_000);
		} catch (IOException exception) {
			throw new IllegalArgumentException("Invalid giant hand packed buffer", exception);
		}
		if (raw.length % 4 != 0 || raw.length > 8_000_000) throw new IllegalArgumentException("Invalid giant hand buffer");
		float[] result = new float[raw.length / 4];
		// The bytes are read as little-endian 32-bit floats, four bytes each.
		ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(result);
		for (float value : result) if (!Float.isFinite(value)) throw new IllegalArgumentException("Nonfinite giant hand value");
		return result;
	}

	private Transform frame(Clip clip, int frame, int driver) {
		// For 32 drivers, frame 2 and driver 3 start at (2 * 32 + 3) * 10 = 670.
		int i = (frame * drivers.size() + driver) * 10;
		float[] v = clip.transforms;
		return new Transform(new Vector3f(v[i], v[i + 1], v[i + 2]), new Quaternionf(v[i + 3], v[i + 4], v[i + 5], v[i + 6]), new Vector3f(v[i + 7], v[i + 8], v[i + 9]));
	}

	public List<Transform> sample(String id, double seconds) {
		Clip clip = clips.get(id);
		if (clip == null || !Double.isFinite(seconds)) throw new IllegalArgumentException("Unknown giant hand sample " + id);
		// Time becomes a fractional frame clamped to [0, frames - 1]: 0.51 s gives 30.6, so frames
		// 30 and 31 blend at 0.6; past the end lower is the last frame, upper is clamped to it,
		// and the fraction is 0.
		double f = Math.clamp(seconds * fps, 0, clip.frames - 1);
		int lower = (int) f;
		int upper = Math.min(clip.frames - 1, lower + 1);
		ArrayList<Transform> result = new ArrayList<>(drivers.size());
		for (int n = 0; n < drivers.size(); n++) result.add(frame(clip, lower, n).blend(frame(clip, upper, n), (float) (f - lower)));
		return List.copyOf(result);
	}

	public List<Transform> sample(YangHandState state, double tick) {
		ArrayList<Transform> result = new ArrayList<>(sample(state.baseClip(), state.baseSeconds(tick)));
		if (state.attack() != YangHandState.Attack.NONE) {
			List<Transform> attack = sample(state.attack().clip, state.attackSeconds(tick));
			// A non-held attack replaces every driver; a held attack replaces only R_ drivers and
			// leaves the L_ side on the base clip.
			for (int n = 0; n < result.size(); n++) if (!state.attack().held() || drivers.get(n).startsWith("R_")) result.set(n, attack.get(n));
		}
		for (String side : List.of("L_", "R_")) {
			// Each side gets its own offset, and a zero offset leaves that side untouched.
			Vector3f offset = YangHandMotion.INSTANCE.tremorOffset(state, tick, side.equals("L_"));
			if (offset.lengthSquared() == 0) continue;
			String chain = side + "SCAPULA_TO_WRIST_link_";
			// Links 00 and 15 are read after the attack overlay and serve as the ends of the
			// sagging tether curve.
			Vector3f start = result.get(drivers.indexOf(chain + "00")).position();
			Vector3f end = result.get(drivers.indexOf(chain + "15")).position();
			for (int n = 0; n < result.size(); n++) {
				String name = drivers.get(n);
				if (!name.startsWith(side)) continue;
				Transform source = result.get(n);
				// Drivers on this side outside the tether chain move rigidly by the full offset.
				if (name.startsWith(chain)) {
					// Tether links follow the tremor proportionally along the chain and bend towards it.
					float t = Integer.parseInt(name.substring(chain.length())) / 15f;
					float before = Math.max(0, t - 1 / 30f);
					float after = Math.min(1, t + 1 / 30f);
					Vector3f tangent = tetherPoint(start, end, after).sub(tetherPoint(start, end, before));
					// Each point moves by t * offset, so the span between before and after moves
					// apart by (after - before) * offset; the link rotates from the old span to
					// the new one and its z scale stretches by their length ratio.
					Vector3f shifted = new Vector3f(tangent).fma(after - before, offset);
					Quaternionf rotation = new Quaternionf().rotationTo(tangent, shifted).mul(source.rotation());
					Vector3f scale = new Vector3f(source.scale());
					scale.z *= shifted.length() / tangent.length();
					// Link 00 stays put and link 15 moves by the full offset.
					result.set(n, new Transform(new Vector3f(source.position()).fma(t, offset), rotation, scale));
				}
				else result.set(n, new Transform(new Vector3f(source.position()).add(offset), source.rotation(), source.scale()));
			}
		}
		return List.copyOf(result);
	}

	// Point on the tether between start and end with a downward sag that peaks at the middle.
	private static Vector3f tetherPoint(Vector3f start, Vector3f end, float t) { return new Vector3f(start).lerp(end, t).add(0, -0.72f * t * (1 - t), 0); }
}
