package dev.carmen.core.boss;

import java.util.Arrays;

/**
 * Builds the library's ambient haze as camera-facing slices of quads. Each cell's opacity follows
 * Beer-Lambert attenuation over the ray length it covers, and the slices span the part of the
 * bounded arena volume that lies in front of the camera, up to the far distance.
 */
public final class FieryInvitationLibraryHaze {
	public record Mesh(float[] positions, int[] colors) {}

	// Axis-aligned bounds of the haze volume.
	public static final double MIN_X = -110.0;
	public static final double MAX_X = 110.0;
	public static final double MIN_Y = -50.0;
	public static final double MAX_Y = 114.0;
	public static final double MIN_Z = -86.0;
	public static final double MAX_Z = 86.0;

	private static final double RAY_STEP = 6.0;

	/**
	 * Projects the eight corners of the haze box onto the camera basis to get its screen-space and
	 * depth extent. Positions are rebuilt as forward*d + right*u + up*v, so this expects right, up
	 * and forward to be orthonormal. Returned positions are relative to the eye at (ex, ey, ez).
	 * Returns an empty mesh when the box is entirely behind the camera or beyond end.
	 */
	public static Mesh mesh(double ex, double ey, double ez, double[] right, double[] up, double[] forward, double end) {
		double minU = Double.POSITIVE_INFINITY;
		double minV = minU, minD = minU;
		double maxU = Double.NEGATIVE_INFINITY;
		double maxV = maxU, maxD = maxU;
		for (double x : new double[]{MIN_X, MAX_X}) for (double y : new double[]{MIN_Y, MAX_Y}) for (double z : new double[]{MIN_Z, MAX_Z}) {
			double ax = x - ex, ay = y - ey, az = z - ez;
			double u = ax * right[0] + ay * right[1] + az * right[2];
			double v = ax * up[0] + ay * up[1] + az * up[2];
			double d = ax * forward[0] + ay * forward[1] + az * forward[2];
			minU = Math.min(minU, u);
			maxU = Math.max(maxU, u);
			minV = Math.min(minV, v);
			maxV = Math.max(maxV, v);
			minD = Math.min(minD, d);
			maxD = Math.max(maxD, d);
		}
		// The near depth is kept above zero because the step length below divides by d.
		minD = Math.max(0.1, minD);
		maxD = Math.min(end, maxD);
		if (maxD <= minD) return new Mesh(new float[0], new int[0]);

		// Slices are evenly spaced in depth; within a slice, cells grow with distance from the camera.
		int slices = Math.max(1, (int) Math.ceil((maxD - minD) / RAY_STEP));
		double slice = (maxD - minD) / slices;
		double[][] us = new double[slices][];
		double[][] vs = new double[slices][];
		int maxVertices = 0;
		for (int i = 0; i < slices; i++) {
			double d = minD + (i + 0.5) * slice;
			us[i] = adaptiveAxis(minU, maxU, d);
			vs[i] = adaptiveAxis(minV, maxV, d);
			// Counts all four corners of every cell; transparent cells are dropped later, so the
			// arrays are trimmed on return.
			maxVertices += (us[i].length - 1) * (vs[i].length - 1) * 4;
		}
		float[] positions = new float[maxVertices * 3];
		int[] colors = new int[maxVertices];
		int vertex = 0;
		// Farthest slices first, so nearer haze is blended over farther haze.
		for (int i = slices - 1; i >= 0; i--) {
			double d = minD + (i + 0.5) * slice;
			double[] localUs = us[i];
			double[] localVs = vs[i];
			for (int j = 0; j < localVs.length - 1; j++) for (int k = 0; k < localUs.length - 1; k++) {
				int firstVertex = vertex;
				boolean occupied = false;
				for (int corner = 0; corner < 4; corner++) {
					// Corners go (k, j), (k+1, j), (k+1, j+1), (k, j+1), forming one quad in order
					// around its edge.
					double u = localUs[k + ((corner == 1 || corner == 2) ? 1 : 0)];
					double v = localVs[j + (corner >= 2 ? 1 : 0)];
					double x = forward[0] * d + right[0] * u + up[0] * v;
					double y = forward[1] * d + right[1] * u + up[1] * v;
					double z = forward[2] * d + right[2] * u + up[2] * v;
					// The slice rectangle reaches past the box, so shading is sampled at the
					// nearest point inside it. Z is not clamped because neither extinction nor
					// colour depends on it.
					double wx = Math.clamp(ex + x, MIN_X, MAX_X);
					double wy = Math.clamp(ey + y, MIN_Y, MAX_Y);
					double sigma = extinction(wx, wy);
					// The ray through (u, v) crosses the slice at an angle. For example, d = 10, u
					// = 10 and v = 0 give a path of about 1.414 × slice.
					double step = slice * Math.sqrt(d * d + u * u + v * v) / d;
					// alpha = 255·(1 − e^(−σ·step)); expm1 keeps precision for tiny products. For
					// example, σ = 0.0009 and step = 6 give about 1.37, which rounds to 1.
					int alpha = Math.clamp((int) Math.round(255 * -Math.expm1(-sigma * step)), 0, 255);
					occupied |= alpha > 0;
					positions[vertex * 3] = (float) x;
					positions[vertex * 3 + 1] = (float) y;
					positions[vertex * 3 + 2] = (float) z;
					colors[vertex++] = (alpha << 24) | scatteredColor(wx, wy);
				}
				// Drop cells that would be fully transparent.
				if (!occupied) vertex = firstVertex;
			}
		}
		return new Mesh(Arrays.copyOf(positions, vertex * 3), Arrays.copyOf(colors, vertex));
	}

	private static double[] adaptiveAxis(double min, double max, double d) {
		double[] values = new double[(int) Math.ceil(max - min) + 2];
		int count = 0;
		// Cell size is 0.35 × distance, clamped to [1, 10]; d = 20 at p = 0 gives 7. Because every
		// step is at least 1, ceil(max − min) + 2 entries are always enough.
		for (double p = min; p < max; p = Math.min(max, p + Math.clamp(0.35 * Math.hypot(d, p), 1.0, 10.0))) values[count++] = p;
		values[count++] = max;
		return Arrays.copyOf(values, count);
	}

	/** Extinction coefficient at a point; zero outside the haze bounds. */
	public static double density(double x, double y, double z) {
		if (x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y && z >= MIN_Z && z <= MAX_Z) return extinction(x, y);
		return 0.0;
	}

	private static double extinction(double x, double y) {
		return 0.0009 + 0.00015 * east(x) + 0.0036 * upper(y);
	}

	private static int scatteredColor(double x, double y) {
			double shaft = upper(y) * (0.72 + 0.28 * east(x));
			int red = (int) Math.round(40 + 205 * shaft);
			int green = (int) Math.round(45 + 179 * shaft);
			int blue = (int) Math.round(56 + 131 * shaft);
			return (red << 16) | (green << 8) | blue;
	}

	private static double east(double x) {
		return Math.clamp((x + 108.0) / 216.0, 0.0, 1.0);
	}

	private static double upper(double y) {
		double t = Math.clamp(y / 90.0, 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}

	private FieryInvitationLibraryHaze() {}
}
