/*
 * Picks the sound for each Nihil melee attack, plays a sound at an emitter's position for nearby
 * listeners, and sends stop-sound packets to a single player. All of these sounds use the HOSTILE
 * source, which the stop packets also target.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.NihilCombatRules;
import dev.carmen.registry.ModSounds;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Nihil attack sounds and stopping them for a player. */
public final class NihilSounds {
    static final int EFFECT_START_TICK = 139;

    /**
     * PUNCH_COMBO uses the vertical sound on phase 1 and the stab sound on every other phase. Any
     * non-melee attack throws.
     */
    public static Holder<SoundEvent> melee(NihilCombatRules.Attack attack, int phase) {
        return switch (attack) {
            case PUNCH_FIRST, PUNCH_THIRD -> ModSounds.NIHIL_GREED_STAB;
            case PUNCH_SECOND -> ModSounds.NIHIL_GREED_VERT;
            case PUNCH_COMBO -> phase == 1
                    ? ModSounds.NIHIL_GREED_VERT : ModSounds.NIHIL_GREED_STAB;
            case CHARGED_PUNCH -> ModSounds.NIHIL_GREED_STRONG;
            case HAMMER_VERTICAL -> ModSounds.NIHIL_ANGRY_VERT;
            case HAMMER_HORIZONTAL -> ModSounds.NIHIL_ANGRY_HORI;
            default -> throw new IllegalArgumentException("Not a Nihil melee attack: " + attack);
        };
    }

    static void play(Entity emitter, Holder<SoundEvent> sound) {
        // With a null player argument, the level sends the sound to every nearby player and
        // excludes no one. It plays one block above the emitter's feet, at volume and pitch 1.
        emitter.level().playSound(null, emitter.getX(), emitter.getY() + 1.0D,
                emitter.getZ(), sound.value(), SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    static void stopEffect(ServerPlayer player) {
        // The stop packet reaches only this player, and only for the effect sound in the HOSTILE
        // source.
        player.connection.send(new ClientboundStopSoundPacket(
                ModSounds.NIHIL_EFFECT.get().location(), SoundSource.HOSTILE));
    }

    static void stopAll(ServerPlayer player) {
        // Sends one stop packet for each of the ten listed sounds, all in the HOSTILE source.
        for (DeferredHolder<SoundEvent, SoundEvent> sound : List.of(
                ModSounds.NIHIL_ANGRY_HORI, ModSounds.NIHIL_ANGRY_VERT,
                ModSounds.NIHIL_MAGICAL_CAST, ModSounds.NIHIL_MAGICAL_GUN,
                ModSounds.NIHIL_DESPAIR_STAB, ModSounds.NIHIL_GREED_STAB,
                ModSounds.NIHIL_GREED_VERT, ModSounds.NIHIL_GREED_STRONG,
                ModSounds.NIHIL_EFFECT, ModSounds.NIHIL_FILTER)) {
            player.connection.send(new ClientboundStopSoundPacket(
                    sound.get().location(), SoundSource.HOSTILE));
        }
    }

    private NihilSounds() {}
}
