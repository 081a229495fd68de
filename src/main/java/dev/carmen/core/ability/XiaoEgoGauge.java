/*
 * Keeps each player's Xiao gauge in the XIAO_EGO_GAUGE attachment, always clamped to 0..MAX, plus
 * a drain clock that exists only while the Xiao form is active. The gauge fills from enemy kills
 * through the death listener and from burning damage near a target. It drains DRAIN every
 * DRAIN_TICKS game ticks, catching up any missed intervals. Emptying it calls
 * XiaoEgoTransformation.revert, unless an attack has paid up front and holds the clock, in which
 * case finishAttack does the revert. XiaoEgoTransformation creates and drops clocks through
 * transformed(), and all clocks are cleared when the server stops.
 */
package dev.carmen.core.ability;

import dev.carmen.registry.ModAttachments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Xiao Ego gauge and the drain clock that runs while the form is active. */
public final class XiaoEgoGauge {
    public static final float MAX = 100;
    public static final float KILL_GAIN = 10;
    public static final float DRAIN = 5;
    public static final int DRAIN_TICKS = 20;
    /**
     * Weak keys, so a player object no longer referenced elsewhere does not keep its clock alive;
     * clocks are also created lazily by computeIfAbsent when one is missing.
     */
    private static final Map<ServerPlayer, Clock> CLOCKS = new WeakHashMap<>();

    private XiaoEgoGauge() {}

    /**
     * drainAt is the next game tick at which a drain applies; attackOwner is the token of the one
     * attack that has paid; returnAfterAttack asks finishAttack to revert the form.
     */
    private static final class Clock {
        long drainAt;
        Object attackOwner;
        boolean returnAfterAttack;

        /**
         * The first drain comes one full interval after creation: a clock made at tick 100 first
         * drains at 120.
         */
        Clock(long tick) {
            drainAt = tick + DRAIN_TICKS;
        }
    }

    public static float amount(ServerPlayer player) {
        return player.getData(ModAttachments.XIAO_EGO_GAUGE);
    }

    public static boolean full(ServerPlayer player) {
        return amount(player) >= MAX;
    }

    private static void set(ServerPlayer player, float amount) {
        // Example: 97 plus 10 becomes 100, and 3 minus 5 becomes 0; the attachment is written only
        // when the clamped value actually changes.
        float bounded = Math.clamp(amount, 0, MAX);
        if (bounded != amount(player)) {
            player.setData(ModAttachments.XIAO_EGO_GAUGE, bounded);
        }
    }

    /** Adds gauge value while the player stays eligible; negative or non-finite amounts are rejected. */
    public static void gain(ServerPlayer player, float amount, long tick) {
        if (!Float.isFinite(amount) || amount < 0) {
            throw new IllegalArgumentException("Invalid Xiao gauge gain");
        }
        if (!XiaoEgoTransformation.eligible(player)) {
            return;
        }
        // Overdue drain is settled before adding, so it cannot eat the new gain; this may also
        // revert the form.
        tick(player, tick);
        set(player, amount(player) + amount);
    }

    /**
     * Entering the form replaces any old clock, along with its attack owner, with a fresh one
     * timed from tick.
     */
    static void transformed(ServerPlayer player, boolean active, long tick) {
        if (active) {
            CLOCKS.put(player, new Clock(tick));
        } else {
            CLOCKS.remove(player);
        }
    }

    /** Pays an attack's cost up front; only one attack may hold the clock at a time. */
    public static boolean consumeForAttack(ServerPlayer player, Object owner, int cost, long tick) {
        if (owner == null || cost < 0) {
            throw new IllegalArgumentException("Invalid Xiao attack payment");
        }
        // Drain is settled first, so the cost comes out of the current value, and a revert it
        // causes fails the active check below.
        tick(player, tick);
        if (!XiaoEgoTransformation.active(player) || !XiaoEgoTransformation.eligible(player)) {
            return false;
        }
        Clock clock = CLOCKS.computeIfAbsent(player, ignored -> new Clock(tick));
        if (clock.attackOwner != null) {
            return false;
        }
        // Example: gauge 30 and cost 30, or gauge 20 and cost 30, both flag the revert and leave
        // the gauge at 0 after clamping.
        clock.attackOwner = owner;
        // If this payment empties the gauge, the form reverts once the attack finishes.
        clock.returnAfterAttack = amount(player) <= cost;
        set(player, amount(player) - cost);
        return true;
    }

    public static void finishAttack(ServerPlayer player, Object owner) {
        Clock clock = CLOCKS.get(player);
        // Owners are compared by identity, so only the token passed to consumeForAttack releases
        // the clock.
        if (clock == null || clock.attackOwner != owner) {
            return;
        }
        // Also reverts when the gauge reached zero some other way during the attack.
        boolean restore = clock.returnAfterAttack || amount(player) == 0;
        clock.attackOwner = null;
        clock.returnAfterAttack = false;
        if (restore) {
            XiaoEgoTransformation.revert(player);
        }
    }

    static void consume(ServerPlayer player, float amount) {
        // The cost may not exceed the current amount; reaching exactly zero reverts, even if an
        // attack holds the clock.
        if (!Float.isFinite(amount) || amount < 0 || amount > amount(player)) {
            throw new IllegalArgumentException("Invalid Xiao gauge cost");
        }
        set(player, amount(player) - amount);
        if (amount(player) == 0) {
            XiaoEgoTransformation.revert(player);
        }
    }

    /** Drains the gauge every DRAIN_TICKS while transformed; an empty gauge reverts unless an attack is in progress. */
    public static void tick(ServerPlayer player, long tick) {
        if (!XiaoEgoTransformation.active(player)) {
            return;
        }
        // The clock is recreated if it is missing, for example after it was cleared while the
        // transformed flag stayed set.
        Clock clock = CLOCKS.computeIfAbsent(player, ignored -> new Clock(tick));
        // Catches up every missed interval: with drainAt 120 and tick 165, drains happen at 120,
        // 140 and 160, removing 15 and leaving drainAt at 180.
        while (clock.drainAt <= tick) {
            set(player, amount(player) - DRAIN);
            clock.drainAt += DRAIN_TICKS;
            if (amount(player) == 0) {
                if (clock.attackOwner == null) {
                    XiaoEgoTransformation.revert(player);
                    return;
                }
                // While an attack holds the clock, the loop keeps going with the gauge pinned at
                // 0, and finishAttack reverts later.
                clock.returnAfterAttack = true;
            }
        }
        // Covers a gauge that was already empty when no drain was due this call.
        if (amount(player) == 0 && clock.attackOwner == null) {
            XiaoEgoTransformation.revert(player);
        }
    }

    public static void burningDamage(LivingEntity target, float healthLost) {
        if (healthLost <= 0 || !Float.isFinite(healthLost) || target.level().isClientSide()) {
            return;
        }
        // Only server levels get here because of the client-side check above; each eligible player
        // in the target's level whose centre XiaoEgoEruption.contains accepts gains the health
        // lost, timed by that player's own game time.
        for (ServerPlayer player : ((ServerLevel) target.level()).players()) {
            if (!XiaoEgoTransformation.eligible(player)) {
                continue;
            }
            var bounds = target.getBoundingBox();
            if (XiaoEgoEruption.contains(player.getBoundingBox().getCenter(), bounds)) {
                gain(player, healthLost, player.level().getGameTime());
            }
        }
    }

    /**
     * Drops the clock and zeroes the gauge, so any attack still holding it is forgotten.
     */
    public static void clear(ServerPlayer player) {
        CLOCKS.remove(player);
        set(player, 0);
    }

    private static void death(LivingDeathEvent event) {
        // Registered at LOWEST priority, so cancellations by earlier listeners are visible here;
        // only Enemy deaths count.
        if (event.isCanceled() || !(event.getEntity() instanceof Enemy)) {
            return;
        }
        // Only a ServerPlayer directly credited as the source entity, and not allied to the
        // victim, gains KILL_GAIN.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && !player.isAlliedTo(event.getEntity())) {
            gain(player, KILL_GAIN, player.level().getGameTime());
        }
    }

    public static void register(IEventBus bus) {
        bus.addListener(EventPriority.LOWEST, XiaoEgoGauge::death);
        bus.addListener((ServerStoppedEvent event) -> CLOCKS.clear());
    }
}
