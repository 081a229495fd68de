/*
 * Computes matrices for placing an item on an arm, giving both the hand's pose and a torso-to-hand
 * correction.
 */
package dev.carmen.core.model;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

public final class TorsoItemAttachment {
	public static Matrix4f correction(Matrix4fc hand, Matrix4fc torso,
			Matrix4fc attachment) {
		// Because this is the inverse of hand times torso times attachment, hand times the result
		// equals torso times attachment.
		return new Matrix4f(hand).invert().mul(torso).mul(attachment);
	}

	/**
	 * The elbow rotates about a pivot 0.25 up; the last offset moves by plus or minus 1/16 on x,
	 * depending on the side.
	 */
	public static Matrix4f hand(Quaternionfc upper, Quaternionfc elbow, boolean left) {
		return new Matrix4f()
				.rotate(upper)
				.translate(0F, 0.25F, 0F)
				.rotate(elbow)
				.translate(0F, -0.25F, 0F)
				.rotateX(-((float) Math.PI / 2F))
				.rotateY((float) Math.PI)
				.translate((left ? -1F : 1F) / 16F, 0.125F, -0.625F);
	}

	private TorsoItemAttachment() {}
}
