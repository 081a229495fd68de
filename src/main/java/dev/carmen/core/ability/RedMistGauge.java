/*
 * Keeps a per-player combat gauge from 0 to MAX in a player attachment, plus a per-player Clock of
 * due ticks that schedules its losses. The damage and death listeners call combat to add gauge and
 * push decay back. tick replays every due decay, form drain and life payment up to the given game
 * tick, so a late call catches up. While the transformation is active the gauge pays for it, and
 * reaching zero ends the form through RedMistTransformation.clear, or after the attack claimed by
 * consumeForAttack finishes. Clocks live in a weak map keyed by player and are dropped by clear
 * and when the server stops.
 */
package dev.carmen.core.ability;

import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.registry.ModAttachments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class RedMistGauge {
    public static final int MAX = 100;
    /**
     * A player with no entry has nothing scheduled, and tick returns early for them.
     */
    private static final Map<ServerPlayer, Clock> CLOCKS = new WeakHashMap<>();

    /**
     * Fields hold absolute game ticks for the next decay, the next drain and the last life
     * payment, with Long.MAX_VALUE meaning not scheduled; attackOwner marks the one attack paid
     * through consumeForAttack, and returnAfterAttack asks finishAttack to end the form.
     */
    private static final class Clock {
        long decayAt;
        long drainAt = Long.MAX_VALUE;
        long lifePaidAt = Long.MAX_VALUE;
        Object attackOwner;
        boolean returnAfterAttack;

        Clock(long tick) {
            // Decay first falls due 200 ticks after the clock is made, which is 10 seconds at 20
            // ticks per second.
            this.decayAt = tick + 20L * 10L;
        }
    }

    public static int amount(ServerPlayer player) {
        return player.getData(ModAttachments.RED_MIST_GAUGE);
    }

    public static boolean full(ServerPlayer player) {
        return amount(player) >= MAX;
    }

    private static void set(ServerPlayer player, int value) {
        // Clamps to 0..MAX, so overspending leaves 0 and gains past 100 stop at 100; the
        // attachment is written only when the value changes.
        int bounded = Math.clamp(value, 0, MAX);
        if (bounded != amount(player)) {
            player.setData(ModAttachments.RED_MIST_GAUGE, bounded);
        }
    }

    public static void combat(ServerPlayer player, int gain, long tick) {
        // Without the meter, combat wipes the gauge and its clock instead of adding to it.
        if (!RedMistTransformation.meterAvailable(player)) {
            clear(player);
            return;
        }
        if (gain < 0) {
            throw new IllegalArgumentException("Negative combat gain");
        }
        // Settles costs already due under the old decay time before the reset below moves decay
        // 200 ticks away.
        tick(player, tick);
        Clock clock = CLOCKS.computeIfAbsent(player, value -> new Clock(tick));
        // computeIfAbsent leaves an existing clock's decayAt alone, so it is reset here; a gain of
        // 0 still does this, which holds off decay for a player who was hit.
        clock.decayAt = tick + 20L * 10L;
        set(player, amount(player) + gain);
    }

    public static void parry(ServerPlayer player) {
        combat(player, 20, player.level().getGameTime());
    }

    public static void transformed(ServerPlayer player, boolean active, long tick) {
        Clock clock = CLOCKS.computeIfAbsent(player, value -> new Clock(tick));
        // Entering the form schedules the first 5-point drain 20 ticks later and counts life from
        // now, so the first life payment falls lifeInterval ticks later; leaving unschedules both,
        // and any claimed attack is dropped either way.
        clock.drainAt = active ? tick + 20L : Long.MAX_VALUE;
        clock.lifePaidAt = active ? tick : Long.MAX_VALUE;
        clock.attackOwner = null;
        clock.returnAfterAttack = false;
    }

    public static int lifeInterval(ServerPlayer player) {
        // Ticks between life payments: 100 with Resolve to Protect, otherwise 20.
        return RedMistTransformation.hasResolve(player) ? 100 : 20;
    }

    public static boolean consumeForAttack(ServerPlayer player, Object owner, int cost, long tick) {
        if (owner == null || cost <= 0) {
            throw new IllegalArgumentException("Invalid transformation attack payment");
        }
        tick(player, tick);
        // Gauge-paid attacks need both the active form and Resolve; tick runs first so the amount
        // already reflects due costs.
        if (!RedMistTransformation.active(player) || !RedMistTransformation.hasResolve(player)) {
            return false;
        }
        Clock clock = CLOCKS.computeIfAbsent(player, value -> new Clock(tick));
        // Only one attack may hold the payment at a time, and a second claim fails until
        // finishAttack releases it.
        if (clock.attackOwner != null) {
            return false;
        }
        clock.attackOwner = owner;
        // If the cost takes everything, for example gauge 30 with cost 30 or 40, the clamp leaves
        // 0 and the form ends once the attack finishes.
        clock.returnAfterAttack = amount(player) <= cost;
        set(player, amount(player) - cost);
        return true;
    }

    public static void finishAttack(ServerPlayer player, Object owner) {
        Clock clock = CLOCKS.get(player);
        // Only the owner that paid may finish, compared by identity.
        if (clock == null || clock.attackOwner != owner) {
            return;
        }
        // Also ends the form if decay or drain emptied the gauge while the attack ran.
        boolean restore = clock.returnAfterAttack || amount(player) == 0;
        clock.attackOwner = null;
        clock.returnAfterAttack = false;
        if (restore) {
            RedMistTransformation.clear(player);
        }
    }

    /**
     * Unschedules form costs and any claimed attack but keeps decay, so the gauge keeps falling
     * after the form ends.
     */
    static void formEnded(ServerPlayer player) {
        Clock clock = CLOCKS.get(player);
        if (clock != null) {
            clock.lifePaidAt = Long.MAX_VALUE;
            clock.drainAt = Long.MAX_VALUE;
            clock.attackOwner = null;
            clock.returnAfterAttack = false;
        }
    }

    public static void tick(ServerPlayer player, long tick) {
        if (!RedMistTransformation.meterAvailable(player)) {
            clear(player);
            return;
        }
        Clock clock = CLOCKS.get(player);
        if (clock == null) {
            return;
        }
        // Each pass pays the events due at one time, oldest first; the loop also runs on an empty
        // gauge while a claimed attack is in flight, so life payments keep falling due.
        while (amount(player) > 0 || (RedMistTransformation.active(player) && clock.attackOwner != null)) {
            long lifeAt = clock.lifePaidAt == Long.MAX_VALUE
                    ? Long.MAX_VALUE
                    : clock.lifePaidAt + lifeInterval(player);
            // The earliest due event, where drain and life count only while transformed.
            long next = Math.min(clock.decayAt, RedMistTransformation.active(player)
                    ? Math.min(clock.drainAt, lifeAt)
                    : Long.MAX_VALUE);
            if (next > tick) {
                break;
            }
            int cost = 0;
            // Events that share a tick are paid together: if decay and drain both fall on 300, the
            // cost is 10 and each moves to 320.
            if (next == clock.decayAt) {
                cost += 5;
                clock.decayAt += 20L;
            }
            if (RedMistTransformation.active(player) && next == clock.drainAt) {
                cost += 5;
                clock.drainAt += 20L;
            }
            if (RedMistTransformation.active(player) && next == lifeAt) {
                // The life clock advances even under the Book EGO form, where the deduction itself
                // is skipped.
                clock.lifePaidAt = lifeAt;
                if (!BookEgoTransformation.active(player)) {
                    RedMistNetwork.deductLife(player);
                }
                // At 1 health or less the form ends and drain stops, while decay continues.
                if (player.getHealth() <= 1.0F) {
                    RedMistTransformation.clear(player);
                    clock.drainAt = Long.MAX_VALUE;
                }
            }
            set(player, amount(player) - cost);
            if (amount(player) == 0 && RedMistTransformation.active(player)) {
                if (clock.attackOwner != null) {
                    // With an attack in flight the form stays until finishAttack, and the loop
                    // goes on checking for more due events.
                    clock.returnAfterAttack = true;
                    continue;
                }
                RedMistTransformation.clear(player);
            }
        }
        // The loop leaves decayAt behind once the gauge is empty, so it is moved past now in
        // 20-tick steps: decayAt 1000 at tick 1045 becomes 1000 + (45 / 20 + 1) * 20 = 1060.
        if (amount(player) == 0 && tick >= clock.decayAt) {
            clock.decayAt += ((tick - clock.decayAt) / 20L + 1L) * 20L;
        }
    }

    public static void clear(ServerPlayer player) {
        CLOCKS.remove(player);
        set(player, 0);
    }

    private static boolean attack(DamageSource source) {
        // A living causing entity, a projectile or an explosion counts as an attack, but thorns,
        // bleeding and damage that bypasses invulnerability never do.
        return !source.is(DamageTypes.THORNS)
                && !source.is(ZelkovaStatusEffects.BLEEDING_DAMAGE)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && (source.getEntity() instanceof LivingEntity
                || source.is(DamageTypeTags.IS_PROJECTILE)
                || source.is(DamageTypeTags.IS_EXPLOSION));
    }

    private static void damage(LivingDamageEvent.Post event) {
        // Hits fully soaked by other reductions are skipped, but damage taken into absorption
        // counts; client-side events and armor stands are ignored.
        if ((event.getHealthDamage() <= 0.0F
                && event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0.0F)
                || !attack(event.getSource())
                || event.getEntity() instanceof ArmorStand
                || event.getEntity().level().isClientSide()) {
            return;
        }
        Entity attacker = event.getSource().getEntity();
        // Self-inflicted damage gives nothing.
        if (attacker == event.getEntity()) {
            return;
        }
        long tick = event.getEntity().level().getGameTime();
        // The attacker gains 5, while a player who was hit gains nothing but has decay pushed back
        // 200 ticks.
        if (attacker instanceof ServerPlayer player) {
            combat(player, 5, tick);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            combat(player, 0, tick);
        }
    }

    private static void death(LivingDeathEvent event) {
        if (event.isCanceled()
                || event.getEntity() instanceof ArmorStand
                || !attack(event.getSource())) {
            return;
        }
        // Killing another entity with a qualifying attack grants 10.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && player != event.getEntity()) {
            combat(player, 10, player.level().getGameTime());
        }
    }

    public static void register(IEventBus bus) {
        bus.addListener(RedMistGauge::damage);
        // LOWEST priority, together with the isCanceled check in death, skips deaths cancelled by
        // other listeners.
        bus.addListener(EventPriority.LOWEST, RedMistGauge::death);
        bus.addListener((ServerStoppedEvent event) -> CLOCKS.clear());
    }

    private RedMistGauge() {
    }
}
