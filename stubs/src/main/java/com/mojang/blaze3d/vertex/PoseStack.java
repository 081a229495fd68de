// Stand-in for Minecraft's PoseStack: a stack of position/normal matrices held with JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * transformNormal always normalizes, while the game skips that for poses built only from
 * rotations, translations and uniform scales.
 */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.add(new Pose());
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        last().mulPose(matrix);
    }

    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        last().rotateAround(rotation, x, y, z);
    }

    public void pushPose() {
        poses.addLast(last().copy());
    }

    /**
     * Popping the root pose succeeds here and empties the stack, so the next last() throws; the
     * game throws at this pop.
     */
    public void popPose() {
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        public Pose() {
            this(new Matrix4f(), new Matrix3f());
        }

        private Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }

        public Vector3f transformNormal(Vector3f normal, Vector3f destination) {
            return transformNormal(normal.x, normal.y, normal.z, destination);
        }

        public Vector3f transformNormal(float x, float y, float z, Vector3f destination) {
            return normal.transform(x, y, z, destination).normalize();
        }

        public void translate(float x, float y, float z) {
            pose.translate(x, y, z);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
            if (x == y && y == z) {
                if (x < 0) normal.scale(-1F);
                return;
            }
            normal.scale(1F / x, 1F / y, 1F / z);
        }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
            normal.rotate(rotation);
        }

        public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
            pose.rotateAround(rotation, x, y, z);
            normal.rotate(rotation);
        }

        public void mulPose(Matrix4fc matrix) {
            pose.mul(matrix);
            normal.mul(matrix.normal(new Matrix3f()));
        }
    }
}
