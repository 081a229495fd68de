/*
 * Turns an OBJ mesh into a fixed list of surface points and then picks puffs from them. surface
 * parses vertices and polygon faces, cuts the triangles with evenly spaced horizontal planes and
 * keeps one length-weighted point per plane, so the list runs from the lowest slice to the
 * highest. emission draws a seeded number of puffs, each from its own stretch of that ordered
 * list, and flags some as lava.
 */
package dev.carmen.core.vfx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Samples a flame silhouette surface from an OBJ mesh and emits deterministic
 * puffs from it.
 */
public final class LongShengJiuZiFerventParticles
{
    public record Point(double x, double y, double z)
    {
        Point lerp(Point other, double factor)
        {
            return new Point(
                this.x + (other.x - this.x) * factor,
                this.y + (other.y - this.y) * factor,
                this.z + (other.z - this.z) * factor
            );
        }

        double distance(Point other)
        {
            return Math.sqrt(Math.pow(this.x - other.x, 2.0D)
                + Math.pow(this.y - other.y, 2.0D)
                + Math.pow(this.z - other.z, 2.0D));
        }
    }

    public record Puff(Point point, boolean lava) {}

    public static final int SURFACE_SAMPLES = 256;
    public static final int MAX_ALIVE = 112;

    /**
     * Only "v" and "f" lines are read; each face is fanned from its first corner, so a quad a b c
     * d becomes triangles a b c and a c d.
     */
    public static List<Point> surface(Reader source) throws IOException
    {
        var positions = new ArrayList<Point>();
        var triangles = new ArrayList<Triangle>();
        var reader = new BufferedReader(source);
        for (String line; (line = reader.readLine()) != null;)
        {
            var fields = line.trim().split("\\s+");
            if (fields[0].equals("v"))
            {
                positions.add(new Point(
                    Double.parseDouble(fields[1]),
                    Double.parseDouble(fields[2]),
                    Double.parseDouble(fields[3])));
            }
            else if (fields[0].equals("f"))
            {
                var first = vertex(positions, fields[1]);
                for (var i = 2; i < fields.length - 1; ++i)
                {
                    triangles.add(new Triangle(
                        first,
                        vertex(positions, fields[i]),
                        vertex(positions, fields[i + 1])));
                }
            }
        }
        if (triangles.isEmpty())
        {
            throw new IllegalArgumentException("Guandao particle surface is empty");
        }
        // The height range covers every parsed vertex, including any that no face uses.
        var minY = positions.stream().mapToDouble(Point::y).min().orElseThrow();
        var maxY = positions.stream().mapToDouble(Point::y).max().orElseThrow();
        // A fixed seed makes the same mesh always yield the same 256 samples.
        var random = new Random(0x1EEFL);
        var result = new ArrayList<Point>(SURFACE_SAMPLES);
        for (var sample = 0; sample < SURFACE_SAMPLES; ++sample)
        {
            // Planes sit at the centres of 256 equal bands, so none lies exactly on minY or maxY.
            var y = minY + (maxY - minY) * (sample + 0.5D) / SURFACE_SAMPLES;
            var cuts = new ArrayList<Segment>();
            var totalLength = 0.0D;
            for (var triangle : triangles)
            {
                var crossing = new ArrayList<Point>(3);
                intersect(triangle.a, triangle.b, y, crossing);
                intersect(triangle.b, triangle.c, y, crossing);
                intersect(triangle.c, triangle.a, y, crossing);
                // Only cuts with exactly two crossings are kept; a triangle lying flat in the
                // plane gives none, and near-zero cuts are dropped so they cannot be picked.
                if (crossing.size() != 2) continue;
                var length = crossing.getFirst().distance(crossing.getLast());
                if (length <= 1.0E-9D) continue;
                cuts.add(new Segment(crossing.getFirst(), crossing.getLast(), length));
                totalLength += length;
            }
            if (cuts.isEmpty()) throw new IllegalArgumentException("Gap in guandao particle surface at " + y);
            // Picks a segment with probability proportional to its length by walking the running
            // sum; the last segment is the fallback if rounding leaves chosen just above zero.
            var chosen = random.nextDouble() * totalLength;
            Segment selected = cuts.getLast();
            for (var cut : cuts)
            {
                chosen -= cut.length;
                if (chosen <= 0.0D)
                {
                    selected = cut;
                    break;
                }
            }
            result.add(selected.a.lerp(selected.b, random.nextDouble()));
        }
        return List.copyOf(result);
    }

    public static List<Puff> emission(List<Point> surface, long seed)
    {
        if (surface.isEmpty()) return List.of();
        var random = new Random(seed);
        var count = BurningParticles.count(BurningParticles.FERVENT_STACKS, random.nextDouble());
        var result = new ArrayList<Puff>(count);
        for (var i = 0; i < count; ++i)
        {
            // Puff i comes from the i-th of count equal stretches of the list, so 256 points and 8
            // puffs give each puff its own run of 32; since i plus a value below 1 stays under
            // count, the index stays below the list size.
            var index = (int) ((i + random.nextDouble()) * surface.size() / count);
            result.add(new Puff(surface.get(index), BurningParticles.lava(random.nextDouble())));
        }
        return List.copyOf(result);
    }

    private static Point vertex(List<Point> positions, String field)
    {
        // OBJ indices are 1-based, negative ones count back from the last vertex read so far, and
        // any texture or normal part after the first slash is dropped.
        var raw = Integer.parseInt(field.split("/", 2)[0]);
        return positions.get(raw < 0 ? positions.size() + raw : raw - 1);
    }

    private static void intersect(Point a, Point b, double y, List<Point> crossing)
    {
        // The half-open test counts a vertex lying exactly on the plane for only one of its two
        // edges, so a shared corner is not added twice, and points on opposite sides keep b.y -
        // a.y nonzero. For (0,0,0), (1,1,0), (0,2,0) at y 1, only edges b-c and c-a cross, giving
        // (1,1,0) and (0,1,0).
        if ((a.y <= y && b.y > y) || (b.y <= y && a.y > y))
        {
            var factor = (y - a.y) / (b.y - a.y);
            crossing.add(a.lerp(b, factor));
        }
    }

    private LongShengJiuZiFerventParticles() {}

    private record Triangle(Point a, Point b, Point c) {}

    private record Segment(Point a, Point b, double length) {}
}
