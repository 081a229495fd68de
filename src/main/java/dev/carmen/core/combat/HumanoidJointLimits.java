/*
 * Loads a humanoid joint envelope from a bundled JSON resource once, at class initialization, and
 * checks, converts and blends joint rotations against it. Ball joints work in swing-twist
 * coordinates. coordinates splits a quaternion into a swing rotation vector in the XZ plane
 * followed by a twist about local Y, and rotation rebuilds the quaternion. utilization turns
 * coordinates into one number where 1.0 is the envelope edge. validate, blend and project are
 * built on these three, reading limits and tolerance from the shared POLICY. Hinge bones are
 * checked as a single angle against the elbow or knee range.
 */
package dev.carmen.core.combat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

/**
 * Humanoid ball-joint and hinge envelope loaded from {@link #RESOURCE}.
 * Left-side rotations are mirrored by negating their Y and Z quaternion components.
 */
public final class HumanoidJointLimits {
    /**
     * Classpath resource read once by load; its angles are written in degrees and stored in
     * radians.
     */
    public static final String RESOURCE = "/assets/carmen/rig/humanoid_joint_limits.json";

    /**
     * Each id is the key of that joint's object under ball_joints in the resource and the label
     * used in error messages.
     */
    public enum Joint {
        SHOULDER("shoulder"),
        HIP("hip"),
        NECK("neck");

        private final String id;

        Joint(String id) {
            this.id = id;
        }

        public String id() { return id; }
    }

    /**
     * Per-joint limits in radians, with a separate positive bound for each side of each axis. The
     * booleans switch on extra terms in utilization. The last three fields describe an optional
     * linear cap on negative twist, which is off when twistNegativeNeutral is 0.
     */
    public record BallRange(
            double xNegative,
            double xPositive,
            double zNegative,
            double zPositive,
            double twistNegative,
            double twistPositive,
            boolean posteriorTwistBudget,
            boolean crossBodyTwistBudget,
            boolean combinedEllipsoid,
            double twistNegativeNeutral,
            double twistNegativeSwingX,
            double twistNegativeSwingZ
    ) {}

    /**
     * Swing as a rotation vector in the XZ plane (axis times angle, in radians) and twist in
     * radians about local Y, applied after the swing; as produced by coordinates, the swing length
     * is at most pi.
     */
    public record Coordinates(double swingX, double swingZ, double twist) {}

    /**
     * Bounds in radians; the loader enforces minimum <= maximum with both within [-pi, pi].
     */
    public record HingeRange(double minimum, double maximum) {}

    /**
     * Everything read from the resource; the ball map has an entry for every Joint.
     */
    private record Policy(
            double tolerance,
            Map<Joint, BallRange> balls,
            HingeRange elbow,
            HingeRange knee
    ) {}

    /**
     * Below this, a quaternion counts as zero length, or its twist part as vanished, which marks
     * the 180-degree swing boundary.
     */
    private static final double SINGULARITY_EPSILON = 1.0e-6;
    /**
     * Loaded during class initialization, so a missing or invalid resource makes the first use of
     * this class fail.
     */
    private static final Policy POLICY = load();

    public static double tolerance() { return POLICY.tolerance; }

    /**
     * Never null for a non-null joint, because load fills every Joint before copying the map.
     */
    public static BallRange limits(Joint joint) { return POLICY.balls.get(Objects.requireNonNull(joint)); }

    /** True only at the swing chart's 180-degree boundary, where the axis and twist are ill-conditioned. */
    public static boolean isSwingBoundary(Quaterniondc rotation) {
        // Dividing by the length lets an unnormalized quaternion be tested the same as its unit
        // form; the ratio is the norm of the twist part of the normalized rotation.
        return (Math.hypot(rotation.y(), rotation.w()) / Math.sqrt(rotation.lengthSquared())) < SINGULARITY_EPSILON;
    }

    /**
     * Only these four bones are hinges; both forearms share the elbow range and both shins share
     * the knee range.
     */
    public static HingeRange hinge(String bone) {
        return switch (bone) {
            case "main_forearm", "free_forearm" -> POLICY.elbow;
            case "main_shin", "free_shin" -> POLICY.knee;
            default -> throw new IllegalArgumentException("Not a humanoid hinge: " + bone);
        };
    }

    /**
     * Accepts the range widened by the tolerance at each end and rejects NaN and infinities; the
     * message reports degrees.
     */
    public static void validateHinge(String bone, double radians, String location) {
        var range = hinge(bone);
        if (!Double.isFinite(radians) || radians < range.minimum - tolerance()
                || radians > range.maximum + tolerance()) {
            throw new IllegalArgumentException("Humanoid joint outside production envelope "
                    + location + "/" + bone + ": " + Math.toDegrees(radians) + " degrees; expected ["
                    + Math.toDegrees(range.minimum) + ", " + Math.toDegrees(range.maximum) + "]");
        }
    }

    /**
     * Swing-twist decomposition of rotation = swing * twist, with left rotations first mirrored
     * into the right-side frame. For example, a 90-degree turn about X, (0.7071, 0, 0, 0.7071),
     * gives twist length 0.7071, swingX 0.7071, sine 0.7071 and scale 2 * (pi/4) / 0.7071. The
     * result is coordinates (pi/2, 0, 0).
     */
    public static Coordinates coordinates(Quaterniondc rotation, boolean left) {
        double x = rotation.x();
        double y = rotation.y();
        double z = rotation.z();
        double w = rotation.w();
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        if (!Double.isFinite(length) || length < SINGULARITY_EPSILON) {
            throw new IllegalArgumentException("Non-finite or zero humanoid joint quaternion");
        }
        x /= length;
        y /= length;
        z /= length;
        w /= length;
        // The same mirror is applied again at the end of rotation, so both directions agree for
        // left joints.
        if (left) {
            y = -y;
            z = -z;
        }

        // q and -q are the same rotation; forcing w >= 0 keeps the twist in [-pi, pi] and the
        // swing angle in [0, pi].
        if (w < 0.0) {
            x = -x;
            y = -y;
            z = -z;
            w = -w;
        }
        // Norm of the twist part (0, y, 0, w), which also equals the swing's scalar part; near
        // zero the swing is 180 degrees and the twist cannot be recovered.
        double twistLength = Math.hypot(y, w);
        if (twistLength < SINGULARITY_EPSILON) {
            throw new IllegalArgumentException("A joint profile is required at the 180-degree swing chart boundary");
        }
        // Vector part of swing = q * conjugate(twist), divided by the twist norm; its Y component
        // is zero by construction.
        double swingX = (x * w + z * y) / twistLength;
        double swingZ = (z * w - x * y) / twistLength;
        double sine = Math.hypot(swingX, swingZ);
        // Turns the half-angle sine into a rotation-vector length of 2 * atan2(sine, cos); near
        // zero that ratio tends to 2, which avoids 0 / 0 at the identity.
        double scale = sine < 1.0e-12 ? 2.0 : 2.0 * Math.atan2(sine, twistLength) / sine;
        return new Coordinates(swingX * scale, swingZ * scale, 2.0 * Math.atan2(y, w));
    }

    /**
     * Like {@link #coordinates(Quaterniondc, boolean)}, but resolves the 180-degree swing chart
     * boundary to a legal equivalent pose for the joint instead of rejecting it.
     */
    public static Coordinates coordinates(Joint joint, Quaterniondc rotation, boolean left) {
        return coordinates(joint, rotation, left, null);
    }

    /** At the chart boundary, picks the legal candidate nearest {@code previous}, or with the smallest twist when it is null. */
    public static Coordinates coordinates(Joint joint, Quaterniondc rotation, boolean left, Coordinates previous) {
        double length = Math.sqrt(rotation.lengthSquared());
        if (!Double.isFinite(length) || length < SINGULARITY_EPSILON) {
            throw new IllegalArgumentException("Non-finite or zero humanoid joint quaternion");
        }
        if (!isSwingBoundary(rotation)) return coordinates(rotation, left);

        // At the boundary y and w are negligible, so the rotation is a 180-degree swing about (x,
        // 0, z). Any twist can be paired with a suitably turned swing axis, and the loop below
        // searches those pairs. Only Z is negated for left, because Y is already near zero.
        double x = rotation.x() / length;
        double z = rotation.z() / length * (left ? -1.0 : 1.0);
        var range = limits(joint);
        // Sorted twists where a sign inside utilization can change: both twist limits, zero, and
        // the roots below. Between two neighbouring knots the signs of swingX, swingZ and twist
        // stay fixed.
        var knots = new TreeSet<Double>();
        knots.add(-range.twistNegative);
        knots.add(0.0);
        knots.add(range.twistPositive);
        // The previous twist is added when it lies inside the limits, so the candidate that
        // continues it exactly is tried.
        if (previous != null && previous.twist >= -range.twistNegative && previous.twist <= range.twistPositive) {
            knots.add(previous.twist);
        }
        // Twists where one swing component vanishes: tan(twist / 2) = -x / z or z / x.
        for (double root : new double[] { Math.atan2(-x, z), Math.atan2(z, x) }) {
            // Shifting a half-angle root by pi gives another root, so turns -2..2 reach every root
            // inside limits that the loader caps at pi per side.
            for (int turn = -2; turn <= 2; turn++) {
                double twist = 2.0 * (root + turn * Math.PI);
                if (twist >= -range.twistNegative && twist <= range.twistPositive) knots.add(twist);
            }
        }

        // Candidates are every knot plus the midpoint of each gap, so each sign-constant piece of
        // the envelope is sampled at its ends and middle.
        var points = new ArrayList<>(knots);
        var candidates = new ArrayList<>(points);
        for (int i = 1; i < points.size(); i++) {
            candidates.add((points.get(i - 1) + points.get(i)) / 2.0);
        }
        Coordinates best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (double twist : candidates) {
            // A 180-degree swing about an axis equals one about the opposite axis, but the two
            // give opposite coordinates, so both are tested against the asymmetric limits.
            for (int sign : new int[] { 1, -1 }) {
                double c = Math.cos(twist / 2.0);
                double s = Math.sin(twist / 2.0);
                double sx = sign * (x * c + z * s);
                double sz = sign * (z * c - x * s);
                double axisLength = Math.hypot(sx, sz); // The unit quaternion makes this the sine norm.
                var value = new Coordinates(Math.PI * sx / axisLength, Math.PI * sz / axisLength, twist);
                // Candidates outside the tolerance-widened envelope are dropped.
                if (utilization(joint, value, tolerance()) > 1.0) continue;
                // With no previous pose the smallest twist wins. Otherwise the squared coordinate
                // distance to previous wins, so consecutive boundary poses do not jump between
                // equivalent solutions. Ties keep the earliest candidate: knots in ascending
                // order, then midpoints, with sign 1 before -1.
                double score = previous == null
                        ? Math.abs(twist)
                        : squared(value.swingX - previous.swingX)
                        + squared(value.swingZ - previous.swingZ)
                        + squared(value.twist - previous.twist);
                if (score < bestScore) {
                    bestScore = score;
                    best = value;
                }
            }
        }
        // Every candidate broke the envelope.
        if (best == null) {
            throw new IllegalArgumentException("No legal equivalent humanoid pose at the 180-degree swing chart boundary");
        }
        return best;
    }

    /**
     * Decomposition failures are rethrown with the location and joint id prefixed and the original
     * kept as the cause; the coordinates are then checked against the envelope and returned.
     */
    public static Coordinates validate(Joint joint, Quaterniondc rotation, boolean left, String location) {
        Coordinates value;
        try {
            value = coordinates(joint, rotation, left);
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException(location + "/" + joint.id + ": " + failure.getMessage(), failure);
        }
        validate(joint, value, location);
        return value;
    }

    /**
     * The check uses the tolerance-widened envelope, while the message reports the plain
     * utilization; a NaN utilization also fails.
     */
    public static void validate(Joint joint, Coordinates value, String location) {
        double usage = utilization(joint, value, tolerance());
        if (!Double.isFinite(usage) || usage > 1.0) {
            throw new IllegalArgumentException("Humanoid joint outside production envelope "
                    + location + "/" + joint.id
                    + ": swingX=" + Math.toDegrees(value.swingX)
                    + ", swingZ=" + Math.toDegrees(value.swingZ)
                    + ", twist=" + Math.toDegrees(value.twist)
                    + " degrees; utilization=" + utilization(joint, value));
        }
    }

    /**
     * Envelope usage with no tolerance: 0 at neutral, 1.0 on the edge, above 1.0 outside.
     */
    public static double utilization(Joint joint, Coordinates value) {
        return utilization(joint, value, 0.0);
    }

    /**
     * Each coordinate is divided by the limit on its own side plus the tolerance. The result is
     * the largest of several budgets, so exceeding any one of them pushes usage above 1. All
     * limits are positive, so no denominator is zero.
     */
    private static double utilization(Joint joint, Coordinates value, double tolerance) {
        var range = limits(joint);
        double swingX = Math.abs(value.swingX) / ((value.swingX < 0.0 ? range.xNegative : range.xPositive) + tolerance);
        double swingZ = Math.abs(value.swingZ) / ((value.swingZ < 0.0 ? range.zNegative : range.zPositive) + tolerance);
        double limitedTwist = value.twist < 0.0 ? range.twistNegative : range.twistPositive;
        double twist = Math.abs(value.twist) / (limitedTwist + tolerance);
        // Swing forms an ellipse over the two swing ratios; for example, ratios 0.6 and 0.8 give
        // sqrt(0.36 + 0.64) = 1.0. combinedEllipsoid adds twist to that norm, and the twist ratio
        // alone is always a floor.
        double usage = Math.max(Math.sqrt(swingX * swingX + swingZ * swingZ
                + (range.combinedEllipsoid ? twist * twist : 0.0)), twist);
        // Rearward swing and twist share one linear budget: with both at half their limits the sum
        // is 0.5 + 0.5 = 1.0, already on the edge.
        if (range.posteriorTwistBudget) {
            double rearward = value.swingX > 0.0 ? swingX : 0.0;
            usage = Math.max(usage, rearward + twist);
        }
        // The same linear sharing, applied to negative swingZ.
        if (range.crossBodyTwistBudget) {
            double crossBody = value.swingZ < 0.0 ? swingZ : 0.0;
            usage = Math.max(usage, crossBody + twist);
        }
        // A linear cap on negative twist that shifts with swing: usage is (-twist - kx * swingX -
        // kz * swingZ) / neutral. Positive coefficients therefore allow more negative twist as
        // swing grows positive.
        if (range.twistNegativeNeutral > 0.0) {
            double twistAvailability = -value.twist - range.twistNegativeSwingX * value.swingX
                    - range.twistNegativeSwingZ * value.swingZ;
            usage = Math.max(usage, twistAvailability / (range.twistNegativeNeutral + tolerance));
        }
        return usage;
    }

    /** Swing about the (swingX, 0, swingZ) axis by its length, followed by twist about local Y. */
    public static Quaterniond rotation(Coordinates value, boolean left) {
        // Inverse of coordinates(Quaterniondc, boolean): rotateY multiplies on the right, giving
        // swing * twist, and left results are mirrored back by negating Y and Z.
        if (!Double.isFinite(value.swingX) || !Double.isFinite(value.swingZ) || !Double.isFinite(value.twist)) {
            throw new IllegalArgumentException("Non-finite humanoid joint coordinates");
        }
        double angle = Math.hypot(value.swingX, value.swingZ);
        // A zero-length swing has no axis, so the identity is used instead of dividing by zero.
        Quaterniond result = angle < 1.0e-12 ? new Quaterniond() :
                new Quaterniond().rotationAxis(angle, value.swingX / angle, 0.0, value.swingZ / angle);
        result.rotateY(value.twist);
        return left ? result.set(result.x, -result.y, -result.z, result.w) : result;
    }

    /** ZYX Euler angles: roll about X, pitch about Y, yaw about Z. */
    public static Vector3d eulerZYX(Quaterniondc rotation) {
        // Builds only the needed rotation-matrix entries from the normalized quaternion and reads
        // the angles from them; the vector holds (roll, pitch, yaw).
        double length = Math.sqrt(rotation.lengthSquared());
        if (!Double.isFinite(length) || length < SINGULARITY_EPSILON) {
            throw new IllegalArgumentException("Non-finite or zero rotation in ZYX extraction");
        }
        double x = rotation.x() / length;
        double y = rotation.y() / length;
        double z = rotation.z() / length;
        double w = rotation.w() / length;
        double m00 = 1.0 - 2.0 * (y * y + z * z);
        double m10 = 2.0 * (x * y + z * w);
        double m20 = 2.0 * (x * z - y * w);
        double m01 = 2.0 * (x * y - z * w);
        double m02 = 2.0 * (x * z + y * w);
        double m21 = 2.0 * (y * z + x * w);
        double m22 = 1.0 - 2.0 * (x * x + y * y);
        double cy = Math.hypot(m00, m10);
        double ey = Math.atan2(-m20, cy);
        // When cos(pitch) is near zero, roll and yaw share one axis. Yaw is then fixed at 0 and
        // roll takes the combined angle, with its sign chosen by the pitch direction.
        if (cy < 1.0e-7) {
            return new Vector3d(ey > 0.0 ? Math.atan2(m01, m02) : Math.atan2(-m01, -m02), ey, 0.0);
        }
        return new Vector3d(Math.atan2(m21, m22), ey, Math.atan2(m10, m00));
    }

    /** Interpolates between legal equivalent coordinates; q and -q are different motion directions. */
    public static Quaterniond blend(
            Joint joint,
            Quaterniondc prepared,
            Quaterniondc authored,
            double preparedWeight,
            boolean left,
            String location
    ) {
        // The weight is prepared's share: 1.0 yields prepared and 0.0 yields authored.
        if (!Double.isFinite(preparedWeight) || preparedWeight < 0.0 || preparedWeight > 1.0) {
            throw new IllegalArgumentException(
                    "Invalid humanoid joint blend weight " + location + ": " + preparedWeight);
        }
        boolean preparedBoundary = isSwingBoundary(prepared);
        boolean authoredBoundary = isSwingBoundary(authored);
        Coordinates a;
        Coordinates b;
        // A boundary pose has many equivalent coordinates, so it is resolved against the other
        // pose. When only prepared is on the boundary, authored is decomposed first and prepared
        // takes its nearest legal equivalent. Otherwise authored takes the equivalent nearest
        // prepared.
        if (preparedBoundary && !authoredBoundary) {
            b = coordinates(joint, authored, left);
            a = coordinates(joint, prepared, left, b);
        } else {
            a = coordinates(joint, prepared, left);
            b = coordinates(joint, authored, left, a);
        }
        validate(joint, a, location + " prepared");
        validate(joint, b, location + " authored");
        // Endpoint weights return the input unchanged apart from normalization, skipping the
        // coordinate round trip.
        if (preparedWeight == 1.0) return new Quaterniond(prepared).normalize();
        if (preparedWeight == 0.0) return new Quaterniond(authored).normalize();
        // Linear interpolation in coordinate space rather than on quaternions; for example, weight
        // 0.25 with twists 0.4 and 0.8 gives 0.25 * 0.4 + 0.75 * 0.8 = 0.7.
        var result = new Coordinates(
                a.swingX * preparedWeight + b.swingX * (1.0 - preparedWeight),
                a.swingZ * preparedWeight + b.swingZ * (1.0 - preparedWeight),
                a.twist * preparedWeight + b.twist * (1.0 - preparedWeight)
        );
        validate(joint, result, location + " blend");
        return rotation(result, left);
    }

    /** Returns an interior Carmen-oriented rotation representing the external baseline side. */
    public static Quaterniond project(Joint joint, Quaterniondc external, boolean left) {
        // Returns external normalized when it already lies inside the widened envelope; otherwise
        // it moves the pose into the envelope.
        double length = Math.sqrt(external.lengthSquared());
        if (!Double.isFinite(length) || length < SINGULARITY_EPSILON) {
            throw new IllegalArgumentException("Non-finite or zero external humanoid joint quaternion");
        }
        Coordinates value;
        try {
            value = coordinates(joint, external, left);
            if (utilization(joint, value, tolerance()) <= 1.0) {
                return new Quaterniond(external).normalize();
            }
        } catch (IllegalArgumentException outsideChart) {
            // Reached when coordinates rejects the pose, as at a boundary with no legal
            // equivalent. The zero-twist 180-degree swings about (x, 0, z) and about its opposite
            // are compared, and the less used one is kept.
            double x = external.x() / length;
            double z = external.z() / length * (left ? -1.0 : 1.0);
            var front = new Coordinates(Math.PI * x, Math.PI * z, 0.0);
            var rear = new Coordinates(-front.swingX, -front.swingZ, 0.0);
            value = utilization(joint, front) <= utilization(joint, rear) ? front : rear;
        }
        double usage = utilization(joint, value);
        if (usage > 1.0) {
            // Every utilization term with zero tolerance grows linearly with the coordinates, so
            // dividing all three by usage lands on the edge. The extra 1e-12 keeps rounding just
            // inside; for example, usage 1.25 divides each coordinate by about 1.25.
            double scale = usage * (1.0 + 1.0e-12);
            value = new Coordinates(value.swingX / scale, value.swingZ / scale, value.twist / scale);
        }
        // Still throws when the pose cannot be brought inside, for example when utilization was
        // not finite and no scaling happened.
        validate(joint, value, "external baseline projection");
        return rotation(value, left);
    }

    /**
     * Parses the whole policy or throws; called only from the POLICY initializer.
     */
    private static Policy load() {
        try (InputStream input = HumanoidJointLimits.class.getResourceAsStream(RESOURCE)) {
            var json = JsonParser.parseReader(new InputStreamReader(
                    Objects.requireNonNull(input, RESOURCE), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only format version 1 with angles in degrees is accepted.
            if (json.get("format_version").getAsInt() != 1 || !json.get("units").getAsString().equals("degrees")) {
                throw new IllegalArgumentException("Unsupported humanoid joint policy format");
            }
            double tolerance = json.get("tolerance_radians").getAsDouble();
            // Tolerance is in radians, must not be negative, and is capped at 1e-3.
            if (!Double.isFinite(tolerance) || tolerance < 0.0 || tolerance > 1.0e-3) {
                throw new IllegalArgumentException("Invalid humanoid joint tolerance");
            }
            var balls = new EnumMap<Joint, BallRange>(Joint.class);
            for (Joint joint : Joint.values()) {
                // Every Joint needs an object under ball_joints. twist_negative_neutral and the
                // two coefficients are optional and default to 0, which leaves the negative-twist
                // cap off.
                var value = json.getAsJsonObject("ball_joints").getAsJsonObject(joint.id);
                balls.put(joint, new BallRange(
                        angle(value, "swing_x_negative"), angle(value, "swing_x_positive"),
                        angle(value, "swing_z_negative"), angle(value, "swing_z_positive"),
                        angle(value, "twist_negative"), angle(value, "twist_positive"),
                        value.get("posterior_twist_budget").getAsBoolean(),
                        value.get("cross_body_twist_budget").getAsBoolean(),
                        value.get("combined_ellipsoid").getAsBoolean(),
                        value.has("twist_negative_neutral") ? angle(value, "twist_negative_neutral") : 0.0,
                        coefficient(value, "twist_negative_swing_x"),
                        coefficient(value, "twist_negative_swing_z")
                ));
            }
            var hinges = json.getAsJsonObject("hinges");
            // Map.copyOf gives an unmodifiable map, and every Joint is already in it.
            return new Policy(tolerance, Map.copyOf(balls),
                    hinge(hinges.getAsJsonObject("elbow")), hinge(hinges.getAsJsonObject("knee")));
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load humanoid joint policy", failure);
        }
    }

    /**
     * Limits must lie in (0, 180] degrees; being positive keeps the utilization denominators
     * nonzero.
     */
    private static double angle(JsonObject json, String name) {
        double value = json.get(name).getAsDouble();
        if (!Double.isFinite(value) || value <= 0.0 || value > 180.0) {
            throw new IllegalArgumentException("Invalid humanoid joint limit: " + name);
        }
        return Math.toRadians(value);
    }

    /**
     * Unlike ball limits, hinge bounds may be zero or negative, within [-180, 180] degrees.
     */
    private static HingeRange hinge(JsonObject json) {
        double minimum = Math.toRadians(json.get("min_x").getAsDouble());
        double maximum = Math.toRadians(json.get("max_x").getAsDouble());
        if (!Double.isFinite(minimum) || !Double.isFinite(maximum) || minimum > maximum
                || minimum < -Math.PI || maximum > Math.PI) {
            throw new IllegalArgumentException("Invalid humanoid hinge policy");
        }
        return new HingeRange(minimum, maximum);
    }

    private static double squared(double value) {
        return value * value;
    }

    /**
     * An absent coefficient reads as 0; a present value, negative included, only has to be finite.
     */
    private static double coefficient(JsonObject json, String name) {
        double value = json.has(name) ? json.get(name).getAsDouble() : 0.0;
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Invalid humanoid joint coefficient: " + name);
        return value;
    }

    private HumanoidJointLimits() {}
}
