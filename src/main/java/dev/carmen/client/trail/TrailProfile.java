/*
 * Holds an immutable, validated description of a trail swept between a root and a tip point. The
 * description covers a history lifetime, a sample rate, time windows that may be tagged with a
 * stage, colour layers and optional thrust, orientation anchor and fragment settings. Each nested
 * record checks its own ranges, and the canonical constructor checks the rules that span several
 * fields. The per-window accessors resolve each window's nullable overrides against the
 * profile-wide values, which is the same fallback the forked-thrust check uses. `emphasized` and
 * `forStage` derive new profiles through the canonical constructor, so every derived profile is
 * validated again.
 */
package dev.carmen.client.trail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public record TrailProfile(TrailProfile.Point root, TrailProfile.Point tip, double lifetime, double samplesPerSecond,
                           List<TrailProfile.Window> windows, List<TrailProfile.Layer> layers,
                           TrailProfile.Thrust thrust, TrailProfile.Point orientation,
                           TrailProfile.Fragments fragments) {

    /**
     * Leaves orientation and fragments null, so any flat or shaft-aligned thrust passed here fails
     * validation.
     */
    public TrailProfile(Point root, Point tip, double lifetime, double samplesPerSecond,
                        List<Window> windows, List<Layer> layers, Thrust thrust) {
        this(root, tip, lifetime, samplesPerSecond, windows, layers, thrust, null, null);
    }

    /**
     * Leaves thrust, orientation and fragments null; all checks still run through the canonical
     * constructor.
     */
    public TrailProfile(Point root, Point tip, double lifetime, double samplesPerSecond,
                        List<Window> windows, List<Layer> layers) {
        this(root, tip, lifetime, samplesPerSecond, windows, layers, null);
    }

    /**
     * Validates before assigning anything, so a thrown exception leaves no partly built profile.
     */
    public TrailProfile(Point root, Point tip, double lifetime, double samplesPerSecond,
                        List<Window> windows, List<Layer> layers, Thrust thrust, Point orientation,
                        Fragments fragments) {
        // Enforces lifetime in (0, 1], 30 to 240 samples per second, 1 to 8 windows and 1 to 4
        // layers, and requires root and tip to be distinct points.
        if (root == null || tip == null || root.distanceSquared(tip) < 1.0E-8
                || !positive(lifetime) || lifetime > 1.0 || !positive(samplesPerSecond)
                || samplesPerSecond < 30.0 || samplesPerSecond > 240.0
                || windows == null || windows.isEmpty() || windows.size() > 8
                || layers == null || layers.isEmpty() || layers.size() > 4)
            throw new IllegalArgumentException("Invalid trail profile");
        // The lists are copied before the later checks, so validation and the stored fields both
        // use the same unmodifiable snapshot; `List.copyOf` also throws NullPointerException on a
        // null element.
        windows = List.copyOf(windows); layers = List.copyOf(layers);
        // A zero cross product means the orientation point lies on the root–tip line and defines
        // no plane: for root (0,0,0) and tip (0,1,0), orientation (0,2,0) gives (0,0,0) and is
        // rejected, while (1,0,0) gives (0,0,-1) and passes.
        if (orientation != null && tip.subtract(root).cross(orientation.subtract(root)).distanceSquared(
                new Point(0, 0, 0)) < 1.0E-8)
            throw new IllegalArgumentException("Trail orientation must define the blade plane");
        // Flat or shaft-aligned thrust needs the orientation anchor, whether the thrust is set
        // profile-wide or on any single window.
        if (orientation == null && ((thrust != null && (thrust.flat() || thrust.shaftAligned()))
                || windows.stream().anyMatch(w -> w.thrust() != null && (w.thrust().flat()
                || w.thrust().shaftAligned()))))
            throw new IllegalArgumentException("Oriented thrust trails require a blade-plane anchor");
        // Fragments may not outlive the trail's own base lifetime.
        if (fragments != null && fragments.lifetime() > lifetime)
            throw new IllegalArgumentException("Trail fragments must expire within the trail lifetime");
        for (Window w : windows) if (w.forkedThrust() != null) {
            // Resolves the window's effective thrust, layers and lifetime with the same
            // null-means-inherit fallback as the per-window accessors.
            Thrust parent = w.thrust() == null ? thrust : w.thrust();
            List<Layer> parentLayers = w.layers() == null ? layers : w.layers();
            double parentLifetime = w.lifetime() == null ? lifetime : w.lifetime();
            // A centred parent thrust also implies shaft alignment, because `Thrust` rejects
            // centred without shaft-aligned; the slower of the two fades must fit in the parent
            // lifetime.
            if (orientation == null || parent == null || !parent.centeredOnOrientation()
                    || parentLayers.size() != 4 || parentLayers.stream().anyMatch(Layer::fireBrush)
                    || Math.max(w.forkedThrust().headFade(), w.forkedThrust().wakeFade()) > parentLifetime)
                throw new IllegalArgumentException(
                        "Forked thrust requires shaft anchors, four RGBA layers and sufficient history");
        }
        // Tracks the last end time per stage, with null as its own key, so windows in the same
        // stage must be listed in time order without overlap.
        HashMap<String, Double> ends = new HashMap<>();
        for (Window w : windows) {
            // Each window is compared only with the previous window of its stage: stage "a"
            // windows [0, 0.3] then [0.25, 0.5] fail, while [0.3, 0.5] touching the previous end
            // passes; the default of -1 lets the first window through.
            if (w.start() < ends.getOrDefault(w.stage(), -1.0))
                throw new IllegalArgumentException("Overlapping trail windows");
            ends.put(w.stage(), w.end());
        }
        this.root = root; this.tip = tip; this.lifetime = lifetime;
        this.samplesPerSecond = samplesPerSecond; this.windows = windows;
        this.layers = layers; this.thrust = thrust; this.orientation = orientation;
        this.fragments = fragments;
    }

    /** @return a copy with longer lifetimes, stronger layers and a larger thrust */
    public TrailProfile emphasized() {
        // Orientation, fragments and each window's forked thrust carry over unchanged, and the new
        // profile goes through full validation again.
        return new TrailProfile(
                root, tip, heavierLifetime(lifetime), samplesPerSecond,
                windows.stream().map(window -> new Window(
                        window.start(), window.end(), window.stage(),
                        heavierThrust(window.thrust()),
                        window.lifetime() == null ? null : heavierLifetime(window.lifetime()),
                        window.layers() == null ? null : heavierLayers(window.layers()),
                        window.forkedThrust())).toList(),
                heavierLayers(layers),
                heavierThrust(thrust), orientation, fragments);
    }

    private static double heavierLifetime(double value) {
        // Scales by 2.4 and caps at 0.75: 0.2 becomes 0.48, and 0.5 becomes 0.75.
        return Math.min(0.75, value * 2.4);
    }

    private static List<Layer> heavierLayers(List<Layer> layers) {
        ArrayList<Layer> heavier = new ArrayList<>();
        // Only when a slot is free, so the result never exceeds the four-layer limit; the backing
        // layer reuses the first layer's texture and is inserted first.
        if (layers.size() < 4) {
            // A free layer slot gets a dark backing layer.
            heavier.add(new Layer(layers.getFirst().texture(), 0.0, 1.2, -0.012, 0.880, 0x09090d));
        }
        // Halves the root fraction, scales the tip fraction by 1.14 within [1.12, 1.25] and scales
        // opacity by 1.9 up to 1: tip 1.0 becomes 1.14, tip 0.5 is raised to 1.12, and opacity 0.4
        // becomes 0.76.
        for (Layer layer : layers) heavier.add(new Layer(
                layer.texture(), layer.rootFraction() * 0.5,
                Math.min(1.25, Math.max(1.12, layer.tipFraction() * 1.14)), layer.offset(),
                Math.min(1.0, layer.opacity() * 1.9), layer.rgb(), layer.fireBrush(),
                layer.thrustRotation(), layer.ribbonWidth()));
        return List.copyOf(heavier);
    }

    private static Thrust heavierThrust(Thrust value) {
        // Radius 0.3 becomes 0.72 (×2.4, cap 1), tip extension 1.0 becomes 1.5 (×1.5, cap 2) and
        // max tail 0.5 becomes 0.9 (×1.8, cap 2); all other settings are copied.
        return value == null ? null : new Thrust(
                Math.min(1.0, value.radius() * 2.4),
                Math.min(2.0, value.tipExtension() * 1.5),
                Math.min(2.0, value.maxTail() * 1.8),
                value.thicknessRatio(), value.shaftAligned(), value.openingAngleReduction(),
                value.slantScale(), value.centeredOnOrientation());
    }

    /** @return the longest lifetime used by the trail, padded by two samples when fragments are present */
    public double historyLifetime() {
        double longest = lifetime;
        for (Window window : windows) {
            if (window.lifetime() != null) longest = Math.max(longest, window.lifetime());
        }
        // Example: lifetime 0.4, one window override of 0.6, fragment lifetime 0.3 and 60 samples
        // per second give 0.6 + 2/60 ≈ 0.633; without fragments the result is 0.6 with no padding.
        return fragments == null ? longest : Math.max(longest, fragments.lifetime()) + 2.0 / samplesPerSecond;
    }

    private static boolean positive(double v) {
        // Rejects NaN, both infinities, zero and negative values.
        return Double.isFinite(v) && v > 0.0;
    }

    /**
     * Selects windows whose stage equals the given one exactly; windows with a null stage are not
     * selected here.
     */
    public TrailProfile forStage(String stage) {
        if (stage == null || stage.isBlank()) throw new IllegalArgumentException("Missing shared trail stage");
        List<Window> selected = windows.stream().filter(window -> stage.equals(window.stage())).toList();
        if (selected.isEmpty()) throw new IllegalArgumentException("No trail windows for stage: " + stage);
        // The narrower window list is revalidated, including the orientation and forked-thrust
        // rules for the windows that remain.
        return new TrailProfile(root, tip, lifetime, samplesPerSecond, selected, layers, thrust,
                orientation, fragments);
    }

    /**
     * Every arithmetic result goes through the finiteness check, so an operation that overflows to
     * infinity throws instead of producing a bad point.
     */
    public record Point(double x, double y, double z) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
                throw new IllegalArgumentException("Non-finite trail point");
        }
        public Point add(Point b) { return new Point(x + b.x, y + b.y, z + b.z); }
        public Point subtract(Point b) { return new Point(x - b.x, y - b.y, z - b.z); }
        public Point scale(double s) { return new Point(x * s, y * s, z * s); }
        /**
         * t = 0 returns this point's coordinates and t = 1 returns b's; values outside [0, 1]
         * extrapolate.
         */
        public Point lerp(Point b, double t) { return scale(1.0 - t).add(b.scale(t)); }
        public double distanceSquared(Point b) {
            Point d = subtract(b); return d.x * d.x + d.y * d.y + d.z * d.z;
        }
        public Point cross(Point b) {
            return new Point(y * b.z - z * b.y, z * b.x - x * b.z, x * b.y - y * b.x);
        }
        public Point normalized() {
            // The length is the distance to the origin; near-zero vectors return the zero vector
            // instead of dividing by a tiny length.
            double length = Math.sqrt(distanceSquared(new Point(0, 0, 0)));
            return length < 1.0E-8 ? new Point(0, 0, 0) : scale(1.0 / length);
        }
    }

    /** Null values inherit the profile-wide settings. */
    public record Window(double start, double end, String stage, Thrust thrust,
                         Double lifetime, List<Layer> layers, ForkedThrust forkedThrust) {
        /**
         * Shorter constructors fill the remaining overrides with null, so those settings fall back
         * to the profile.
         */
        public Window(double s, double e) { this(s, e, null); }
        public Window(double s, double e, String stage) { this(s, e, stage, null); }
        public Window(double s, double e, String stage, Thrust thrust) {
            this(s, e, stage, thrust, null, null);
        }
        public Window(double s, double e, String stage, Thrust thrust, Double lifetime,
                      List<Layer> layers) {
            this(s, e, stage, thrust, lifetime, layers, null);
        }
        public Window {
            // Windows need a finite start of at least 0 and an end strictly after the start.
            if (!Double.isFinite(start) || start < 0.0 || !Double.isFinite(end) || end <= start)
                throw new IllegalArgumentException("Invalid trail window");
            // A null stage is allowed, but a blank one is not.
            if (stage != null && stage.isBlank()) throw new IllegalArgumentException("Empty trail stage");
            if (lifetime != null && (!positive(lifetime) || lifetime > 1.0))
                throw new IllegalArgumentException("Invalid trail window lifetime");
            if (layers != null) {
                if (layers.isEmpty() || layers.size() > 4)
                    throw new IllegalArgumentException("Invalid trail window layers");
                // Reassigning the parameter in the compact constructor stores the unmodifiable
                // copy.
                layers = List.copyOf(layers);
            }
        }
        /** @return whether this window applies to the given stage; stageless windows apply to all */
        public boolean appliesTo(String stageId) { return stage == null || stage.equals(stageId); }
    }

    /**
     * Forked thrust shape attached to a trail window.
     *
     * @param headPlanes plane angles in degrees, one per entry of {@code headOpacities}
     * @param headOpacities opacity for each head plane
     * @param headFade fade time of the heads, bounded by the trail lifetime
     * @param wakeFade fade time of the wake, bounded by the trail lifetime
     * @param tongues flame tongues, at most eight
     */
    public record ForkedThrust(double scale, double headLength, double headRadius,
                               double tipExtension, List<Double> headPlanes,
                               List<Double> headOpacities, double headFade,
                               double wakeFade, List<FlameTongue> tongues,
                               double needleWidth, double emberScale) {
        public ForkedThrust {
            // Each scale, length and fade must be positive and within its cap; there are 1 to 4
            // head planes with a matching opacity count and 1 to 8 tongues.
            if (!positive(scale) || scale > 2.0 || !positive(headLength) || headLength > 4.0
                    || !positive(headRadius) || headRadius > 2.0 || !positive(tipExtension)
                    || tipExtension > 2.0
                    || !positive(headFade) || headFade > 0.5 || !positive(wakeFade) || wakeFade > 0.5
                    || !positive(needleWidth) || needleWidth > 0.1
                    || !positive(emberScale) || emberScale > 2.0
                    || headPlanes == null || headPlanes.isEmpty() || headPlanes.size() > 4
                    || headOpacities == null || headOpacities.size() != headPlanes.size()
                    || tongues == null || tongues.isEmpty() || tongues.size() > 8
                    || wakeFade <= 0.015 * tongues.size())
                throw new IllegalArgumentException("Invalid forked thrust dimensions or budget");
            // Plane angles lie in [0, 360), so 360 itself is rejected.
            for (Double angle : headPlanes) if (angle == null || !Double.isFinite(angle)
                    || angle < 0.0 || angle >= 360.0)
                throw new IllegalArgumentException("Invalid forked thrust plane angle");
            for (Double alpha : headOpacities) if (alpha == null || !positive(alpha)
                    || alpha > 1.0) throw new IllegalArgumentException("Invalid forked thrust opacity");
            // Stores unmodifiable copies; `List.copyOf` also rejects null tongue entries.
            headPlanes = List.copyOf(headPlanes); headOpacities = List.copyOf(headOpacities);
            tongues = List.copyOf(tongues);
        }
    }

    /** One flame tongue of a forked thrust. */
    public record FlameTongue(double angle, double length, double width, double spread,
                              double delay) {
        public FlameTongue {
            // Angle lies in [0, 360), length in (0, 4], width in (0, 0.6], spread in (0, 1] and
            // delay in [0, 0.15].
            if (!Double.isFinite(angle) || angle < 0.0 || angle >= 360.0 || !positive(length)
                    || length > 4.0 || !positive(width) || width > 0.6 || !positive(spread)
                    || spread > 1.0 || !Double.isFinite(delay) || delay < 0.0 || delay > 0.15)
                throw new IllegalArgumentException("Invalid forked flame tongue");
        }
    }

    /**
     * The index refers to this profile's window list; an out-of-range index throws from
     * `List.get`.
     */
    public Thrust thrustForWindow(int index) {
        Thrust override = windows.get(index).thrust();
        return override == null ? thrust : override;
    }

    public double lifetimeForWindow(int index) {
        Double override = windows.get(index).lifetime();
        return override == null ? lifetime : override;
    }

    public List<Layer> layersForWindow(int index) {
        List<Layer> override = windows.get(index).layers();
        return override == null ? layers : override;
    }

    /**
     * @param thicknessRatio values below 1 make the thrust flat
     * @param centeredOnOrientation only allowed together with {@code shaftAligned}
     */
    public record Thrust(double radius, double tipExtension, double maxTail, Double thicknessRatio,
                         boolean shaftAligned, Double openingAngleReduction, Double slantScale,
                         boolean centeredOnOrientation) {
        /**
         * Defaults leave the thrust round (thickness ratio 1.0), not shaft-aligned and not
         * centred.
         */
        public Thrust(double radius, double tipExtension, double maxTail) {
            this(radius, tipExtension, maxTail, null, false);
        }
        public Thrust(double radius, double tipExtension, double maxTail, Double thicknessRatio) {
            this(radius, tipExtension, maxTail, thicknessRatio, false);
        }
        public Thrust(double radius, double tipExtension, double maxTail, Double thicknessRatio,
                      boolean shaftAligned) {
            this(radius, tipExtension, maxTail, thicknessRatio, shaftAligned, null, null);
        }
        public Thrust(double radius, double tipExtension, double maxTail, Double thicknessRatio,
                      boolean shaftAligned, Double openingAngleReduction, Double slantScale) {
            this(radius, tipExtension, maxTail, thicknessRatio, shaftAligned,
                    openingAngleReduction, slantScale, false);
        }
        /**
         * Null optionals are replaced before validation, so the stored values are never null and
         * `flat()` can unbox safely.
         */
        public Thrust {
            if (thicknessRatio == null) thicknessRatio = 1.0;
            if (openingAngleReduction == null) openingAngleReduction = 0.0;
            if (slantScale == null) slantScale = 1.0;
            // Thickness ratio lies in [0.03, 1], opening-angle reduction in [0, 45] and slant
            // scale in [1, 2].
            if (!positive(radius) || radius > 1.0 || !Double.isFinite(tipExtension)
                    || tipExtension < 0.0 || tipExtension > 2.0
                    || !Double.isFinite(maxTail) || maxTail < 0.0 || maxTail > 2.0
                    || !Double.isFinite(thicknessRatio) || thicknessRatio < 0.03
                    || thicknessRatio > 1.0
                    || !Double.isFinite(openingAngleReduction) || openingAngleReduction < 0.0
                    || openingAngleReduction > 45.0
                    || !Double.isFinite(slantScale) || slantScale < 1.0 || slantScale > 2.0
                    || (centeredOnOrientation && !shaftAligned))
                throw new IllegalArgumentException("Invalid thrust trail dimensions");
        }
        /**
         * True only for a ratio below 1; the default of 1.0 counts as round.
         */
        public boolean flat() { return thicknessRatio < 1.0; }
    }

    /**
     * @param rgb 24-bit color
     */
    public record Fragments(String texture, int count, double lifetime, double speed,
                            double size, double opacity, int rgb) {
        public Fragments {
            // Count lies in 1 to 24, lifetime in (0, 0.5], speed in (0, 12], size in (0, 0.30],
            // and the colour is limited to 24 bits.
            if (!validTexture(texture) || count < 1 || count > 24 || !positive(lifetime)
                    || lifetime > 0.5 || !positive(speed) || speed > 12.0 || !positive(size)
                    || size > 0.30 || !positive(opacity) || opacity > 1.0
                    || rgb < 0 || rgb > 0xFFFFFF)
                throw new IllegalArgumentException("Invalid trail fragment configuration");
        }
    }

    /**
     * @param opacity multiplicative layer alpha
     * @param rgb 24-bit tint
     */
    public record Layer(String texture, double rootFraction, double tipFraction,
                        double offset, double opacity, int rgb, boolean fireBrush,
                        double thrustRotation, Double ribbonWidth) {
        /**
         * Defaults to no fire brush, no thrust rotation and a ribbon width of 1.0.
         */
        public Layer(String texture, double rootFraction, double tipFraction,
                     double offset, double opacity, int rgb) {
            this(texture, rootFraction, tipFraction, offset, opacity, rgb, false);
        }
        public Layer(String texture, double rootFraction, double tipFraction,
                     double offset, double opacity, int rgb, boolean fireBrush) {
            this(texture, rootFraction, tipFraction, offset, opacity, rgb,
                    fireBrush, 0.0, 1.0);
        }
        public Layer(String texture, double rootFraction, double tipFraction,
                     double offset, double opacity, int rgb, boolean fireBrush,
                     double thrustRotation) {
            this(texture, rootFraction, tipFraction, offset, opacity, rgb,
                    fireBrush, thrustRotation, 1.0);
        }
        public Layer {
            // A null ribbon width becomes 1.0 before the range check.
            if (ribbonWidth == null) ribbonWidth = 1.0;
            // The tip fraction must exceed the root fraction and may reach 1.25; the offset is
            // limited to ±0.20.
            if (!validTexture(texture) || !Double.isFinite(rootFraction)
                    || !Double.isFinite(tipFraction) || rootFraction < 0.0
                    || tipFraction <= rootFraction || tipFraction > 1.25
                    || !Double.isFinite(offset) || Math.abs(offset) > 0.20
                    || !positive(opacity) || opacity > 1.0 || rgb < 0 || rgb > 0xFFFFFF
                    || !Double.isFinite(thrustRotation) || thrustRotation < 0.0
                    || thrustRotation >= 360.0 || !positive(ribbonWidth)
                    || ribbonWidth > 3.0)
                throw new IllegalArgumentException("Invalid trail layer");
        }
    }

    private static boolean validTexture(String texture) {
        // Requires a lowercase `namespace:textures/path.png` form such as
        // "mod:textures/trail/glow.png"; because the character classes allow dots and slashes,
        // ".." is rejected separately, so "mod:textures/../x.png" fails.
        return texture != null && texture.matches("[a-z0-9_.-]+:textures/[a-z0-9_./-]+\\.png")
                && !texture.contains("..");
    }
}
