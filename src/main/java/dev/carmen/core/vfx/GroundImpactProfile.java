/*
 * Holds the immutable settings for one ground-impact burst and checks them all in the compact
 * constructor, so an instance that exists always meets the bounds GroundImpactPattern and the
 * particle code rely on. It checks the spoke and ring counts and timing ranges, that rings rise
 * strictly within (0,1], that sizes and speeds are positive and capped, the texture path format,
 * per-kind particle counts, and a total particle budget. Every failure throws
 * IllegalArgumentException.
 */
package dev.carmen.core.vfx;

import java.util.List;

/** Timing, bounded pattern and particle settings for a ground impact burst. */
public record GroundImpactProfile(int spokes, List<Double> rings, int propagationTicks, double maxStep,
                                  double maxHeightDifference, int centerDebris, int ringDebris, int centerDust,
                                  int ringDust, double debrisSpeed, double debrisLift, double dustSize, int dustRgb,
                                  String burstTexture, double burstWidth, double burstHeight, int burstTicks) {
    public GroundImpactProfile {
        // The list is copied before it is checked, so later changes to the caller's list cannot
        // undo the checks. List.copyOf rejects null elements.
        rings = List.copyOf(rings);
        if (spokes < 3 || spokes > 16 || rings.isEmpty() || rings.size() > 4
                || propagationTicks < 1 || propagationTicks > 12 || burstTicks < 1 || burstTicks > 10) {
            throw new IllegalArgumentException("Invalid impact timing/pattern");
        }
        // Starting from 0 forces the first ring to be strictly positive. Each later ring must be
        // larger than the one before.
        double previous = 0;
        for (double ring : rings) {
            if (!Double.isFinite(ring) || ring <= previous || ring > 1) {
                throw new IllegalArgumentException("Impact rings must increase within (0,1]");
            }
            previous = ring;
        }
        for (double value : new double[]{maxStep, maxHeightDifference, debrisSpeed, debrisLift, dustSize,
                burstWidth, burstHeight}) {
            if (!Double.isFinite(value) || value <= 0) {
                throw new IllegalArgumentException("Invalid impact size/speed");
            }
        }
        if (maxStep > 1.0 || maxHeightDifference > 2.0 || debrisSpeed > 0.5 || debrisLift > 0.4
                || dustSize > 2.0 || burstWidth > 4 || burstHeight > 3
                || dustRgb < 0 || dustRgb > 0xFFFFFF
                || burstTexture == null || !burstTexture.matches("[a-z0-9_.-]+:textures/[a-z0-9_./-]+\\.png")) {
            throw new IllegalArgumentException("Impact settings exceed visual bounds");
        }
        for (int count : new int[]{centerDebris, ringDebris, centerDust, ringDust}) {
            if (count < 0 || count > 64) {
                throw new IllegalArgumentException("Invalid impact particle count");
            }
        }
        // Ring particles are counted per spoke per ring. Example: 8 spokes, 2 rings and 4 debris
        // plus 4 dust per ring give 128, plus the center counts.
        if (centerDebris + centerDust + spokes * rings.size() * (ringDebris + ringDust) > 256) {
            throw new IllegalArgumentException("Impact particle budget exceeded");
        }
    }
}
