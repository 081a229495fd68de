package dev.carmen.core.vfx;

import dev.carmen.core.combat.ActionTimeline;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/** Retains recently triggered muzzle shots until their flash duration expires. */
public final class MuzzleFlashHistory {
    public static final int MAX_SHOTS = 64;
    /** Identity of one muzzle shot. */
    public record Key(java.util.UUID player, long instance, String part, String emission) {
        /**
         * The three-argument form uses an empty emission.
         */
        public Key(java.util.UUID player, long instance, String part) { this(player, instance, part, ""); }
    }
    /** Local age derives from the shot's start. */
    public record Flash(Key key, double start, MuzzleFlashProfile profile) {
        public double progress(double tick) { return (tick - start) / profile.durationTicks(); }
    }

    private final LinkedHashMap<Key, Flash> shots = new LinkedHashMap<>();
    private final LinkedHashMap<Key, Double> seen = new LinkedHashMap<>();

    public void clear() { shots.clear(); seen.clear(); }
    public int size() { return shots.size(); }

    public boolean capture(Key key, MuzzleFlashProfile profile, ActionTimeline timeline, double received, double now) {
        return capture(key, profile, profile.progress(timeline, received, now), now);
    }

    /** Records a shot at the given progress unless it is finished or already seen. */
    public boolean capture(Key key, MuzzleFlashProfile profile, double progress, double now) {
        // A nonfinite or negative time is rejected before any expiry runs.
        if (!Double.isFinite(now) || now < 0) return false;
        expire(now);
        if (Double.isFinite(progress) && progress >= 0 && progress < 1 && !seen.containsKey(key)) {
            // A key stays remembered for up to 100 ticks after its flash ends, so the same shot
            // cannot replay.
            seen.put(key, now);
            while (seen.size() > 256) seen.remove(seen.keySet().iterator().next());
            // Evicts the oldest shot once full.
            if (shots.size() == MAX_SHOTS) shots.remove(shots.keySet().iterator().next());
            // The start is back-dated so that progress(now) equals the given progress. Example:
            // progress .5, duration 4 and now 100 give start 98.
            shots.put(key, new Flash(key, now - progress * profile.durationTicks(), profile));
            return true;
        }
        return false;
    }

    /** Drops finished shots and forgets keys seen more than 100 ticks ago. */
    public void expire(double now) {
        shots.values().removeIf(f -> f.progress(now) >= 1);
        seen.values().removeIf(t -> now - t > 100);
    }

    public List<Flash> sample(UUID player, String part, double now) {
        expire(now);
        return shots.values().stream().filter(f -> f.key().player().equals(player)
                && f.key().part().equals(part) && f.progress(now) >= 0).toList();
    }
}
