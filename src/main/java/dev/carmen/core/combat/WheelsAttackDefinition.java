/*
 * Loads the Wheels sweep-and-slam timings and hit geometry from a JSON resource and builds a
 * two-stage action from them. Every authored time passes through retime before it becomes a stage
 * length or marker. Slam times are made relative to the played transfer point, where the second
 * stage starts, and each stage takes a presentation time map from RolandStrokeTiming. INSTANCE
 * must initialize before SWEEP, SLAM and ACTION, and action() reads SWEEP and SLAM, so this
 * declaration order is required.
 */
package dev.carmen.core.combat;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

/**
 * Wheels sweep and slam timing. Authored times falling inside the sweep window
 * are played faster by sweepSpeed; {@link #retime} maps authored to played time.
 */
public record WheelsAttackDefinition(double sweepStartSeconds, double sweepEndSeconds,
        double sweepSpeed, double sweepHitSeconds, double transferSeconds,
        double slamHitSeconds, double animationSeconds, double returnSeconds,
        double slamFadeSeconds, double radius, double slamForwardOffset,
        double heightBelow, double heightAbove) {
    public static final WheelsAttackDefinition INSTANCE = load();
    /**
     * Stage length is the played transfer time plus the unscaled return time, and the marker sits
     * at the played sweep hit.
     */
    public static final ActionDefinition.Stage SWEEP = ActionDefinition.Stage.attack(
            "sweep", INSTANCE.retime(INSTANCE.transferSeconds()) + INSTANCE.returnSeconds(),
            0.0, List.of(new ActionDefinition.Marker(
                    "sweep", INSTANCE.retime(INSTANCE.sweepHitSeconds()))),
            RolandStrokeTiming.timeMap("carmen:wheels_attack", "sweep"));
    /**
     * Stage length is the played animation end minus the played transfer. It opens with a
     * slam_support marker at 0, then the swing and impact markers from SlamSoundTiming, which
     * throws during class initialization if the relative hit is under 0.3 s.
     */
    public static final ActionDefinition.Stage SLAM = ActionDefinition.Stage.attack("slam",
            INSTANCE.retime(INSTANCE.animationSeconds())
                    - INSTANCE.retime(INSTANCE.transferSeconds()),
            INSTANCE.slamFadeSeconds(),
            Stream.concat(
                    Stream.of(new ActionDefinition.Marker("slam_support", 0.0)),
                    SlamSoundTiming.markers("slam",
                            INSTANCE.retime(INSTANCE.slamHitSeconds())
                                    - INSTANCE.retime(INSTANCE.transferSeconds())).stream()).toList(),
            RolandStrokeTiming.timeMap("carmen:wheels_attack", "slam"));
    public static final ActionDefinition ACTION = INSTANCE.action();
    public WheelsAttackDefinition {
        for (double value : new double[] {sweepStartSeconds, sweepEndSeconds, sweepSpeed,
                sweepHitSeconds, transferSeconds, slamHitSeconds, animationSeconds,
                returnSeconds, slamFadeSeconds, radius, slamForwardOffset, heightBelow,
                heightAbove}) if (!Double.isFinite(value) || value <= 0)
            throw new IllegalArgumentException("Invalid wheels timing/range");
        // Phases must run sweep start < sweep hit < sweep end <= transfer < slam hit < animation
        // end. This keeps the sweep window entirely before the transfer and keeps relative slam
        // times positive.
        if (!(sweepStartSeconds < sweepHitSeconds && sweepHitSeconds < sweepEndSeconds
                && sweepEndSeconds <= transferSeconds
                && transferSeconds < slamHitSeconds && slamHitSeconds < animationSeconds))
            throw new IllegalArgumentException("Invalid wheels phase order");
    }

    private ActionDefinition action() {
        // The same played transfer length fills both duration fields of the single transition
        // between sweep and slam.
        double transfer = retime(transferSeconds);
        return new ActionDefinition("carmen:wheels_attack", List.of(SWEEP, SLAM), false, 1.0,
                List.of(new ActionDefinition.Transition(0.0, transfer, transfer)));
    }

    /**
     * Time inside the sweep window is divided by sweepSpeed. Time before the window is unchanged,
     * and time after it moves earlier by the full saving. For example, with a 0.2 to 0.6 s window
     * at speed 2, authored 0.4 becomes 0.3 and authored 1.0 becomes 0.8.
     */
    public double retime(double authoredSeconds) {
        double accelerated = Math.clamp(authoredSeconds - sweepStartSeconds,
                0.0, sweepEndSeconds - sweepStartSeconds);
        return authoredSeconds - accelerated * (1.0 - 1.0 / sweepSpeed);
    }

    /**
     * A missing resource throws IllegalStateException, and an IOException is wrapped with no
     * message.
     */
    private static WheelsAttackDefinition load() {
        try (InputStream stream = WheelsAttackDefinition.class.getResourceAsStream(
                "/assets/carmen/roland/wheels_combat.json")) {
            if (stream == null) throw new IllegalStateException("Missing wheels combat definition");
            return new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                    WheelsAttackDefinition.class);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }
}
