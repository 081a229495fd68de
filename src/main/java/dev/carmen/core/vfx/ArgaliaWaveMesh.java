/*
 * Builds a ring-shaped stave as flat quads standing on a circle of the given radius. Stave lines
 * are drawn section by section around the ring, and notes are placed at fixed angles. Each
 * corner's height comes from PianistStaveShape.height for its angle and nominal height and is then
 * halved.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.List;

/** A ring-shaped musical stave: five ruled lines around the circle plus 48 notes with stems. */
public final class ArgaliaWaveMesh {
    public record Vertex(double x, double y, double z) {}

    public record Quad(Vertex a, Vertex b, Vertex c, Vertex d) {}

    private static final double LINE_THICKNESS = 1.0D / 32.0D;

    public static List<Quad> build(double radius) {
        int sections = PianistStaveShape.segments(radius);
        // Capacity is five lines per section plus 48 notes times three quads plus 24 flags, which
        // is 168, or 7 * 24.
        var quads = new ArrayList<Quad>(sections * 5 + 7 * 24);

        // Five stave lines, bottom to top, for every section of the ring.
        for (int section = 0; section < sections; section++) {
            double start = section * Math.PI * 2.0D / sections;
            double end = (section + 1) * Math.PI * 2.0D / sections;
            for (int line = 0; line < 5; line++) {
                // Lines are spaced so the top line's top edge is 0.96875 + 1/32 = 1.0.
                double bottom = line * 0.96875D / 4.0D;
                double top = bottom + LINE_THICKNESS;
                add(quads, radius, start, end, bottom, top);
            }
        }

        // Notes on three heights; every other note gets a flag.
        for (int note = 0; note < 48; note++) {
            // Notes are 7.5 degrees apart, each shifted 0.35 of that spacing from the section
            // start.
            double z = Math.PI * 2.0D * (note + 0.35D) / 48.0D;
            // Angular half-width of a note is 0.13 / radius, capped at 0.055, with radii below 0.1
            // treated as 0.1; radius 4 gives 0.0325.
            double width = Math.min(0.055D, 0.13D / Math.max(radius, 0.1D));
            // Note heights cycle through 0.22, 0.44 and 0.66.
            double level = (note % 3 + 1) * 0.22D;
            // Note head, its taller middle and the stem.
            add(quads, radius, z - width, z + width, level, level + 0.10D);
            add(quads, radius, z - width * 0.65D, z + width * 0.65D, level - 0.025D, level + 0.125D);
            // The stem and flag tops are capped so they stay under the top line.
            add(quads, radius, z + width * 0.70D, z + width, level + 0.05D, Math.min(0.96D, level + 0.37D));
            if (note % 2 == 0) {
                add(quads, radius, z + width, z + width * 1.75D,
                        Math.min(0.91D, level + 0.30D), Math.min(0.96D, level + 0.36D));
            }
        }
        return List.copyOf(quads);
    }

    /**
     * Corners are bottom-start, bottom-end, top-end, top-start, with start and end given as angles
     * around the ring.
     */
    private static void add(List<Quad> out, double radius, double startZ, double endZ,
            double bottom, double top) {
        out.add(new Quad(point(radius, startZ, bottom), point(radius, endZ, bottom),
                point(radius, endZ, top), point(radius, startZ, top)));
    }

    private static Vertex point(double radius, double z, double y) {
        return new Vertex(Math.cos(z) * radius, PianistStaveShape.height(z, y) * 0.5D,
                Math.sin(z) * radius);
    }

    private ArgaliaWaveMesh() {}
}
