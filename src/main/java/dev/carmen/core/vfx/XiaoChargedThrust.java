package dev.carmen.core.vfx;

import com.google.gson.Gson;

import dev.carmen.core.combat.LongShengJiuZiChargeDefinition;
import dev.carmen.core.combat.ReverseScaleDefinition;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Xiao's charged guandao thrust: layered ribbons along the held shaft that shoot forward to the
 * strike's reach, built in a basis that follows the weapon. Layers come from
 * vfx/xiao/charged_thrust.json.
 */
public final class XiaoChargedThrust {
    /** Floats per output vertex: local x, y, z, u, v, r, g, b, a. Vertices form triangles. */
    public static final int STRIDE = 9;
    public static final int MAX_LAYERS = 8, MAX_SEGMENTS = 64;

    public record V(double x, double y, double z) {
        public V add(V o) { return new V(x + o.x, y + o.y, z + o.z); }
        public V sub(V o) { return new V(x - o.x, y - o.y, z - o.z); }
        public V mul(double s) { return new V(x * s, y * s, z * s); }
        public double dot(V o) { return x * o.x + y * o.y + z * o.z; }
        public V cross(V o) { return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
        public double length() { return Math.sqrt(dot(this)); }
        /** A zero vector stays zero rather than turning into NaN. */
        public V unit() { double length = length(); return length < 1.0e-12 ? new V(0, 0, 0) : mul(1 / length); }
    }

    /**
     * World frame of the held shaft: x runs from the root toward the tip, y is up and z the side.
     * root and tip are the shaft ends in that frame.
     */
    public record Basis(V origin, V axis, V up, V side, V root, V tip) {
        /** Direction components in the frame; no origin is removed. */
        public V local(V world) { return new V(world.dot(axis), world.dot(up), world.dot(side)); }

        public V point(double x, double y, double z) { return origin.add(axis.mul(x)).add(up.mul(y)).add(side.mul(z)); }
    }

    /**
     * vertices holds the shaft ribbons first and the forward ribbons from float offset front on.
     * Only the forward part reaches out to the strike's limit.
     */
    public record Mesh(float[] vertices, int front) {}

    /**
     * One ribbon: uv is its atlas rectangle [u0, v0, u1, v1], rgba its colour, width its half
     * width as a fraction of the strike radius. It appears delay seconds after the strike and
     * reaches full length over extend seconds.
     */
    private record Layer(float[] uv, float[] rgba, double width, double delay, double extend) {}
    /** Every layer fades out over the last fade seconds of lifetime. */
    private record Rules(double lifetime, double fade, int segments, List<Layer> layers) {}

    private final Rules rules;

    public XiaoChargedThrust(Reader source) {
        Rules parsed = new Gson().fromJson(Objects.requireNonNull(source, "Missing charged thrust rules"), Rules.class);
        if (parsed == null || !Double.isFinite(parsed.lifetime) || parsed.lifetime <= 0
                || !Double.isFinite(parsed.fade) || parsed.fade < 0 || parsed.fade > parsed.lifetime
                || parsed.segments < 1 || parsed.segments > MAX_SEGMENTS || parsed.layers == null
                || parsed.layers.isEmpty() || parsed.layers.size() > MAX_LAYERS)
            throw new IllegalArgumentException("Invalid charged thrust rules");
        for (Layer layer : parsed.layers) {
            if (layer == null || layer.uv == null || layer.uv.length != 4 || layer.rgba == null || layer.rgba.length != 4
                    || !Double.isFinite(layer.width) || layer.width <= 0 || !Double.isFinite(layer.delay)
                    || layer.delay < 0 || !Double.isFinite(layer.extend) || layer.extend <= 0)
                throw new IllegalArgumentException("Invalid charged thrust layer");
            for (float[] values : new float[][] {layer.uv, layer.rgba})
                for (float value : values)
                    if (!(value >= 0 && value <= 1)) throw new IllegalArgumentException("Charged thrust uv and colour lie in [0, 1]");
        }
        rules = new Rules(parsed.lifetime, parsed.fade, parsed.segments, List.copyOf(parsed.layers));
    }

    /** The enhanced thrust stage of a charged combo, or the thrust of a Reverse Scale counter. */
    public static boolean replacesTrail(String action, String stage) {
        return "thrust".equals(stage) && (LongShengJiuZiChargeDefinition.enhanced(action, 2)
                || ReverseScaleDefinition.stroke(action) == 2);
    }

    /**
     * The x axis follows the shaft from root to tip, falling back to the strike direction when the
     * two ends meet. The origin is the eye projected onto the shaft line, so the effect keeps the
     * eye's depth in first person.
     */
    public static Basis basis(V root, V tip, V eye, V direction) {
        for (V v : new V[] {root, tip, eye, direction})
            if (v == null || !Double.isFinite(v.x + v.y + v.z)) throw new IllegalArgumentException("Invalid thrust basis");
        V axis = tip.sub(root).unit();
        if (axis.length() == 0) axis = direction.unit();
        if (axis.length() == 0) throw new IllegalArgumentException("Thrust basis needs a direction");
        V origin = root.add(axis.mul(eye.sub(root).dot(axis)));
        // Near-vertical axes take z as the reference so the orthogonalised up does not collapse.
        V reference = Math.abs(axis.y) > 0.99 ? new V(0, 0, 1) : new V(0, 1, 0);
        V up = reference.sub(axis.mul(reference.dot(axis))).unit();
        V side = axis.cross(up).unit();
        Basis frame = new Basis(origin, axis, up, side, null, null);
        return new Basis(origin, axis, up, side, frame.local(root.sub(origin)), frame.local(tip.sub(origin)));
    }

    /**
     * Ribbons run from root to tip along the shaft and then from the tip out to x = length,
     * tapering to a point there. They face the camera, given by its right and up axes in the
     * frame. Past the lifetime, or with no length, the mesh is empty.
     */
    public Mesh build(double length, double radius, double age, V root, V tip, V right, V up) {
        if (!Double.isFinite(length + radius + age) || length <= 0 || radius <= 0 || age < 0
                || age >= rules.lifetime || root == null || tip == null || right == null || up == null)
            return new Mesh(new float[0], 0);
        double fade = rules.fade <= 0 ? 1 : Math.clamp((rules.lifetime - age) / rules.fade, 0, 1);
        V view = right.cross(up).unit();
        var shaft = new ArrayList<float[]>();
        var forward = new ArrayList<float[]>();
        for (Layer layer : rules.layers) {
            if (age < layer.delay) continue;
            double grown = Math.clamp((age - layer.delay) / layer.extend, 0, 1);
            double reach = length * grown * grown * (3 - 2 * grown);
            double half = radius * layer.width;
            float alpha = (float) (layer.rgba[3] * fade);
            double start = Math.max(0, tip.x);
            // The shaft ribbon narrows toward the hands.
            ribbon(shaft, layer, root, tip, half * .25, half, 0, .2, view, up, alpha);
            if (reach <= start) continue;
            V front = new V(reach, 0, 0), from = new V(start, tip.y, tip.z);
            for (int i = 0; i < rules.segments; i++) {
                double s0 = (double) i / rules.segments, s1 = (double) (i + 1) / rules.segments;
                ribbon(forward, layer, lerp(from, front, s0), lerp(from, front, s1), half * (1 - s0), half * (1 - s1),
                        .2 + .8 * s0, .2 + .8 * s1, view, up, alpha);
            }
        }
        float[] out = new float[(shaft.size() + forward.size()) * STRIDE];
        int used = 0;
        for (float[] vertex : shaft) { System.arraycopy(vertex, 0, out, used, STRIDE); used += STRIDE; }
        int front = used;
        for (float[] vertex : forward) { System.arraycopy(vertex, 0, out, used, STRIDE); used += STRIDE; }
        return new Mesh(out, front);
    }

    /**
     * Keeps the shaft part whole and cuts the forward part at the plane normal . p = limit,
     * dropping what lies beyond and interpolating uv and colour along cut edges.
     */
    public static float[] clip(float[] vertices, int front, V normal, double limit) {
        if (vertices == null || front < 0 || front > vertices.length || front % STRIDE != 0
                || vertices.length % (STRIDE * 3) != 0 || normal == null || !Double.isFinite(limit))
            throw new IllegalArgumentException("Invalid charged thrust clip");
        float[] out = new float[front + (vertices.length - front) * 2];
        System.arraycopy(vertices, 0, out, 0, front);
        int used = front;
        for (int base = front; base < vertices.length; base += STRIDE * 3) {
            var polygon = new ArrayList<float[]>(4);
            for (int corner = 0; corner < 3; corner++) {
                float[] a = Arrays.copyOfRange(vertices, base + corner * STRIDE, base + (corner + 1) * STRIDE);
                float[] b = Arrays.copyOfRange(vertices, base + (corner + 1) % 3 * STRIDE, base + ((corner + 1) % 3 + 1) * STRIDE);
                double da = distance(a, normal) - limit, db = distance(b, normal) - limit;
                if (da <= 0) polygon.add(a);
                if ((da <= 0) != (db <= 0)) polygon.add(mix(a, b, da / (da - db)));
            }
            // A clipped triangle keeps at most four corners, which fan into two triangles.
            for (int i = 1; i + 1 < polygon.size(); i++)
                for (float[] vertex : new float[][] {polygon.getFirst(), polygon.get(i), polygon.get(i + 1)}) {
                    System.arraycopy(vertex, 0, out, used, STRIDE);
                    used += STRIDE;
                }
        }
        return Arrays.copyOf(out, used);
    }

    private static double distance(float[] vertex, V normal) {
        return vertex[0] * normal.x + vertex[1] * normal.y + vertex[2] * normal.z;
    }

    private static float[] mix(float[] a, float[] b, double t) {
        float[] out = new float[STRIDE];
        for (int i = 0; i < STRIDE; i++) out[i] = (float) (a[i] + (b[i] - a[i]) * t);
        return out;
    }

    private static V lerp(V a, V b, double t) { return a.add(b.sub(a).mul(t)); }

    /**
     * One camera-facing quad from a to b as two triangles, with half widths wa and wb and texture
     * u running from ua to ub across the layer's atlas rectangle.
     */
    private static void ribbon(List<float[]> out, Layer layer, V a, V b, double wa, double wb, double ua, double ub,
            V view, V up, float alpha) {
        V along = b.sub(a).unit();
        V width = along.cross(view).unit();
        if (width.length() == 0) width = up.unit();
        float[] p0 = vertex(layer, a.add(width.mul(wa)), ua, 0, alpha), p1 = vertex(layer, a.sub(width.mul(wa)), ua, 1, alpha);
        float[] p2 = vertex(layer, b.sub(width.mul(wb)), ub, 1, alpha), p3 = vertex(layer, b.add(width.mul(wb)), ub, 0, alpha);
        out.add(p0); out.add(p1); out.add(p2);
        out.add(p0); out.add(p2); out.add(p3);
    }

    private static float[] vertex(Layer layer, V p, double u, double v, float alpha) {
        return new float[] {(float) p.x, (float) p.y, (float) p.z,
                (float) (layer.uv[0] + (layer.uv[2] - layer.uv[0]) * u), (float) (layer.uv[1] + (layer.uv[3] - layer.uv[1]) * v),
                layer.rgba[0], layer.rgba[1], layer.rgba[2], alpha};
    }
}
