/*
 * Emits connector quads that bridge a joint. For each edge, JointSurface supplies four corners,
 * which can be displaced by animation weights. The last two corners are turned about the pivot
 * height by the lower part's rotation, and each face is oriented away from a reference direction
 * before the vertices are written through the pose. Scratch vectors are reused across edges to
 * avoid allocation per quad.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.carmen.core.model.JointSurface;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class JointConnectorRenderer {
    static void draw(List<JointSurface.Edge> edges, Quaternionf lower, float upperY, float unit, PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color, float[] animation) {
        float sign = JointSurface.outerSign(lower);
        // An outer sign of 0 yields no quads at all.
        if (sign == 0) return;
        var bottom = new Vector3f[]{new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        var normal = new Vector3f();
        var center = new Vector3f();
        var matrixNormal = new Vector3f();
        for (var edge : edges) {
            var quad = JointSurface.corners(edge, sign);
            if (quad == null) continue;
            for (int index = 0; index < 4; index++) {
                float[] values = quad[index];
                var position = bottom[index].set(values[0], values[1], values[2]);
                // Each axis adds weights from corner values 8 to 15 times the eight animation
                // channels, subtracted in pairs, so channels with equal values cancel.
                if (animation != null) position.add(
                        values[8] * animation[0] - values[9] * animation[1],
                        values[10] * animation[2] - values[11] * animation[3] + values[12] * animation[4] - values[13] * animation[5],
                        values[14] * animation[6] - values[15] * animation[7]);
                // The last two corners follow the lower part, rotated around the pivot height
                if (index >= 2) {
                    // The bias is added before the rotation, so it turns together with the lower
                    // part.
                    position.x += values[values.length - 1] * JointSurface.RENDER_BIAS_PIXELS / (16 * unit);
                    position.sub(0, upperY, 0).rotate(lower).add(0, upperY, 0);
                }
            }
            // The normal is the cross product of two edges from corner 0; if the first three
            // corners are collinear, corners 2 and 3 are tried instead.
            normal.set(bottom[1]).sub(bottom[0]).cross(center.set(bottom[2]).sub(bottom[0]));
            if (normal.lengthSquared() < 1.0E-16F) {
                normal.set(bottom[2]).sub(bottom[0]).cross(center.set(bottom[3]).sub(bottom[0]));
            }
            // Quads with no area on either triangle are skipped.
            if (normal.lengthSquared() < 1.0E-16F) continue;
            normal.normalize();
            float[] center0 = quad[0];
            // Corner 0's values 5 to 7 plus their rotation by the lower part form a reference
            // direction; a normal pointing against it is flipped and the emission order reversed,
            // so winding matches the normal.
            center.set(center0[5], center0[6], center0[7]);
            center.add(matrixNormal.set(center).rotate(lower));
            boolean reverse = normal.dot(center) < 0;
            if (reverse) normal.negate();
            pose.transformNormal(normal, normal);
            for (int emitted = 0; emitted < 4; emitted++) {
                int index = reverse ? 3 - emitted : emitted;
                var point = bottom[index];
                float[] values = quad[index];
                // Positions are scaled by unit before the pose transform, and center is reused as
                // the output scratch vector.
                pose.pose().transformPosition(point.x * unit, point.y * unit, point.z * unit, center);
                consumer.addVertex(center.x, center.y, center.z, color, values[3], values[4],
                        overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }

    private JointConnectorRenderer() {
    }
}
