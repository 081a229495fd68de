/*
 * Computes fold angles for clothing around a waist line and applies them to vertex positions and
 * normals. The three angle methods turn lean, fall and leg-pitch inputs into clamped radians,
 * replacing non-finite inputs with zero. transform rotates each vertex's y and z about the waist.
 * It blends from one angle on the positive-z side to the negated other angle on the negative-z
 * side.
 */
package dev.carmen.core.model;

/** Clothing-only waist folds that fade to a fixed front hem. */
public final class OutfitHemMotion {
    /**
     * This is the height of the fold pivot. SIDE_BLEND is the half-width in z of the band where
     * the two angles mix.
     */
    public static final float WAIST_Y = 0.75f;
    public static final float SIDE_BLEND = 0.10f;
    public static final float MAX_ANGLE_DEGREES = 30.0f;
    public static final float MAX_LEG_ANGLE_DEGREES = 85.0f;
    private static final float MAX_LEG_ANGLE_RADIANS =
            (float) Math.toRadians(MAX_LEG_ANGLE_DEGREES);

    private OutfitHemMotion() {}

    public static float angleRadians(float verticalLean, float fallFlap) {
        double lean = Float.isFinite(verticalLean) ? verticalLean : 0.0;
        double flap = Float.isFinite(fallFlap) ? fallFlap : 0.0;
        // Lean and flap are summed in degrees, with lean at half weight, and the sum is capped at
        // 30°. Lean 40 and flap 15 give 35, which clamps to 30, about 0.524 rad.
        return (float) Math.toRadians(Math.clamp(lean * 0.5 + flap, 0.0, MAX_ANGLE_DEGREES));
    }

    /**
     * Rear-hem angle: the larger of the cape angle and the most forward leg pitch, capped at the
     * leg limit.
     */
    public static float rearAngleRadians(
            float verticalLean, float fallFlap, float rightRelativePitch, float leftRelativePitch) {
        float rightPitch = Float.isFinite(rightRelativePitch) ? rightRelativePitch : 0.0f;
        float leftPitch = Float.isFinite(leftRelativePitch) ? leftRelativePitch : 0.0f;
        float cape = angleRadians(verticalLean, fallFlap);
        // Pitches are already in radians and are compared with the 85° limit directly. A backward,
        // negative pitch contributes nothing.
        float legDrive = Math.clamp(Math.max(rightPitch, leftPitch), 0.0f, MAX_LEG_ANGLE_RADIANS);
        return Math.max(cape, legDrive);
    }

    /** Front-hem angle from the most backward leg pitch, capped at the leg limit. */
    public static float frontAngleRadians(float rightRelativePitch, float leftRelativePitch) {
        float rightPitch = Float.isFinite(rightRelativePitch) ? rightRelativePitch : 0.0f;
        float leftPitch = Float.isFinite(leftRelativePitch) ? leftRelativePitch : 0.0f;
        // For example, right 0.2 and left −0.5 give −min = 0.5 rad.
        return Math.clamp(-Math.min(rightPitch, leftPitch), 0.0f, MAX_LEG_ANGLE_RADIANS);
    }

    /**
     * Folds one vertex about the waist. Output order is y, z, normalX, normalY, normalZ. Normals
     * use the inverse transpose of the fold's Y/Z tangent matrix, so they stay perpendicular to
     * the folded surface.
     */
    public static void transform(float y, float z, float normalX, float normalY, float normalZ,
            float angleRadians, float frontAngleRadians, float[] result) {
        float height = y - WAIST_Y;
        float angle = Float.isFinite(angleRadians)
                ? Math.clamp(angleRadians, 0.0f, MAX_LEG_ANGLE_RADIANS) : 0.0f;
        float frontAngle = Float.isFinite(frontAngleRadians)
                ? Math.clamp(frontAngleRadians, 0.0f, MAX_LEG_ANGLE_RADIANS) : 0.0f;
        // When both angles are zero, the vertex is copied unchanged and the normal math is
        // skipped.
        if (angle == 0 && frontAngle == 0) {
            result[0] = y;
            result[1] = z;
            result[2] = normalX;
            result[3] = normalY;
            result[4] = normalZ;
            return;
        }

        // z from −0.1 to 0.1 maps to 0..1. At z = 0 the blend is 0.5 and theta is (angle −
        // frontAngle)/2, while z ≥ 0.1 turns by angle and z ≤ −0.1 turns by −frontAngle.
        double across = Math.clamp((z + SIDE_BLEND) / (2 * SIDE_BLEND), 0.0f, 1.0f);
        double blend = smooth(across);
        double theta = angle * blend - frontAngle * (1.0 - blend);
        double cos = Math.cos(theta);
        double sin = Math.sin(theta);
        double turnedY = height * cos - z * sin;
        double turnedZ = height * sin + z * cos;
        result[0] = (float) (WAIST_Y + turnedY);
        result[1] = (float) turnedZ;

        // Because theta varies with z, the map's tangent is not a pure rotation, and these terms
        // add dTheta. dTheta is zero outside the band, since the smoothstep derivative is zero at
        // 0 and 1.
        double dBlend = derivative(across)
                / (2 * SIDE_BLEND);
        double dTheta = (angle + frontAngle) * dBlend;
        double tYy = cos;
        double tYz = -sin - turnedZ * dTheta;
        double tZy = sin;
        double tZz = cos + turnedY * dTheta;
        double det = tYy * tZz - tYz * tZy;
        // This is the inverse transpose of the 2×2 Y/Z tangent, computed as its adjugate over det.
        // normalX passes through because the fold never moves x, and the result is then
        // renormalised.
        double normalScaledY = (tZz * normalY - tZy * normalZ) / det;
        double normalScaledZ = (-tYz * normalY + tYy * normalZ) / det;
        double length = Math.sqrt(normalX * normalX + normalScaledY * normalScaledY
                + normalScaledZ * normalScaledZ);
        result[2] = (float) (normalX / length);
        result[3] = (float) (normalScaledY / length);
        result[4] = (float) (normalScaledZ / length);
    }

    /**
     * This smoothstep is unclamped because across is already clamped; derivative gives its slope,
     * 6v(1 − v).
     */
    private static double smooth(double value) {
        return value * value * (3 - 2 * value);
    }

    private static double derivative(double value) {
        return 6 * value * (1 - value);
    }
}
