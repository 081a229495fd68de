/*
 * Plays Red/Wolf attack sounds at the attacking actor. attack maps each attack to a sound, using
 * the hit index for POUNCE, and attacks without a case stay silent. play skips inactive actors and
 * plays in the hostile category at volume and pitch 1, one block above the actor's feet, with no
 * player excluded.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.registry.ModSounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

final class RedWolfSounds {
    private RedWolfSounds() {
    }

    static void attack(RedWolfEntity actor, RedWolfCombatRules.Attack attack, int hit) {
        Holder<SoundEvent> sound = switch (attack) {
            case SINGLE, TRIPLE, WIDE -> ModSounds.RED_WOLF_GUN;
            case DOWN, UPRIGHT_LEFT, UPRIGHT_RIGHT -> ModSounds.RED_WOLF_UPRIGHT;
            case LEFT, RIGHT -> ModSounds.RED_WOLF_CLAW;
            case BITE -> ModSounds.RED_WOLF_BITE;
            // The first pounce hit uses the claw sound; later hits use the tail sound.
            case POUNCE -> hit == 0 ? ModSounds.RED_WOLF_CLAW : ModSounds.RED_WOLF_TAIL;
            case SCYTHE, DOUBLE_SCYTHE -> ModSounds.RED_WOLF_SCYTHE;
            default -> null;
        };
        if (sound != null) play(actor, sound);
    }

    static void play(RedWolfEntity actor, Holder<SoundEvent> sound) {
        if (!actor.active()) return;
        actor.level().playSound(null, actor.getX(), actor.getY() + 1, actor.getZ(), sound.value(), SoundSource.HOSTILE, 1, 1);
    }
}
