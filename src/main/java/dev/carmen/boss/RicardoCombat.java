/*
 * Lets a Ricardo hit land through the target's hurt cooldown and doubles that hit's knockback. hit
 * stores the attacker and target in a thread-local for the duration of hurtServer. The listener
 * added by register reads that value when the knockback event fires inside the call, so the
 * doubling needs register to have been called.
 */
package dev.carmen.boss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

public final class RicardoCombat {
    private record Contact(RicardoFighterEntity attacker, ServerPlayer target) {
    }

    private static final ThreadLocal<Contact> CURRENT = new ThreadLocal<>();

    public static void register(IEventBus bus) {
        bus.addListener((LivingKnockBackEvent event) -> {
            var hit = CURRENT.get();
            if (hit != null && hit.attacker().isRicardo() && hit.target() == event.getEntity()) event.setStrength(event.getStrength() * 2);
        });
    }

    static boolean hit(RicardoFighterEntity attacker, ServerPlayer target, DamageSource source, float damage) {
        var previous = CURRENT.get();
        CURRENT.set(new Contact(attacker, target));
        int old = target.invulnerableTime;
        target.invulnerableTime = 0;
        try {
            return target.hurtServer(target.level(), source, damage);
        } finally {
            // Restores the cooldown while keeping any longer one the hit itself set, then restores
            // the outer contact so nested calls still work.
            target.invulnerableTime = Math.max(old, target.invulnerableTime);
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    private RicardoCombat() {
    }
}
