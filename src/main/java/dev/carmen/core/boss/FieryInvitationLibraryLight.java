package dev.carmen.core.boss;

/**
 * Computes a static per-position light colour for the library scene and applies it to baked
 * vertex colours.
 */
public final class FieryInvitationLibraryLight {
	public static final float MAX_EXPOSURE = 2.4f;
	public static final float BOOK_SIDE_EXPOSURE = MAX_EXPOSURE;
	public static final float BOOK_TOP_EXPOSURE = 3.0f;

	public record Color(float red, float green, float blue) {}

	/**
	 * Scales each RGB channel of an ARGB colour by the light, divided by the native shade times the
	 * exposure (or the brightest light channel, if that is higher). Alpha is kept.
	 */
	public static int tint(int original, Color illumination, float nativeShade, float exposure) {
		// Dividing by at least the brightest light channel keeps every factor at or below
		// 1/nativeShade. nativeShade is expected to be positive.
		float divisor = nativeShade * Math.max(exposure, Math.max(illumination.red(), Math.max(illumination.green(), illumination.blue())));
		int red = channel((original >>> 16) & 0xFF, illumination.red() / divisor);
		int green = channel((original >>> 8) & 0xFF, illumination.green() / divisor);
		int blue = channel(original & 0xFF, illumination.blue() / divisor);
		return (original & 0xFF000000) | (red << 16) | (green << 8) | blue;
	}

	private static int channel(int value, float factor) {
		return Math.clamp(Math.round(value * factor), 0, 255);
	}

	public static Color sample(double x, double y, double z, int normalX, int normalY, int normalZ) {
		// Lambert term against the fixed key light direction.
		double key = Math.max(0.0, 0.60 * normalX + 0.77 * normalY - 0.21 * normalZ);
		double veil = smooth(-26.0, 3.0, y);
		double eastPool = smooth(-104.0, 104.0, x);
		double highFacade = smooth(0.0, 105.0, y);
		double direct = key * (0.60 + 1.45 * eastPool + 0.35 * highFacade) * veil;
		double dome = 0.40 + 0.60 * veil;
		double bounce = (0.10 + 0.15 * eastPool) * veil * (0.40 + 0.60 * Math.max(0, normalY));
		// Height-based fill, weighted towards the east and independent of the veil.
		double domeLift = (0.18 + 1.60 * eastPool) * smooth(-10.0, 90.0, y);
		double red = 0.34 * dome + direct + bounce + domeLift;
		double green = 0.41 * dome + 0.85 * direct + 0.79 * bounce + 0.82 * domeLift;
		double blue = 0.53 * dome + 0.60 * direct + 0.50 * bounce + 0.52 * domeLift;
		// Keep the brightest channel at or below MAX_EXPOSURE.
		double scale = Math.min(1.0, MAX_EXPOSURE / Math.max(red, Math.max(green, blue)));
		return new Color((float) (red * scale), (float) (green * scale), (float) (blue * scale));
	}

	/**
	 * Smoothstep between the two edges; edge0 and edge1 must differ.
	 */
	private static double smooth(double edge0, double edge1, double value) {
		double t = Math.clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
		return t * t * (3.0 - 2.0 * t);
	}
	private FieryInvitationLibraryLight() {}
}
