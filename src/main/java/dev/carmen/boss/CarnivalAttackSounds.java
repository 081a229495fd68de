/*
 * Plays the matching Carnival sound for thrust, cleave and sweep attacks, one block above the
 * actor's position, for living, unpaused actors.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.CarnivalCombatRules;
import dev.carmen.entity.CarnivalEntity;
import dev.carmen.registry.ModSounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class CarnivalAttackSounds {
    public static void play(CarnivalEntity actor, CarnivalCombatRules.Attack attack) {
        Holder<SoundEvent> sound = switch (attack) {
            case THRUST -> ModSounds.CARNIVAL_THRUST;
            case CLEAVE -> ModSounds.CARNIVAL_CLEAVE;
            case SWEEP -> ModSounds.CARNIVAL_SWEEP;
            // Other attacks have no sound and are skipped by the null check below.
            default -> null;
        };
        if (sound == null || !actor.isAlive() || actor.paused()) return;
        actor.level().playSound(null, actor.getX(), actor.getY() + 1D, actor.getZ(), sound.value(),
            SoundSource.HOSTILE, 1F, 1F);
    }
    private CarnivalAttackSounds() {}
}
