/*
 * Picks out coat tail elements on the body bone and gives them a rotation about X that swings with
 * walk position and speed.
 */
package dev.carmen.core.model;

import org.joml.Quaternionf;

public final class YesodCoatMotion {
	public static final float WAIST = 1.153125f;

	private YesodCoatMotion() {}

	public static boolean isCoat(String bone, String element) { return bone.equals("body") && element.matches("coat_tail_0[0-5]"); }

	public static Quaternionf rotation(float position, float speed) {
		float amount = Float.isFinite(speed) ? Math.clamp(speed, 0, 1) : 0;
		double phase = (Float.isFinite(position) ? position : 0) * 0.6662;
		// Speed 1 gives 30 to 40 degrees, clamped to 60; the quaternion uses half that angle.
		double half = Math.toRadians(Math.clamp(amount * (35 + 5 * Math.sin(phase)), 0, 60)) / 2;
		return new Quaternionf((float) Math.sin(half), 0, 0, (float) Math.cos(half));
	}
}
