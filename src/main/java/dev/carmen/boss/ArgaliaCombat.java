/*
 * Routes Argalia's hits on a player through a per-thread Contact record, so the damage events
 * raised during that hit can be tied to it. hit checks the damage source and the resonance value,
 * then requires a shared level and BossChallengeManager permission. It then installs the Contact
 * around hurtServer and restores the previous one afterwards. While hurtServer runs, blocked() can
 * flag the contact, and damage(), given the LivingDamageEvent.Post, settles it once. A hit that
 * gets past the guard and removes health or absorption is reported back to the boss.
 */
package dev.carmen.boss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Explicit authored contact between {@link ArgaliaBossEntity} and a player.
 * The active contact is tracked per thread for the duration of the
 * {@code hurtServer} call so the player's guard outcome can be recorded.
 */
public final class ArgaliaCombat {
    /**
     * The previous value is saved and restored in hit, so nested hits on one thread each see their
     * own contact.
     */
    private static final ThreadLocal<Contact> CURRENT = new ThreadLocal<>();

    /**
     * Per-hit record: blocked is set by blocked(), and resolved makes sure only the first matching
     * damage event acts on it.
     */
    private static final class Contact {
        final ArgaliaBossEntity boss;
        final ServerPlayer target;
        final DamageSource source;
        final int resonance;
        boolean blocked;
        boolean resolved;

        Contact(ArgaliaBossEntity boss, ServerPlayer target, DamageSource source, int resonance) {
            this.boss = boss;
            this.target = target;
            this.source = source;
            this.resonance = resonance;
        }
    }

    /**
     * Applies an ordinary melee authored through Argalia's own entity as a
     * one-stack resonance contact.
     */
    public static boolean hit(ArgaliaBossEntity boss, ServerPlayer target, DamageSource source, float damage) {
        // Ordinary melee must be both caused and delivered by the boss and carry the MELEE_DAMAGE
        // type; it always counts as resonance 1.
        if (source.getEntity() != boss || source.getDirectEntity() != boss
                || !source.is(ArgaliaBossEntity.MELEE_DAMAGE)) {
            throw new IllegalArgumentException("Argalia contact requires its own direct melee damage source");
        }
        return hit(boss, target, source, damage, 1);
    }

    /** Applies a specifically authored resonance contact. */
    public static boolean hit(ArgaliaBossEntity boss, ServerPlayer target, DamageSource source,
            float damage, int resonance) {
        // Resonance must be 0, 1 or 2; other values, or a source not caused by this boss, throw.
        if (source.getEntity() != boss || resonance < 0 || resonance > 2) {
            throw new IllegalArgumentException("Invalid Argalia authored contact");
        }
        // Returns false without dealing damage when the two are in different levels or the manager
        // refuses the interaction.
        if (target.level() != boss.level() || !BossChallengeManager.allowsInteraction(target, boss)) {
            return false;
        }

        Contact previous = CURRENT.get();
        CURRENT.set(new Contact(boss, target, source, resonance));
        try {
            return target.hurtServer(target.level(), source, damage);
        } finally {
            // With no outer contact the slot is removed rather than set to null, which leaves the
            // thread with no stored value.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /** Marks the active contact as blocked when it matches the given target and source. */
    public static void blocked(ServerPlayer target, DamageSource source) {
        Contact contact = CURRENT.get();
        // Matching uses identity, so only the exact DamageSource instance passed to hit is
        // recognised.
        if (contact != null && contact.target == target && contact.source == source) {
            contact.blocked = true;
        }
    }

    /**
     * Events with no active contact, or for another entity or source, are ignored.
     */
    static void damage(LivingDamageEvent.Post event) {
        Contact contact = CURRENT.get();
        if (contact == null || contact.resolved || contact.target != event.getEntity()
                || contact.source != event.getSource()) {
            return;
        }
        // Marked resolved before the block checks, so a blocked hit also uses up the contact and
        // later events for it do nothing.
        contact.resolved = true;
        if (contact.blocked || event.getBlockedDamage() > 0.0F) {
            return;
        }
        // The hit counts only if health was lost or absorption was used; damage reduced to nothing
        // in other ways is not reported.
        if (event.getHealthDamage() > 0.0F || event.getReduction(DamageContainer.Reduction.ABSORPTION) > 0.0F) {
            // In phase two, and for any non-melee source, the resonance value is passed on;
            // phase-one melee uses the one-argument overload.
            if (contact.boss.phaseTwo() || !contact.source.is(ArgaliaBossEntity.MELEE_DAMAGE)) {
                contact.boss.onUnblockedHit(contact.target, contact.resonance);
            } else {
                contact.boss.onUnblockedHit(contact.target);
            }
        }
    }

    /** Room hazards cannot be defended against. */
    public static boolean undefendable(DamageSource source) {
        // These three hazard damage types are the room hazards.
        return source.is(ArgaliaBossEntity.WAVE_DAMAGE)
                || source.is(ArgaliaBossEntity.ERUPTION_DAMAGE)
                || source.is(ArgaliaBossEntity.BURST_DAMAGE);
    }

    private ArgaliaCombat() {
    }
}
