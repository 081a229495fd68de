/*
 * Keeps a bounded, time-ordered history of gun shots and turns it into smoke puffs. Each shot
 * carries wisps made from a Random seeded by the shot key, so a given key and profile always yield
 * the same smoke. emit records a shot once, and a second map remembers keys for 100 ticks so the
 * same key cannot re-emit. sample rebuilds every live puff from the stored shots for the requested
 * tick. Both emit and sample call expire first, so stale shots and remembered keys are dropped
 * before any work.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public final class MuzzleSmokeHistory {
    /**
     * Records compare by all four fields, so two emissions of the same part with different
     * emission strings are separate shots; the three-argument form uses an empty emission.
     */
    public record Key(UUID player, long instance, String part, String emission) {
        public Key(UUID player, long instance, String part) {
            this(player, instance, part, "");
        }
    }

    public record Vector(double x, double y, double z) {
        public Vector {
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
                throw new IllegalArgumentException("Non-finite smoke position");
        }

        public Vector add(Vector other) {
            return new Vector(x + other.x, y + other.y, z + other.z);
        }

        public Vector scale(double value) {
            return new Vector(x * value, y * value, z * value);
        }
    }

    public record Puff(Key shot, Vector origin, double width, double height, double opacity,
            double rotation, double frame, int frames, boolean mirror, String texture) {}

    private record Wisp(double delay, double life, double spread, double lift,
            double size, double turn, boolean mirror) {}

    private record Shot(Key key, double tick, Vector origin, Vector forward, Vector right,
            MuzzleFlashProfile profile, List<Wisp> wisps) {}

    public static final int MAX_SHOTS = 64;
    private final LinkedHashMap<Key, Shot> shots = new LinkedHashMap<>();
    private final LinkedHashMap<Key, Double> seen = new LinkedHashMap<>();

    public void clear() {
        shots.clear();
        seen.clear();
    }

    public int size() {
        return shots.size();
    }

    /**
     * Returns false and stores nothing for a non-finite or negative tick, or for a key already
     * emitted within the last 100 ticks; otherwise it stores the shot and returns true.
     */
    public boolean emit(Key shot, double tick, Vector origin, Vector forward,
            Vector right, MuzzleFlashProfile profile) {
        if (!Double.isFinite(tick) || tick < 0.0) return false;
        expire(tick);
        if (seen.containsKey(shot)) return false;
        // The seen map keeps insertion order, so when it passes 256 entries the oldest keys are
        // dropped first.
        seen.put(shot, tick);
        while (seen.size() > 256) seen.remove(seen.keySet().iterator().next());

        // Seeded per shot so every client derives the same wisps
        Random random = new Random(shot.instance()
                ^ shot.player().getLeastSignificantBits()
                ^ shot.part().hashCode()
                ^ shot.emission().hashCode());
        ArrayList<Wisp> wisps = new ArrayList<>();
        for (int index = 0; index < profile.smokePuffs(); index++) {
            // Spreads wisp start times evenly from 0 to smokeEmitTicks, for example 5 puffs over 4
            // ticks start at 0, 1, 2, 3 and 4; the Math.max guard keeps a single puff from
            // dividing by zero.
            double delay = index * profile.smokeEmitTicks()
                    / Math.max(1, profile.smokePuffs() - 1);
            // Each wisp lives between 82% and 100% of smokeTicks.
            double life = profile.smokeTicks() * (0.82 + random.nextDouble() * 0.18);
            wisps.add(new Wisp(delay, life, (random.nextDouble() - 0.5) * 0.017,
                    0.012 + random.nextDouble() * 0.009, 0.58 + random.nextDouble() * 0.28,
                    (random.nextDouble() - 0.5) * 0.65, random.nextBoolean()));
        }
        // At capacity the earliest inserted shot is evicted, so the map never holds more than
        // MAX_SHOTS.
        if (shots.size() == MAX_SHOTS) shots.remove(shots.keySet().iterator().next());
        shots.put(shot, new Shot(shot, tick, origin, forward, right, profile, List.copyOf(wisps)));
        return true;
    }

    public void expire(double tick) {
        // A shot is dropped only once the tick passes its start plus the longest possible wisp
        // delay and life, so no visible wisp is lost early.
        shots.values().removeIf(shot -> tick > shot.tick()
                + shot.profile().smokeEmitTicks() + shot.profile().smokeTicks());
        // Once a key is older than 100 ticks it is forgotten, and emit accepts that key again.
        seen.values().removeIf(time -> tick - time > 100.0);
    }

    public List<Puff> sample(double tick) {
        expire(tick);
        ArrayList<Puff> result = new ArrayList<>();
        for (Shot shot : shots.values()) for (Wisp wisp : shot.wisps()) {
            double age = tick - shot.tick() - wisp.delay();
            // Skips wisps whose start delay has not yet passed and wisps past their own life.
            if (age < 0.0 || age >= wisp.life()) continue;
            double progress = age / wisp.life();
            // Smoothstep fade-in over the first 1.5 ticks: age 0.75 gives 0.5 before easing and
            // 0.5 after. The power term then fades the puff out towards the end of its life.
            double amount = Math.clamp(age / 1.5, 0.0, 1.0);
            amount = amount * amount * (3.0 - 2.0 * amount);
            double opacity = shot.profile().smokeOpacity() * amount
                    * Math.pow(1.0 - progress, 1.6);
            if (opacity <= 0.001) continue;
            // The forward push saturates at 0.16; at age 5 it is 0.16 × (1 − e⁻¹), about 0.101.
            double front = 0.16 * (1.0 - Math.exp(-age / 5.0));
            Vector origin = shot.origin().add(shot.forward().scale(front))
                    .add(shot.right().scale(wisp.spread() * age))
                    .add(new Vector(0.0, wisp.lift() * age + 0.00018 * age * age, 0.0));
            // Puffs grow from 0.7 to 1.7 times the wisp size over their life.
            double scale = wisp.size() * (0.7 + progress * 1.0);
            result.add(new Puff(shot.key(), origin,
                    shot.profile().smokeWidth() * scale,
                    shot.profile().smokeHeight() * scale, opacity,
                    wisp.turn() * (0.4 + progress),
                    Math.min(shot.profile().frames() - 1,
                            progress * shot.profile().frames()),
                    shot.profile().frames(), wisp.mirror(),
                    shot.profile().smokeTexture()));
        }
        // Returns an unmodifiable list; callers get a snapshot rather than a live view.
        return List.copyOf(result);
    }
}
