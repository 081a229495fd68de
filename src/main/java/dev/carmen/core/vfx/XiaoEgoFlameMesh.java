/*
 * Gives the shared eruption mesh a fixed size: both methods pass the same three regions, one with
 * RADIUS and one with HEIGHT.
 */
package dev.carmen.core.vfx;

import java.util.List;

/** Xiao's fixed-radius ground warning and eruption. */
public final class XiaoEgoFlameMesh {
    public static final int CHARGE_TICKS = 20;
    public static final double RADIUS = 20.0;
    public static final double HEIGHT = 20.0;
    /**
     * Three bands that touch end to end and stop at 20, the same value as RADIUS and HEIGHT.
     */
    private static final double[][] REGIONS = {{0,4},{4,10},{10,20}};

    public static List<ArgaliaSlashMesh.Quad> ground(double age) {
        return ArgaliaEruptionMesh.warning(age, RADIUS, REGIONS);
    }

    public static List<ArgaliaSlashMesh.Quad> eruption(double age) {
        return ArgaliaEruptionMesh.eruption(age, HEIGHT, REGIONS);
    }

    private XiaoEgoFlameMesh() {}
}
