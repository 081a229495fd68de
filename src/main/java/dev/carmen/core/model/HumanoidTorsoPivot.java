/*
 * Computes the translation that, added after rotating the torso about the origin, makes the
 * rotation pivot on the neck point (0, 12, 0) instead, since the result is p minus the rotated p.
 */
package dev.carmen.core.model;

import org.joml.Quaternionfc;
import org.joml.Vector3f;

public final class HumanoidTorsoPivot {
    public static Vector3f offset(Quaternionfc rotation) {
        Vector3f neckPivot = new Vector3f(0, 12, 0);
        return neckPivot.sub(new Vector3f(neckPivot).rotate(rotation));
    }

    private HumanoidTorsoPivot() {
    }
}
