/*
 * Loads smoke effects for each animation clip, checks them, and turns them into camera-facing
 * textured quads at a given time. Each clip holds billboard particles and ribbon strokes; the slam
 * clip also has two contact points that give an impact center and time. read requires the same
 * clip ids as YangHandScene.REQUIRED. All public sample methods call one private sampler;
 * sampleSlam first works out a horizontal shrink factor for post-impact particles from
 * YangHandState.slamRadius and passes it in.
 */
package dev.carmen.core.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.carmen.core.combat.YangHandState;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record YangHandSmoke(Map<String, Clip> clips) {
	public record Vec(double x, double y, double z) {
		Vec add(Vec v) { return new Vec(x + v.x, y + v.y, z + v.z); }
		Vec subtract(Vec v) { return new Vec(x - v.x, y - v.y, z - v.z); }
		Vec scale(double n) { return new Vec(x * n, y * n, z * n); }
		double dot(Vec v) { return x * v.x + y * v.y + z * v.z; }
		Vec cross(Vec v) { return new Vec(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x); }
		double lengthSqr() { return dot(this); }
		/**
		 * Lengths at or below 1e-12 give a zero vector rather than dividing by near zero.
		 */
		Vec normalize() { double length = Math.sqrt(lengthSqr()); return length > 1.0e-12 ? scale(1 / length) : new Vec(0, 0, 0); }
	}
	/**
	 * Each sample is four doubles, a time and then a point; read requires strictly increasing
	 * times and at least two samples.
	 */
	public record Stroke(double width, double life, List<double[]> samples) {}
	public record Clip(List<double[]> particles, List<Stroke> strokes, Vec impactCenter, double impactTime) {
		public Clip(List<double[]> particles, List<Stroke> strokes) { this(particles, strokes, null, 0); }
	}
	public record Vertex(Vec point, float u, float v, float alpha) {}
	public record Quad(Vertex a, Vertex b, Vertex c, Vertex d, int texture) {}

	public static YangHandSmoke read(Reader reader) {
		JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
		LinkedHashMap<String, Clip> clips = new LinkedHashMap<>();
		for (var entry : root.getAsJsonObject("clips").entrySet()) {
			JsonObject value = entry.getValue().getAsJsonObject();
			ArrayList<double[]> particles = new ArrayList<>();
			ArrayList<Stroke> strokes = new ArrayList<>();
			for (JsonElement element : value.getAsJsonArray("particles")) {
				double[] p = values(element.getAsJsonArray(), 17);
				// Each particle has 17 values: 0 start time, 1 lifetime (positive), 2-4 start
				// point, 5-7 velocity, 8-9 width and height (positive), 10 growth, 11 alpha in [0,
				// 1], 12 texture 0-2, 13 column (0-3 for texture 0, else 0), 14-15 angle and spin,
				// 16 a value in [0, 1] where 1 lays the quad flat.
				if (p[0] < 0 || p[1] <= 0 || p[8] <= 0 || p[9] <= 0 || p[11] < 0 || p[11] > 1 || p[12] != (int) p[12] || p[12] < 0 || p[12] > 2 || p[13] < 0 || p[13] != (int) p[13] || p[13] >= (p[12] == 0 ? 4 : 1) || p[16] < 0 || p[16] > 1) throw new IllegalArgumentException("Invalid giant hand smoke particle");
				particles.add(p);
			}
			for (JsonElement element : value.getAsJsonArray("strokes")) {
				JsonObject s = element.getAsJsonObject();
				ArrayList<double[]> samples = new ArrayList<>();
				// previous starts at -1, so the first sample's time must exceed -1 and each later
				// one must exceed the one before.
				double previous = -1, width = s.get("width").getAsDouble(), life = s.get("life").getAsDouble();
				if (!Double.isFinite(width) || width <= 0 || !Double.isFinite(life) || life <= 0) throw new IllegalArgumentException("Invalid giant hand smoke stroke");
				for (JsonElement point : s.getAsJsonArray("samples")) {
					double[] sample = values(point.getAsJsonArray(), 4);
					if (sample[0] <= previous) throw new IllegalArgumentException("Unordered giant hand smoke samples");
					previous = sample[0];
					samples.add(sample);
				}
				if (samples.size() < 2) throw new IllegalArgumentException("Incomplete giant hand smoke stroke");
				strokes.add(new Stroke(width, life, List.copyOf(samples)));
			}
			// The budget is checked only after the whole clip has been parsed.
			if (particles.size() > 2048 || strokes.size() > 32) throw new IllegalArgumentException("Giant hand smoke budget exceeded");
			Vec impactCenter = null;
			double impactTime = 0;
			if (entry.getKey().equals("slam")) {
				JsonArray contacts = value.getAsJsonArray("contacts");
				if (contacts == null || contacts.size() != 2) throw new IllegalArgumentException("Missing slam contacts");
				impactCenter = new Vec(0, 0, 0);
				for (JsonElement element : contacts) {
					JsonObject contact = element.getAsJsonObject();
					// Each contact adds half its point, so the center is the midpoint of the two
					// contacts.
					impactCenter = impactCenter.add(vector(values(contact.getAsJsonArray("point"), 3), 0).scale(0.5));
					double time = contact.get("time").getAsDouble();
					// Both contact times must be positive and equal; impactTime 0 means no time
					// has been set yet, which works because valid times are positive.
					if (!Double.isFinite(time) || time <= 0 || impactTime != 0 && time != impactTime) throw new IllegalArgumentException("Invalid slam contact time");
					impactTime = time;
				}
			}
			clips.put(entry.getKey(), new Clip(List.copyOf(particles), List.copyOf(strokes), impactCenter, impactTime));
		}
		if (!clips.keySet().equals(YangHandScene.REQUIRED)) throw new IllegalArgumentException("Incomplete giant hand smoke clips");
		return new YangHandSmoke(Map.copyOf(clips));
	}

	private static double[] values(JsonArray array, int size) {
		if (array.size() != size) throw new IllegalArgumentException("Invalid giant hand smoke layout");
		double[] result = new double[size];
		for (int n = 0; n < size; n++) {
			result[n] = array.get(n).getAsDouble();
			if (!Double.isFinite(result[n])) throw new IllegalArgumentException("Nonfinite giant hand smoke value");
		}
		return result;
	}

	private static Vec vector(double[] p, int start) { return new Vec(p[start], p[start + 1], p[start + 2]); }

	public List<Quad> sample(String id, double time, Vec right, Vec up) { return sample(clips.get(id), time, right, up); }

	public static List<Quad> sample(Clip clip, double time, Vec right, Vec up) { return sample(clip, time, right, up, 1); }

	/**
	 * Gives the slam quads with every post-impact particle's horizontal travel and size scaled so
	 * that its farthest reach stays inside the damage radius for the given charge.
	 */
	public List<Quad> sampleSlam(double time, double chargeTicks, Vec right, Vec up) {
		Clip clip = clips.get("slam");
		double radius = YangHandState.slamRadius(chargeTicks);
		double scale = Double.POSITIVE_INFINITY;
		// Shrink post-impact particles so their farthest reach stays inside the damage radius.
		for (double[] p : clip.particles) {
			if (p[0] < clip.impactTime) continue;
			double offset = Math.hypot(p[2] - clip.impactCenter.x, p[4] - clip.impactCenter.z);
			// Reach is horizontal speed times lifetime plus half the quad's diagonal at its
			// largest size; with radius 4, offset 1 and reach 6 the factor becomes 0.5.
			double reach = Math.hypot(p[5], p[7]) * p[1] + Math.hypot(p[8], p[9]) * Math.max(1, 1 + p[10]) / 2;
			if (offset >= radius) throw new IllegalArgumentException("Slam emission starts outside damage radius");
			// The smallest factor over all particles wins; with no post-impact particles it stays
			// infinite, but then no particle reads it.
			scale = Math.min(scale, (radius - offset) / reach);
		}
		return sample(clip, time, right, up, scale);
	}

	private static List<Quad> sample(Clip clip, double time, Vec right, Vec up, double impactScale) {
		if (clip == null || !Double.isFinite(time)) throw new IllegalArgumentException("Invalid giant hand smoke sample");
		ArrayList<Quad> result = new ArrayList<>();
		for (double[] p : clip.particles) {
			double elapsed = time - p[0], age = elapsed / p[1];
			// A particle draws only while 0 <= age < 1, that is from its start time until one
			// lifetime later.
			if (age < 0 || age >= 1) continue;
			Vec velocity = vector(p, 5);
			Vec center = vector(p, 2).add(velocity.scale(elapsed));
			// Texture 1 turns the quad to face along the velocity as seen on screen; other
			// textures rotate from p[14] at p[15] per second.
			double angle = p[12] == 1 ? Math.atan2(velocity.dot(up), velocity.dot(right)) : p[14] + p[15] * elapsed;
			double growth = 1 + p[10] * age, co = Math.cos(angle), si = Math.sin(angle);
			// When p[16] is 1 the quad uses world X and Z instead of the camera axes, so it lies
			// flat.
			Vec r = p[16] == 1 ? new Vec(1, 0, 0) : right;
			Vec u = p[16] == 1 ? new Vec(0, 0, 1) : up;
			Vec halfRight = r.scale(co).add(u.scale(si)).scale(p[8] * growth / 2);
			Vec halfUp = r.scale(-si).add(u.scale(co)).scale(p[9] * growth / 2);
			if (clip.impactCenter != null && p[0] >= clip.impactTime) {
				// Only x and z are scaled, measured from the start point; height and vertical
				// motion stay as they are.
				center = new Vec(p[2] + velocity.x * elapsed * impactScale, center.y, p[4] + velocity.z * elapsed * impactScale);
				halfRight = new Vec(halfRight.x * impactScale, halfRight.y, halfRight.z * impactScale);
				halfUp = new Vec(halfUp.x * impactScale, halfUp.y, halfUp.z * impactScale);
			}
			int texture = (int) p[12], columns = texture == 0 ? 4 : 1;
			// Texture 0 is a four-column strip and the others are one cell; u is inset 0.005 of a
			// cell on each side, so column 2 spans 0.50125 to 0.74875.
			float leftU = (float) ((p[13] + 0.005) / columns), rightU = (float) ((p[13] + 0.995) / columns);
			// Alpha rises linearly over the first 0.025 s and falls as (1 - age)^1.15.
			float alpha = (float) (p[11] * Math.min(1, elapsed / 0.025) * Math.pow(1 - age, 1.15));
			result.add(new Quad(new Vertex(center.subtract(halfRight).subtract(halfUp), leftU, 1, alpha), new Vertex(center.add(halfRight).subtract(halfUp), rightU, 1, alpha), new Vertex(center.add(halfRight).add(halfUp), rightU, 0, alpha), new Vertex(center.subtract(halfRight).add(halfUp), leftU, 0, alpha), texture));
		}
		Vec cameraZ = right.cross(up);
		for (Stroke stroke : clip.strokes) {
			// Only samples younger than the stroke's life are drawn, so the ribbon trails behind
			// the newest point.
			List<double[]> active = stroke.samples.stream().filter(p -> p[0] <= time && p[0] > time - stroke.life).toList();
			Vertex previousA = null, previousB = null;
			for (int n = 0; n < active.size(); n++) {
				double[] p = active.get(n);
				Vec point = vector(p, 1);
				// The tangent is a central difference, one-sided at either end of the active run.
				Vec tangent = vector(active.get(Math.min(active.size() - 1, n + 1)), 1).subtract(vector(active.get(Math.max(0, n - 1)), 1));
				Vec axis = tangent.cross(cameraZ);
				// When the tangent is parallel to the view direction, or only one sample is
				// active, the cross product vanishes and the camera up axis is used.
				if (axis.lengthSqr() < 1.0e-12) axis = up;
				double age = (time - p[0]) / stroke.life;
				// Width narrows to 45% of its starting value as age nears 1.
				Vec side = axis.normalize().scale(stroke.width * (1 - .55 * age) / 2);
				float alpha = (float) (0.85 * Math.pow(1 - age, 1.25));
				// u runs from 0 to 1 over the whole stroke's time span, not just the active part;
				// at least two strictly increasing samples keep the denominator positive.
				float u = (float) ((p[0] - stroke.samples.getFirst()[0]) / (stroke.samples.getLast()[0] - stroke.samples.getFirst()[0]));
				Vertex a = new Vertex(point.subtract(side), u, 1, alpha);
				Vertex b = new Vertex(point.add(side), u, 0, alpha);
				// Each quad joins two consecutive cross-sections, so n active samples give n - 1
				// quads.
				if (previousA != null) result.add(new Quad(previousA, a, b, previousB, 1));
				previousA = a;
				previousB = b;
			}
		}
		return List.copyOf(result);
	}
}
