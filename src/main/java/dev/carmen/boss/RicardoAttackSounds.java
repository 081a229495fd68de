/*
 * Provides sound timetables for the attack motions of Ricardo and his brothers. Each Cue holds a
 * time in seconds into the motion, a sound, and whether it is a ground sound. cues returns the
 * list for a motion and for whether the actor is the boss, and the caller plays each cue at its
 * time. Strike cues are derived from RicardoCombatRules.strikes, so they follow the hit timings
 * set there.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.RicardoCombatRules;
import dev.carmen.registry.ModSounds;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

final class RicardoAttackSounds {
    private RicardoAttackSounds() {
    }

    record Cue(double seconds, Holder<SoundEvent> sound, boolean ground) {
        void play(RicardoFighterEntity actor) {
            // Ground cues play just above the feet and louder, at volume 1.5, while body cues play
            // one block up at volume 1.
            actor.level().playSound(null, actor.getX(), actor.getY() + (ground ? 0.1 : 1), actor.getZ(), sound.value(), SoundSource.HOSTILE, ground ? 1.5F : 1F, 1F);
        }
    }

    private static Cue strike(RicardoCombatRules.Motion motion, boolean boss, int index, double lead, Holder<SoundEvent> sound) {
        // A strike cue starts lead seconds before the strike's hit time; a hit at 0.5 s with a
        // lead of 2/30 s plays at about 0.433 s.
        return new Cue(RicardoCombatRules.strikes(motion, boss)[index].hit() - lead, sound, false);
    }

    private static final List<Cue> PUNCH = List.of(strike(RicardoCombatRules.Motion.PUNCH, true, 0, 1D / 30D, ModSounds.RICARDO_PUNCH_1), strike(RicardoCombatRules.Motion.PUNCH, true, 1, 2D / 30D, ModSounds.RICARDO_PUNCH_2), strike(RicardoCombatRules.Motion.PUNCH, true, 2, 1D / 30D, ModSounds.RICARDO_PUNCH_3));
    private static final List<Cue> KICK = List.of(strike(RicardoCombatRules.Motion.KICK, true, 0, 1D / 20D, ModSounds.RICARDO_KICK_1), strike(RicardoCombatRules.Motion.KICK, true, 1, 1D / 20D, ModSounds.RICARDO_KICK_2), strike(RicardoCombatRules.Motion.KICK, true, 2, 2D / 30D, ModSounds.RICARDO_KICK_3));
    /**
     * Brothers only get the sound for their motion's first strike.
     */
    private static final List<Cue> BROTHER_PUNCH = List.of(strike(RicardoCombatRules.Motion.PUNCH, false, 0, 1D / 30D, ModSounds.RICARDO_PUNCH_1));
    private static final List<Cue> BROTHER_KICK = List.of(strike(RicardoCombatRules.Motion.KICK, false, 0, 1D / 20D, ModSounds.RICARDO_KICK_1));
    private static final List<Cue> SLAM = List.of(new Cue(0, ModSounds.RICARDO_SLAM_VOICE, false), new Cue(14D / 20D, ModSounds.RICARDO_SLAM_CHARGE, false), new Cue(2.0166666666666666, ModSounds.RICARDO_SLAM_IMPACT, true));
    private static final List<Cue> TRANSFORM = List.of(new Cue(47D / 20D, ModSounds.KALI_CHANGE, false));

    static List<Cue> cues(RicardoCombatRules.Motion motion, boolean boss) {
        return switch (motion) {
            case PUNCH -> boss ? PUNCH : BROTHER_PUNCH;
            case KICK -> boss ? KICK : BROTHER_KICK;
            case SLAM -> boss ? SLAM : List.of();
            // The arrival slam reuses only the third slam cue, the ground impact.
            case ARRIVAL_SLAM -> boss ? SLAM.subList(2, 3) : List.of();
            case TRANSFORM -> boss ? TRANSFORM : List.of();
            default -> List.of();
        };
    }
}
