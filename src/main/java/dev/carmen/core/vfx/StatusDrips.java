/*
 * Simulates liquid drops that hang from a moving body, fall under gravity and leave fading spots
 * on floors, drawing all variation from a seed so the same inputs replay the same drops. Each
 * tick, the Emitter receives the clock, the layer count, a body pose and a Collision trace. tick
 * ages and retires drops, then spends accumulated rate credit to spawn new ones. sample
 * interpolates between the last two ticks and returns ring chains as Shapes. mesh turns each Shape
 * into bands of six-sided quads colored by color.
 */
package dev.carmen.core.vfx;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic dripping-liquid effect for status layers.
 *
 * <p>An emitter is ticked with the current body pose and a host-supplied collision trace; each
 * drop hangs from the body, falls, and leaves a fading spot where it lands on a floor. The drop
 * rate scales with the layer count up to the profile's maximum, capped at 20 drops per second,
 * and the profile allows a 2–99-layer range.
 */
public final class StatusDrips {

    public record Profile(double minRate, double maxRate, int maxLayers, double hangSeconds,
            double threadLength, double radius, double gravity, double spotSeconds,
            double fallSeconds, int color, int edgeColor, int sides) {
        public Profile {
            // All eight continuous parameters must be finite and strictly positive. The integer
            // fields are checked separately below.
            for (double v : new double[] { minRate, maxRate, hangSeconds, threadLength, radius,
                    gravity, spotSeconds, fallSeconds }) {
                if (!Double.isFinite(v) || v <= 0D) {
                    throw new IllegalArgumentException("Liquid parameters must be finite and positive");
                }
            }
            // sides is fixed at six, so mesh always emits six quads per ring pair.
            if (maxRate < minRate || maxRate > 20D
                    || maxLayers < 2 || maxLayers > 99 || sides != 6) {
                throw new IllegalArgumentException("Invalid status liquid density or mesh budget");
            }
        }

        public double rate(int layers) {
            // Linear from minRate at one layer to maxRate at maxLayers, holding flat beyond. For
            // example, min 1, max 10, maxLayers 10 and layers 4 give 1 + 9 * 3 / 9 = 4. Because
            // maxLayers ≥ 2, the divisor is never zero.
            return layers <= 0 ? 0D
                    : minRate + (maxRate - minRate)
                    * (Math.min(layers, maxLayers) - 1D) / (maxLayers - 1D);
        }

        public static Profile read(Reader input) {
            JsonObject j = JsonParser.parseReader(input).getAsJsonObject();
            // Either schema name is accepted; both are read with the same fields.
            String schema = j.get("schema").getAsString();
            if (!schema.equals("carmen.bleeding-drips.v1")
                    && !schema.equals("carmen.status-drips.v1")) {
                throw new IllegalArgumentException("Unknown status liquid schema");
            }
            return new Profile(j.get("min_rate").getAsDouble(), j.get("max_rate").getAsDouble(),
                    j.get("max_layers").getAsInt(), j.get("hang_seconds").getAsDouble(),
                    j.get("thread_length").getAsDouble(), j.get("radius").getAsDouble(),
                    j.get("gravity").getAsDouble(), j.get("spot_seconds").getAsDouble(),
                    j.get("fall_seconds").getAsDouble(),
                    Integer.parseInt(j.get("color").getAsString(), 16),
                    Integer.parseInt(j.get("edge_color").getAsString(), 16),
                    j.get("sides").getAsInt());
        }
    }

    public record Point(double x, double y, double z) {
        public Point add(Point p) { return new Point(x + p.x, y + p.y, z + p.z); }
        public Point add(double x, double y, double z) { return new Point(this.x + x, this.y + y, this.z + z); }
        public Point sub(Point p) { return new Point(x - p.x, y - p.y, z - p.z); }
        public Point mul(double n) { return new Point(x * n, y * n, z * n); }
        public double length() { return Math.sqrt(x * x + y * y + z * z); }
        public Point mix(Point b, double t) { return mul(1D - t).add(b.mul(t)); }
    }

    public record Body(Point origin, double width, double height, double depth, double yaw) {
        public Point anchor(long seed) {
            // About a third of drops land on the ±x side walls; the rest land on the ±z front and
            // back faces. noise(seed + 3) picks the position along the wall within 90% of its
            // span.
            boolean side = noise(seed + 1L) < 0.33D;
            double sign = noise(seed + 2L) < 0.5D ? -1D : 1D;
            double x = side ? sign * width * 0.5D : (noise(seed + 3L) - 0.5D) * width * 0.9D;
            double z = side ? (noise(seed + 3L) - 0.5D) * depth * 0.9D : sign * depth * 0.5D;
            // Anchor height falls between 43% and 78% of the body height.
            double y = height * (0.43D + 0.35D * noise(seed + 4L));
            double c = Math.cos(yaw);
            double s = Math.sin(yaw);
            // Rotates the local offset by yaw about the vertical axis, then adds the origin.
            return origin.add(x * c - z * s, y, x * s + z * c);
        }

        public Body mix(Body b, double t) {
            // Shortest signed turn between the two yaws. A difference of -6.0 rad yields
            // atan2(0.279, 0.960) ≈ 0.283, so the blend turns 0.28 rad instead of nearly a full
            // circle.
            double turn = Math.atan2(Math.sin(b.yaw - yaw), Math.cos(b.yaw - yaw));
            return new Body(origin.mix(b.origin, t), width + (b.width - width) * t,
                    height + (b.height - height) * t, depth + (b.depth - depth) * t,
                    yaw + turn * t);
        }
    }

    public record Hit(Point point, boolean floor) {}

    @FunctionalInterface
    public interface Collision {
        Hit trace(Point from, Point to);
    }

    public record Ring(Point center, double radius) {}

    /**
     * phase is 0 while hanging, 1 while falling and 2 for a floor spot. rings run from top to
     * bottom.
     */
    public record Shape(long id, int phase, double rotation, double alpha, List<Ring> rings) {}

    public record Quad(Point a, Point b, Point c, Point d, int color) {}

    public static final class Emitter {
        private final Profile profile;
        private final long seed;
        private final List<Drop> drops = new ArrayList<>();
        /**
         * Counts every drop ever spawned and supplies its id. clear does not reset it, so ids keep
         * rising across resets.
         */
        private long serial;
        private double now;
        private double previousTime;
        /**
         * The fractional number of drops owed at the current rate, carried between ticks.
         */
        private double credit;
        private Body previousBody;
        private Body body;

        public Emitter(Profile profile, long seed) {
            this.profile = profile;
            this.seed = seed;
        }

        public int size() { return drops.size(); }
        public long emitted() { return serial; }

        public void clear() {
            drops.clear();
            credit = 0D;
            body = null;
            previousBody = null;
        }

        public void tick(double seconds, int layers, Body next, Collision collision) {
            if (!Double.isFinite(seconds)) throw new IllegalArgumentException("Invalid liquid clock");
            // The first tick only records the clock and pose; spawning starts on the next tick.
            if (body == null) {
                now = seconds;
                previousTime = seconds;
                body = next;
                previousBody = next;
                return;
            }
            double dt = seconds - now;
            // Time going backwards, a gap over 0.25 s or a jump of more than 4 units discards
            // every drop and the credit and restarts from this tick.
            if (dt < 0D || dt > 0.25D || next.origin.sub(body.origin).length() > 4D) {
                clear();
                now = seconds;
                previousTime = seconds;
                body = next;
                previousBody = next;
                return;
            }
            previousTime = now;
            now = seconds;
            previousBody = body;
            body = next;
            // Existing drops advance before spawning, so drops born this tick are not stepped in
            // the same call. With no layers, drops that are still hanging are removed.
            drops.removeIf(d -> !d.advance(layers > 0, collision));
            if (layers <= 0) {
                credit = 0D;
                return;
            }
            double rate = profile.rate(layers);
            credit += dt * rate;
            // The 1e-10 tolerance keeps rounding drift from delaying a drop by a tick. Each
            // spawned drop is backdated by the leftover credit: rate 4 and dt 0.3 give credit 1.2,
            // leaving 0.2, so birth = now − 0.05.
            while (credit >= 1D - 1.0E-10D) {
                credit = Math.max(0D, credit - 1D);
                // Credit is spent even when 64 drops exist, so a full emitter does not build up a
                // backlog.
                if (drops.size() < 64) {
                    drops.add(new Drop(++serial, now - credit / rate));
                }
            }
        }

        public List<Shape> sample(double partial) {
            // Render time and pose are blended between the last two ticks by the clamped partial
            // tick.
            double at = previousTime + (now - previousTime) * Math.clamp(partial, 0D, 1D);
            Body pose = previousBody == null ? body
                    : previousBody.mix(body, Math.clamp(partial, 0D, 1D));
            ArrayList<Shape> result = new ArrayList<>();
            // pose is null only before the first tick or after clear.
            if (pose == null) return List.of();
            for (Drop drop : drops) {
                Shape shape = drop.shape(at, pose);
                if (shape != null) result.add(shape);
            }
            return List.copyOf(result);
        }

        private final class Drop {
            final long id;
            final long variation;
            final double birth;
            final double hang;
            final double radius;
            final double length;
            final double rotation;
            Point release;
            Point velocity;
            Point hit;
            double hitTime;

            Drop(long id, double birth) {
                this.id = id;
                this.birth = birth;
                // Each drop gets its own noise base. The offsets below (22, 35, 44, 48) give it
                // separate values for rotation, hang time, length and radius.
                variation = seed + id * 71L;
                // Taller bodies grow drops: 1.8 is unit scale, clamped to 0.35–1.35.
                double scale = Math.clamp(body.height / 1.8D, 0.35D, 1.35D);
                hang = profile.hangSeconds * (0.82D + noise(variation + 35L) * 0.30D);
                radius = profile.radius * (0.82D + noise(variation + 48L) * 0.55D) * scale;
                length = profile.threadLength * (0.70D + noise(variation + 44L) * 0.65D) * scale;
                rotation = noise(variation + 22L) * Math.PI * 2D;
            }

            boolean advance(boolean active, Collision collision) {
                double age = now - birth;
                // A landed drop survives only while its spot is still fading.
                if (hit != null) return now - hitTime < profile.spotSeconds;
                if (release == null) {
                    if (!active) return false;
                    if (age < hang) return true;
                    // Fraction of the last tick at which birth + hang fell, so the release point
                    // uses the pose at that moment rather than the tick end.
                    double fraction = Math.clamp((birth + hang - previousTime)
                            / Math.max(1.0E-9D, now - previousTime), 0D, 1D);
                    Point origin = previousBody.mix(body, fraction).anchor(variation);
                    release = origin.add(0D, -length, 0D);
                    // Inherits 24% of the anchor's speed over the tick, capped at 1.8. Vertical
                    // speed is capped at 0.2 and then reduced by 0.25, so it is always at most
                    // −0.05 and the drop starts downward.
                    velocity = body.anchor(variation).sub(previousBody.anchor(variation))
                            .mul(0.24D / Math.max(1.0E-9D, now - previousTime));
                    if (velocity.length() > 1.8D) velocity = velocity.mul(1.8D / velocity.length());
                    velocity = new Point(velocity.x, Math.min(0.2D, velocity.y) - 0.25D, velocity.z);
                }
                double elapsed = age - hang;
                if (elapsed >= profile.fallSeconds) return false;
                // Clamped at zero, so the first falling step sweeps from the release point.
                double previous = Math.max(0D, previousTime - birth - hang);
                // Traces the drop's lower surface, one radius below its centre, along this tick's
                // arc.
                Hit collisionHit = collision.trace(falling(previous).add(0D, -radius, 0D),
                        falling(elapsed).add(0D, -radius, 0D));
                if (collisionHit != null) {
                    // Hitting anything other than a floor removes the drop without a spot.
                    if (!collisionHit.floor) return false;
                    // Raised 0.004 so the spot sits just above the surface.
                    hit = collisionHit.point.add(0D, 0.004D, 0D);
                    hitTime = now;
                }
                return true;
            }

            Point falling(double t) {
                // Ballistic position: release + velocity·t, lowered by gravity·t²/2.
                return release.add(velocity.mul(t)).add(0D, -profile.gravity * t * t / 2D, 0D);
            }

            Shape shape(double at, Body pose) {
                double age = at - birth;
                if (age < 0D) return null;
                // A spot is a disc from a zero-radius centre ring. Its radius grows from 2.1 to
                // 3.7 drop radii over 0.1 s, shrinks with the fade, and its alpha peaks at 0.8.
                if (hit != null && at >= hitTime) {
                    double elapsed = at - hitTime;
                    double fade = 1D - smooth(elapsed / profile.spotSeconds);
                    if (fade <= 0D) return null;
                    double r = radius * (2.1D + smooth(elapsed / 0.10D) * 1.6D) * fade;
                    return new Shape(id, 2, rotation, fade * 0.80D,
                            List.of(new Ring(hit, 0D), new Ring(hit, r)));
                }
                // Hanging drops follow the current pose, not a stored point. The thread stretches
                // from 9% to 100% of length as u², and the neck pinches after u = 0.63, down to
                // 0.07 radii at u = 1.
                if (age < hang) {
                    double u = age / hang;
                    Point origin = pose.anchor(variation);
                    Point tip = origin.add(0D, -length * (0.09D + 0.91D * u * u), 0D);
                    double neck = radius * (0.70D - 0.63D * smooth((u - 0.63D) / 0.37D));
                    return new Shape(id, 0, rotation, 1D, List.of(
                            new Ring(origin.add(0D, 0.015D, 0D), radius * 0.80D),
                            new Ring(origin.mix(tip, 0.22D), neck),
                            new Ring(origin.mix(tip, 0.64D), Math.max(radius * 0.075D, neck * 0.75D)),
                            new Ring(tip, radius * (0.52D + 0.48D * smooth(u))),
                            new Ring(tip.add(0D, -radius * 0.83D, 0D), radius * 0.70D),
                            new Ring(tip.add(0D, -radius * 1.15D, 0D), 0D)));
                }
                // Past the hang time but not yet released by a tick, so nothing is drawn until the
                // next tick.
                if (release == null) return null;
                double elapsed = age - hang;
                Point p = falling(elapsed);
                // While falling, the drop thins by up to 15% over its first second and stretches
                // from 2.1 to 3.5 radii long.
                double r = radius * (1D - 0.15D * Math.clamp(elapsed, 0D, 1D));
                double l = radius * (2.1D + Math.min(1.4D, elapsed * 2.2D));
                return new Shape(id, 1, rotation, 1D, List.of(
                        new Ring(p.add(0D, l * 0.55D, 0D), r * 0.15D),
                        new Ring(p.add(0D, l * 0.24D, 0D), r * 0.69D),
                        new Ring(p.add(0D, -l * 0.08D, 0D), r),
                        new Ring(p.add(0D, -l * 0.40D, 0D), r * 0.76D),
                        new Ring(p.add(0D, -l * 0.55D, 0D), 0D)));
            }
        }
    }

    public static List<Quad> mesh(Profile profile, Shape shape) {
        ArrayList<Quad> quads = new ArrayList<>();
        // One band of sides quads per consecutive ring pair; a six-ring shape gives 5 * 6 = 30
        // quads.
        for (int k = 1; k < shape.rings.size(); k++) {
            for (int i = 0; i < profile.sides; i++) {
                double angle = shape.rotation + i * Math.PI * 2D / profile.sides;
                double next = angle + Math.PI * 2D / profile.sides;
                Ring a = shape.rings.get(k - 1);
                Ring b = shape.rings.get(k);
                quads.add(new Quad(corner(a, angle), corner(a, next), corner(b, next),
                        corner(b, angle), color(profile, angle, shape.alpha)));
            }
        }
        return quads;
    }

    public static int color(Profile profile, double angle, double alpha) {
        // The rim weight peaks at 0.52 where angle + 0.65 is a multiple of 2π and falls off
        // steeply as cos^10, blending those faces toward edgeColor.
        double rim = Math.pow(Math.max(0D, Math.cos(angle + 0.65D)), 10D) * 0.52D;
        int rgb = 0;
        for (int shift : new int[] { 16, 8, 0 }) {
            rgb |= (int) Math.round((profile.color >> shift & 0xff) * (1D - rim)
                    + (profile.edgeColor >> shift & 0xff) * rim) << shift;
        }
        // Alpha is truncated rather than rounded, and the masks keep the profile colors' top bytes
        // out of the result.
        return ((int) (Math.clamp(alpha, 0D, 1D) * 255D) << 24) | rgb;
    }

    private static Point corner(Ring ring, double angle) {
        return ring.center.add(Math.cos(angle) * ring.radius, 0D, Math.sin(angle) * ring.radius);
    }

    private static double smooth(double x) {
        x = Math.clamp(x, 0D, 1D);
        return x * x * (3D - 2D * x);
    }

    private static double noise(long n) {
        // Hash-style noise in [0, 1) derived only from n, which keeps every drop reproducible from
        // the seed.
        double v = Math.sin(n * 127.1D + 91127D) * 43758.5453D;
        return v - Math.floor(v);
    }

    private StatusDrips() {}
}
