/*
 * Plays two looping sounds, a crowd ambience and a battle track, for one server-announced session
 * while the local player stays in the arena dimension. State packets start a session, start a
 * fade-out, or end it. The client tick then silences vanilla music, lowers both volumes during a
 * fade, and every 20 ticks restarts either sound if the sound manager no longer reports it active.
 * All state is static and shared by the packet handler, the tick listener and the sound-source
 * listeners, and clear() resets it on logout, on leaving the arena, or when the player entity
 * changes.
 */
package dev.carmen.client;

import dev.carmen.network.SweeperAmbienceNetwork;
import dev.carmen.registry.ModSounds;
import dev.carmen.registry.ModWorldgen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SweeperAmbienceClient {
    /**
     * Id of the running session; null means idle, and the tick listener returns at once.
     */
    private static UUID session;
    /**
     * The LocalPlayer instance present at session start; any other instance in mc.player ends the
     * session.
     */
    private static LocalPlayer participant;
    private static Audio playing;
    private static Audio music;
    private static int retryTicks;
    /**
     * -1 means no fade, a positive value counts the fade's remaining ticks, and 0 means the fade
     * finished and both sounds stay stopped.
     */
    private static int fadeRemaining = -1;
    private static int fadeDuration;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(SweeperAmbienceNetwork.State.TYPE, (payload, context) -> receive(payload)));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        NeoForge.EVENT_BUS.addListener((PlaySoundSourceEvent event) -> {
            SoundInstance sound = event.getSound();
            // A cancelled sound that still reaches a channel is stopped there, and one starting
            // while the game is paused starts paused.
            if (sound instanceof Audio crowd) {
                if (crowd.cancelled) event.getChannel().stop();
                else if (Minecraft.getInstance().isPaused()) event.getChannel().pause();
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayStreamingSourceEvent event) -> {
            SoundInstance sound = event.getSound();
            if (sound instanceof Audio audio) {
                if (audio.cancelled) event.getChannel().stop();
                else if (Minecraft.getInstance().isPaused()) event.getChannel().pause();
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            if (session == null) return;
            Minecraft mc = Minecraft.getInstance();
            // Leaving the dimension, dying or a new player entity drops the whole session, not
            // just the sounds.
            if (!inArena(mc) || mc.player != participant) { clear(); return; }
            if (mc.isPaused()) return;
            mc.getMusicManager().stopPlaying();
            if (fadeRemaining > 0) {
                fadeRemaining--;
                // Volume falls linearly to zero: with fadeDuration 40, the first faded tick gives
                // 39/40 = 0.975. fadeDuration is positive here because it is only set from
                // fadeTicks > 0.
                float gain = (float) fadeRemaining / fadeDuration;
                if (playing != null) playing.gain(gain);
                if (music != null) music.gain(gain);
            }
            // Returning before the retry block keeps faded-out sounds from being restarted; the
            // session stays set until a stop packet or clear().
            if (fadeRemaining == 0) { stopSound(); return; }
            if (--retryTicks <= 0) {
                retryTicks = 20;
                if (playing == null || !mc.getSoundManager().isActive(playing)) play(false);
                if (music == null || !mc.getSoundManager().isActive(music)) play(true);
            }
        });
    }

    private static boolean inArena(Minecraft mc) {
        return mc.level != null && mc.player != null && mc.player.isAlive() && !mc.player.isRemoved()
                && mc.level.dimension().equals(ModWorldgen.SWEEPER_ARENA);
    }

    private static void receive(SweeperAmbienceNetwork.State packet) {
        if (packet.playing()) {
            if (packet.fadeTicks() > 0) {
                // A fade applies only to the current session and only once, so a repeated fade
                // packet does not restart the countdown.
                if (packet.session().equals(session) && fadeRemaining < 0) {
                    fadeRemaining = packet.fadeTicks();
                    fadeDuration = packet.fadeTicks();
                }
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // A start packet outside the arena, or a repeat for the running session, is ignored.
            if (!inArena(mc) || packet.session().equals(session)) return;
            clear();
            session = packet.session();
            participant = mc.player;
            play(false);
            play(true);
        } else if (packet.session().equals(session)) clear();
    }
    public static boolean pausesWithGame(SoundInstance sound) { return sound instanceof Audio; }
    /**
     * Replaces the music or crowd sound with a fresh instance. The old one is flagged as well as
     * stopped, so its tick() and the channel listeners stop it even if the manager call misses it.
     */
    private static void play(boolean bgm) {
        Audio old = bgm ? music : playing;
        if (old != null) { old.cancelled = true; Minecraft.getInstance().getSoundManager().stop(old); }
        Audio sound = new Audio(bgm);
        // A restart during a fade resumes at the current level, e.g. 10 of 40 ticks left gives
        // 0.25, instead of jumping back to full volume.
        sound.gain(fadeRemaining < 0 ? 1f : (float) fadeRemaining / fadeDuration);
        if (bgm) music = sound;
        else playing = sound;
        // Any start pushes the next liveness check 20 ticks away.
        retryTicks = 20;
        Minecraft.getInstance().getSoundManager().play(sound);
    }
    private static void stopSound() {
        if (playing != null) { playing.cancelled = true; Minecraft.getInstance().getSoundManager().stop(playing); playing = null; }
        if (music != null) { music.cancelled = true; Minecraft.getInstance().getSoundManager().stop(music); music = null; }
    }
    private static void clear() { stopSound(); session = null; participant = null; retryTicks = 0; fadeRemaining = -1; fadeDuration = 0; }

    private SweeperAmbienceClient() {}

    private static final class Audio extends AbstractTickableSoundInstance {
        /**
         * volatile so the flag set here is visible to tick() and the channel listeners on
         * whichever thread runs them.
         */
        private volatile boolean cancelled;

        Audio(boolean bgm) {
            super(bgm ? ModSounds.SWEEPER_BATTLE.get() : ModSounds.SWEEPER_CROWD.get(), bgm ? SoundSource.MUSIC : SoundSource.AMBIENT, SoundInstance.createUnseededRandom());
            // relative with no attenuation plays at the listener at full level wherever the player
            // stands.
            looping = true; delay = 0; this.relative = true; attenuation = Attenuation.NONE; volume = 1f; pitch = 1f;
        }

        /**
         * Lets the sound start even when its gain is 0, such as a restart late in a fade.
         */
        @Override public boolean canStartSilent() { return true; }
        void gain(float value) { volume = Math.clamp(value, 0f, 1f); }
        @Override public void tick() { if (cancelled) stop(); }
    }
}
