/*
 * Maps four animation names to slash trail profiles. All of them share one root and tip point, a
 * rate of 180, and the same two body layers plus one edge layer. The profiles differ only in the
 * active window's start and end and in lifetime.
 */
package dev.carmen.client.trail;

import java.util.List;
import java.util.Map;

/** Per-animation slash trail profiles for Argalia. */
public final class ArgaliaTrailProfile {
    public static final TrailProfile.Point ROOT = new TrailProfile.Point(0.026415094339622643, 0.7440251572327043, 0.0);
    public static final TrailProfile.Point TIP = new TrailProfile.Point(1.7433962264150944, 0.9245283018867925, 0.0);

    private static final String BODY = "carmen:textures/trail/wheels_body.png";
    private static final String EDGE = "carmen:textures/trail/wheels_edge.png";
    /**
     * Map.of makes the table immutable and rejects duplicate names when the class loads.
     */
    private static final Map<String, TrailProfile> PROFILES = Map.of(
            "step_slash", profile(0.62, 0.83, 0.23),
            "reverse_slash", profile(0.61, 0.86, 0.27),
            "reach_hook", profile(0.77, 1.1, 0.19),
            "pursuit_cleave", profile(0.6866666666666666, 0.8866666666666667, 0.26));

    private static TrailProfile profile(double start, double end, double lifetime) {
        return new TrailProfile(ROOT, TIP, lifetime, 180.0, List.of(new TrailProfile.Window(start, end)), List.of(
                new TrailProfile.Layer(BODY, 0.0, 1.04, 0.0, 0.58, 0x123C96),
                new TrailProfile.Layer(BODY, 0.23, 1.02, 0.004, 0.78, 0x238FEA),
                new TrailProfile.Layer(EDGE, 0.76, 1.025, 0.008, 0.9, 0xA6EDFF)));
    }

    /**
     * An unknown animation name gets null.
     */
    public static TrailProfile get(String animation) {
        return PROFILES.get(animation);
    }

    private ArgaliaTrailProfile() {}
}
