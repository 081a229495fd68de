/*
 * Plays combat sounds on the server for players and other living entities. Each public method
 * picks a SoundEvent, some by stage or flag, and hands it to a private play helper. That helper
 * sounds it one block above the actor's feet, or at a given point, at pitch 1.0. The category is
 * PLAYERS for server players and HOSTILE for any other entity. groundSwing is the one path whose
 * pitch varies, taken from action speed through SlamSoundTiming.
 */
package dev.carmen.combat;

import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.SlamSoundTiming;
import dev.carmen.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class WeaponSounds {
    public static void kaliChange(ServerPlayer player) {
        play(player, ModSounds.KALI_CHANGE.get(), 1.0F);
    }

    public static void xiaoEgoChange(ServerPlayer player) {
        play(player, ModSounds.XIAO_EGO_CHANGE.get(), 1.0F);
    }

    public static void ferventEmotions(ServerPlayer player) {
        play(player, ModSounds.FERVENT_EMOTIONS.get(), 1.0F);
    }

    /**
     * Stages 0 and 1 share the horizontal sound and 2 and 3 the cleave; charged picks the charged
     * variant, so stage 3 charged plays XIAO_CHARGED_CLEAVE. Any other stage throws
     * IllegalArgumentException rather than playing nothing.
     */
    public static void longShengJiuZi(ServerPlayer player, int stage, boolean charged) {
        SoundEvent sound = switch (stage) {
            case 0, 1 -> (charged ? ModSounds.XIAO_CHARGED_HORIZONTAL : ModSounds.XIAO_HORIZONTAL).get();
            case 2, 3 -> (charged ? ModSounds.XIAO_CHARGED_CLEAVE : ModSounds.XIAO_CLEAVE).get();
            default -> throw new IllegalArgumentException("Unknown Xiao sound stage: " + stage);
        };
        play(player, sound, 1.0F);
    }

    /**
     * Only stages 0 to 2 are valid, for example stage 2 gives the thrust sound; a stage of 3 or
     * more throws.
     */
    public static void mimicry(ServerPlayer player, int stage) {
        SoundEvent sound = switch (stage) {
            case 0 -> ModSounds.MIMICRY_VERTICAL.get();
            case 1 -> ModSounds.MIMICRY_HORIZONTAL.get();
            case 2 -> ModSounds.MIMICRY_THRUST.get();
            default -> throw new IllegalArgumentException("Unknown Mimicry sound stage: " + stage);
        };
        play(player, sound, 1.0F);
    }

    public static void slash(ServerPlayer player) {
        play(player, ModSounds.SLASH.get(), 1.0F);
    }

    /**
     * Takes a LivingEntity so non-player attackers can use it; they get the HOSTILE category.
     */
    public static void heavySwing(LivingEntity actor) {
        play(actor, actor.position().add(0.0, 1.0, 0.0), ModSounds.HEAVY_SWING.get(), 1.0F);
    }

    public static void mookDraw(ServerPlayer player) {
        play(player, ModSounds.MOOK_DRAW.get(), 1.0F);
    }

    public static void parry(ServerPlayer player) {
        play(player, ModSounds.PARRY.get(), 1.0F);
    }

    public static void dodge(ServerPlayer player) {
        play(player, ModSounds.DODGE.get(), 1.0F);
    }

    public static void wheelsBlock(ServerPlayer player) {
        // SoundEvents.SHIELD_BLOCK is a holder, hence value() to reach the SoundEvent.
        play(player, SoundEvents.SHIELD_BLOCK.value(), 1.0F);
    }

    public static void yangHandsStrike(ServerPlayer player, boolean fist) {
        play(player, (fist ? ModSounds.YANG_HANDS_PUNCH : ModSounds.YANG_HANDS_CLAW).get(), 1.0F);
    }

    public static void yangHandsSlam(ServerPlayer player, Vec3 center) {
        // Lifted only 0.1 above the impact point, so the sound sits at ground level rather than at
        // chest height.
        play(player, center.add(0.0, 0.1, 0.0), ModSounds.YANG_HANDS_SLAM.get(), 1.0F);
    }

    public static void yangHandsCapture(ServerPlayer player) {
        play(player, ModSounds.YANG_HANDS_CAPTURE.get(), 1.0F);
    }

    public static void yangHandsGuard(ServerPlayer player) {
        play(player, ModSounds.YANG_HANDS_GUARD.get(), 1.0F);
    }

    public static void gunshot(ServerPlayer player, boolean shotgun) {
        // The shotgun also plays louder, 1.2 against 1.0 for the revolver.
        play(player, shotgun ? ModSounds.SHOTGUN.get() : ModSounds.REVOLVER.get(), shotgun ? 1.2F : 1.0F);
    }

    public static void groundImpact(LivingEntity actor, Vec3 center) {
        play(actor, center.add(0.0, 0.1, 0.0), ModSounds.GROUND_IMPACT.get(), 1.2F);
    }

    public static void groundSwing(ServerPlayer player, ActionTimeline.Event event) {
        // Speed comes from the event's action marker, so a faster-played action gives a different
        // pitch.
        groundSwing(player, ActionController.markerSpeed(player, event));
    }

    /**
     * Unlike play, this passes a computed pitch and a fixed volume of 1.2 from the actor's feet
     * plus one block.
     */
    public static void groundSwing(LivingEntity actor, double speed) {
        float pitch = SlamSoundTiming.swingPitch(speed);
        actor.level().playSound(
                null, actor.getX(), actor.getY() + 1.0, actor.getZ(),
                ModSounds.GROUND_SWING.get(), category(actor), 1.2F, pitch);
    }

    /**
     * The shared anchor for most sounds: one block above the player's feet.
     */
    private static void play(ServerPlayer player, SoundEvent sound, float volume) {
        play(player, player.position().add(0.0, 1.0, 0.0), sound, volume);
    }

    /**
     * A null player argument to playSound leaves no listener out, so the actor hears it too.
     */
    private static void play(LivingEntity player, Vec3 position, SoundEvent sound, float volume) {
        player.level().playSound(
                null, position.x, position.y, position.z, sound,
                category(player), volume, 1.0F);
    }

    private static SoundSource category(LivingEntity actor) {
        return actor instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    private WeaponSounds() {
    }
}
