/*
 * Runs Pianist combat for one arena slot on a nanosecond clock, in coordinates relative to that
 * slot's centre. prepare() paints the initial floor layout. entered() starts the music clock ten
 * seconds ahead and records where the player is. Each advance() sweeps the wave crossings along
 * the player's straight path since the last call, repaints the floor at each crossing, deals
 * damage at most once per wave, and resends the timeline to the client at most once per second.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.PianistBattleTimeline;
import dev.carmen.network.PianistBattleNetwork;

import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Server-timed Pianist combat for one arena slot.
 *
 * <p>Client cues, floor colors and damage all come from one timeline; the player's height at a
 * crossing is interpolated between the ticks that bracket it.
 */
final class PianistBattle {
    private static final double PREPARATION_SECONDS = 10.0D;

    private final int slot;
    private final LongSupplier clock;
    private final PianistBattleTimeline timeline = new PianistBattleTimeline(new Random());
    /**
     * There is one bit per wave, set once that wave has damaged the player. Nothing here clears
     * it.
     */
    private final BitSet damaged = new BitSet(timeline.waves().size());

    private long musicEpoch;
    /**
     * -10 equals seconds() at the moment entered() sets the epoch, so the first sweep begins at
     * the start of the preparation.
     */
    private double lastSeconds = -PREPARATION_SECONDS;
    /**
     * Negative infinity makes the first synchronize always send.
     */
    private double lastSyncSeconds = Double.NEGATIVE_INFINITY;
    private Vec3 previous;
    private PianistBattleTimeline.Layout floor;

    PianistBattle(int slot, LongSupplier clock) {
        this.slot = slot;
        this.clock = clock;
    }

    void prepare(ServerLevel arena) {
        applyFloor(arena, timeline.initialLayout());
    }

    void entered(ServerPlayer player, UUID session) {
        // The epoch is ten seconds later in clock units, which is 10 × 1e9 nanoseconds, so
        // seconds() counts up from -10 during the preparation.
        musicEpoch = clock.getAsLong() + (long) (PREPARATION_SECONDS * 1_000_000_000.0D);
        previous = local(player.position());
        synchronize(player, session);
    }

    double seconds() {
        return (clock.getAsLong() - musicEpoch) / 1_000_000_000.0D;
    }

    PianistBattleTimeline timeline() {
        return timeline;
    }

    void advance(ServerPlayer player, UUID session) {
        // Taking the max keeps time from moving backward, so consecutive sweep intervals never
        // overlap.
        double target = Math.max(lastSeconds, seconds());
        Vec3 current = local(player.position());
        var from = new PianistBattleTimeline.Point(previous.x, previous.z);
        var to = new PianistBattleTimeline.Point(current.x, current.z);
        for (var crossing : timeline.sweep(lastSeconds, target, from, to)) {
            // The floor is recolored to its layout at the crossing before the wave is judged.
            applyFloor(player.level(), timeline.layoutAt(crossing.seconds()));
            // The crossing's share of the interval positions the player's height. For example,
            // with last 2.0, target 2.5 and a crossing at 2.1, the fraction is 0.2, and feet is
            // the previous y plus 0.2 of the rise.
            double fraction = (crossing.seconds() - lastSeconds)
                    / (target - lastSeconds);
            double feet = previous.y + (current.y - previous.y) * fraction;
            // No damage is dealt when the feet are below 65, when the floor under the player has
            // the same colour, or when the wave has already hit. The bit is set only when hit()
            // succeeds, so a failed hit can still land on a later crossing of the same wave.
            if (!(feet < 65.0D)
                    && !crossing.sameColorFloor()
                    && !damaged.get(crossing.waveId())
                    && PianistWaveDamage.hit(player, PianistBattleTimeline.WAVE_DAMAGE)) {
                damaged.set(crossing.waveId());
            }
        }
        // After the crossings, the floor settles on the layout at the new time.
        applyFloor(player.level(), timeline.layoutAt(target));
        lastSeconds = target;
        previous = current;
        synchronize(player, session);
    }

    private void synchronize(ServerPlayer player, UUID session) {
        // Time is capped at the music's length, and sends are throttled to one per second. For
        // example, with the last send at 3.0, a time of 3.6 sends nothing and 4.1 sends. Once the
        // cap is reached, at most one more send follows.
        double time = Math.min(seconds(), PianistBattleTimeline.MUSIC_DURATION_SECONDS);
        if (time - lastSyncSeconds < 1.0) return;
        lastSyncSeconds = time;
        List<PianistBattleNetwork.Wave> waves = timeline.waves().stream()
                .map(wave -> new PianistBattleNetwork.Wave(wave.arrivalSeconds(),
                        wave.color() == PianistBattleTimeline.Color.WHITE))
                .toList();
        List<PianistBattleNetwork.FloorChange> floors = timeline.floorChanges().stream()
                .map(change -> new PianistBattleNetwork.FloorChange(change.seconds(),
                        change.layout().whiteMask()))
                .toList();
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
        // The client gets the arena centre at y 65, the current time, the initial white mask, and
        // the full lists of waves and floor changes.
        PianistBattleNetwork.send(player, session,
                new Vec3(center.x(), 65.0, center.z()), time, timeline.initialLayout().whiteMask(),
                waves, floors);
    }

    private Vec3 local(Vec3 position) {
        BossArenaLayout.Center center = BossArenaLayout.centerForSlot(slot);
        // Only x and z are shifted, so y stays absolute, and the fixed 65 height check in
        // advance() still applies.
        return position.subtract(center.x(), 0.0, center.z());
    }

    private void applyFloor(ServerLevel arena, PianistBattleTimeline.Layout target) {
        // The floor is repainted only when the layout differs from the last one applied. floor
        // starts as null, so the first call always paints.
        if (target.equals(floor)) return;
        BossArenaProtection.colorPianistFloor(arena, slot, target);
        floor = target;
    }
}
