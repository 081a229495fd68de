/*
 * Plays at most one boss music track at a time, keyed by a server session id carried in Control
 * packets. The static session, track, playing and scheduledClock fields describe the current
 * track, and clear resets all of them after stopping the sound. Every client tick stops vanilla
 * music, clears everything once the level is not the track's arena, and starts a scheduled pianist
 * track once its clock is non-negative. Music handles 40-tick fades, optional pausing with the
 * game, and for the pianist track a stream that starts at the score-clock offset. The
 * fiery-invitation scene can hold back or trigger music through the package-level methods.
 */
package dev.carmen.client;

import dev.carmen.core.audio.PcmStartOffset;
import dev.carmen.network.BossMusicNetwork;
import dev.carmen.registry.ModSounds;
import dev.carmen.registry.ModWorldgen;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.DoubleSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class BossMusicClient {

    private static UUID session;
    private static Music playing;
    private static BossMusicNetwork.Track track;
    private static DoubleSupplier scheduledClock;

    /**
     * Only Music built for the PIANIST track has a score clock, so this identifies the pianist
     * track alone.
     */
    public static boolean isPianistMusic(SoundInstance sound) {
        return sound instanceof Music music && music.scoreClock != null;
    }

    public static boolean pausesWithGame(SoundInstance sound) {
        return sound instanceof Music music && music.pauseWithGame;
    }

    public static void register(IEventBus bus) {
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(BossMusicNetwork.Control.TYPE,
                (payload, context) -> receive(payload)));
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> clear());
        // While the pianist battle renderer is active, any other sound is cancelled by setting it
        // to null.
        NeoForge.EVENT_BUS.addListener((PlaySoundEvent event) -> {
            if (PianistBattleRenderer.active() && !isPianistMusic(event.getSound())) {
                event.setSound(null);
            }
        });
        // Marking sourceStarted lets Music.tick start its fades, and a paused game pauses the
        // channel right away for tracks that pause with it.
        NeoForge.EVENT_BUS.addListener((PlayStreamingSourceEvent event) -> {
            if (event.getSound() instanceof Music music) {
                music.sourceStarted = true;
            }
            if (pausesWithGame(event.getSound()) && Minecraft.getInstance().isPaused()) {
                event.getChannel().pause();
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> {
            if (session == null) {
                return;
            }

            var mc = Minecraft.getInstance();
            if (mc.level == null || !mc.level.dimension().equals(dimension(track))) {
                clear();
                return;
            }
            // A negative scheduled clock means the score has not reached its start yet.
            if (playing == null && scheduledClock != null && scheduledClock.getAsDouble() >= 0.0) {
                play();
            }
            mc.getMusicManager().stopPlaying();
        });
    }

    private static void receive(BossMusicNetwork.Control packet) {
        // command and track are indices into the enum values, so an out-of-range index throws
        // here.
        var command = BossMusicNetwork.Command.values()[packet.command()];
        var requested = BossMusicNetwork.Track.values()[packet.track()];

        if (command == BossMusicNetwork.Command.START
                || command == BossMusicNetwork.Command.START_FADE_IN) {
            // Iron lotus is held back while the scene delays the reveal; startFieryReveal starts
            // it later.
            if (requested == BossMusicNetwork.Track.IRON_LOTUS
                    && FieryInvitationSceneClient.delaysRevealMusic(packet.session())) {
                return;
            }
            var mc = Minecraft.getInstance();
            if (mc.level == null || !mc.level.dimension().equals(dimension(requested))) {
                return;
            }

            // schedulePianist ignores a repeated session, so a repeat START only retries playback
            // if nothing plays yet.
            if (requested == BossMusicNetwork.Track.PIANIST) {
                schedulePianist(packet.session(), () -> PianistBattleRenderer.musicSeconds(packet.session()));
                if (playing == null && scheduledClock != null && scheduledClock.getAsDouble() >= 0.0) {
                    play();
                }
                return;
            }

            // A repeated START for the same session and track never restarts a running track; it
            // only starts one that was not playing.
            if (packet.session().equals(session) && requested == track) {
                if (playing == null) {
                    play();
                }
                return;
            }

            clear();
            session = packet.session();
            track = requested;
            play(command == BossMusicNetwork.Command.START_FADE_IN);
            return;
        }

        // STOP and fade commands apply only to the current session.
        if (!packet.session().equals(session)) {
            return;
        }

        if (command == BossMusicNetwork.Command.STOP) {
            clear();
            return;
        }

        // Any non-STOP command here fades the track, but the fiery red mist fade waits while the
        // scene delays its opening music.
        if (requested == BossMusicNetwork.Track.FIERY_RED_MIST
                && FieryInvitationSceneClient.delaysOpeningMusic(packet.session())) {
            return;
        }
        // Dropping the clock keeps a pianist track that has not started yet from ever starting.
        scheduledClock = null;
        if (playing != null) {
            playing.fade();
        }
    }

    static void fadeFieryOpening(UUID token) {
        if (token != null && token.equals(session)
                && track == BossMusicNetwork.Track.FIERY_RED_MIST && playing != null) {
            playing.fade();
        }
    }

    static void startFieryReveal(UUID token) {
        // Because && binds tighter than ||, this returns on a null token, or when that session
        // already plays IRON_LOTUS.
        if (token == null || token.equals(session) && track == BossMusicNetwork.Track.IRON_LOTUS) {
            return;
        }
        clear();
        session = token;
        track = BossMusicNetwork.Track.IRON_LOTUS;
        play(true);
    }

    /**
     * A source that failed or was never started also sets sourceStarted, so this becomes true in
     * those cases too.
     */
    static boolean fieryRevealStarted(UUID token) {
        return token != null && token.equals(session) && track == BossMusicNetwork.Track.IRON_LOTUS
                && playing != null && playing.sourceStarted;
    }

    /**
     * The tick listener compares this arena with the current dimension and clears the music when
     * they differ.
     */
    private static ResourceKey<Level> dimension(
            BossMusicNetwork.Track requested) {
        return switch (requested) {
            case PIANIST -> ModWorldgen.PIANIST_ARENA;
            case ARGALIA -> ModWorldgen.ARGALIA_ARENA;
            case RICARDO -> ModWorldgen.RICARDO_ARENA;
            case FIERY_RED_MIST, IRON_LOTUS, YESOD, KETER -> ModWorldgen.FIERY_INVITATION_ARENA;
            case HOD -> ModWorldgen.TAILOR_ARENA;
            case RED_WOLF -> ModWorldgen.RED_WOLF_ARENA;
            case NIHIL_FIRST_PAIR,
                    NIHIL_SECOND_PAIR,
                    NIHIL_JESTER -> ModWorldgen.NIHIL_ARENA;
            case RED_MIST -> ModWorldgen.BOSS_ARENA;
        };
    }

    /**
     * The same token returns early, so repeated packets never reset a scheduled or playing pianist
     * track.
     */
    static void schedulePianist(UUID token, DoubleSupplier clock) {
        if (token.equals(session)) {
            return;
        }
        clear();
        session = token;
        track = BossMusicNetwork.Track.PIANIST;
        scheduledClock = clock;
    }

    private static void play() {
        play(false);
    }

    private static void play(boolean fadeIn) {
        var mc = Minecraft.getInstance();
        // The clock moves into Music and is cleared here, so the tick listener does not start a
        // second copy.
        playing = new Music(track, scheduledClock, fadeIn);
        scheduledClock = null;
        mc.getMusicManager().stopPlaying();
        // When the engine does not start the sound, sourceStarted is set so nothing waits on it,
        // and the iron lotus reveal is marked unavailable.
        if (mc.getSoundManager().play(playing) == SoundEngine.PlayResult.NOT_STARTED) {
            playing.sourceStarted = true;
            if (track == BossMusicNetwork.Track.IRON_LOTUS) {
                FieryAwakeningAudio.revealUnavailable(true);
            }
        }
    }

    private static void clear() {
        if (playing != null) {
            // Cancelling first makes a stream that is still being prepared close itself when
            // preparation completes.
            playing.cancelPrepared();
            Minecraft.getInstance().getSoundManager().stop(playing);
        }
        playing = null;
        session = null;
        track = null;
        scheduledClock = null;
    }

    private BossMusicClient() {
    }

    private static final class Music extends AbstractTickableSoundInstance {

        /**
         * -1 means no fade-out is running; otherwise it counts the remaining ticks down from 40.
         */
        private int fadeRemaining = -1;
        private int fadeInRemaining;
        private float fadeFrom = 1.0F;
        private final DoubleSupplier scoreClock;
        private final boolean pauseWithGame;
        private final boolean fieryReveal;
        /**
         * These are written from the stream future's callbacks, which may run on a thread other
         * than the one that ticks.
         */
        private volatile boolean sourceStarted;
        private volatile boolean cancelled;
        private volatile AudioStream prepared;

        Music(BossMusicNetwork.Track track, DoubleSupplier clock, boolean fadeIn) {
                // FIERY_RED_MIST and RED_MIST have no branch of their own and both use
                // RED_MIST_BOSS.
                super(track == BossMusicNetwork.Track.PIANIST ? ModSounds.PIANIST_BATTLE.get()
                    : track == BossMusicNetwork.Track.ARGALIA ? ModSounds.ARGALIA_BOSS.get()
                        : track == BossMusicNetwork.Track.RICARDO ? ModSounds.RICARDO_BOSS.get()
                        : track == BossMusicNetwork.Track.YESOD ? ModSounds.YESOD_BATTLE.get()
                            : track == BossMusicNetwork.Track.KETER ? ModSounds.KETER_BATTLE.get()
                                : track == BossMusicNetwork.Track.HOD ? ModSounds.HOD_BATTLE.get()
                            : track == BossMusicNetwork.Track.RED_WOLF ? ModSounds.ABNORMALITY_BATTLE_2.get()
                            : track == BossMusicNetwork.Track.NIHIL_FIRST_PAIR ? ModSounds.NIHIL_BATTLE_1.get()
                            : track == BossMusicNetwork.Track.NIHIL_SECOND_PAIR ? ModSounds.NIHIL_BATTLE_2.get()
                            : track == BossMusicNetwork.Track.NIHIL_JESTER ? ModSounds.NIHIL_BATTLE_3.get()
                            : track == BossMusicNetwork.Track.IRON_LOTUS ? ModSounds.IRON_LOTUS.get()
                                : ModSounds.RED_MIST_BOSS.get(),
                        SoundSource.MUSIC, SoundInstance.createUnseededRandom());
                // The pianist track plays once, following the score clock instead of looping.
                looping = track != BossMusicNetwork.Track.PIANIST;
            relative = true;
            attenuation = Attenuation.NONE;
            scoreClock = track == BossMusicNetwork.Track.PIANIST ? clock : null;
                // Every track except ARGALIA and RED_MIST pauses with the game.
                pauseWithGame = track == BossMusicNetwork.Track.PIANIST
                    || track == BossMusicNetwork.Track.FIERY_RED_MIST
                    || track == BossMusicNetwork.Track.IRON_LOTUS
                    || track == BossMusicNetwork.Track.YESOD
                    || track == BossMusicNetwork.Track.RICARDO
                    || track == BossMusicNetwork.Track.KETER
                        || track == BossMusicNetwork.Track.HOD
                        || track == BossMusicNetwork.Track.RED_WOLF
                        || track == BossMusicNetwork.Track.NIHIL_FIRST_PAIR
                        || track == BossMusicNetwork.Track.NIHIL_SECOND_PAIR
                        || track == BossMusicNetwork.Track.NIHIL_JESTER;
            fadeInRemaining = fadeIn ? 40 : 0;
            fieryReveal = track == BossMusicNetwork.Track.IRON_LOTUS
                    && FieryInvitationSceneClient.ownsStoryInput();
            // A fade-in starts near silence and tick raises the volume over fadeInRemaining ticks.
            volume = fadeIn ? 0.001F : 1.0F;
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
            CompletableFuture<AudioStream> decoded = buffers.getStream(sound.getPath(), looping);
            if (fieryReveal) {
                // The prepared stream is kept so cancelPrepared can close it, and if cancelling
                // came first it is closed here as soon as it is ready.
                decoded = FieryAwakeningAudio.prepareStream(decoded).thenApply(stream -> {
                    prepared = stream;
                    if (cancelled) {
                        FieryAwakeningAudio.closePrepared(stream);
                    }
                    return stream;
                });
                decoded = FieryAwakeningAudio.revealStream(decoded, true);
            }
            // On failure sourceStarted is set, so tick and fieryRevealStarted stop waiting for
            // playback.
            return decoded.whenComplete((stream, failure) -> {
                if (failure != null) {
                    sourceStarted = true;
                }
            })
                    .thenApply(stream -> {
                        if (scoreClock == null) {
                            return stream;
                        }
                        var format = stream.getFormat();
                        // For the pianist track, PcmStartOffset uses the score clock, frame size
                        // and frame rate to begin reading at the matching position; if preparation
                        // fails, the stream is closed and the error is rethrown.
                        var offset = new PcmStartOffset(format.getFrameSize(), format.getFrameRate(),
                                scoreClock, stream::read);
                        try {
                            offset.prepare();
                        } catch (IOException failed) {
                            try {
                                stream.close();
                            } catch (IOException closing) {
                                failed.addSuppressed(closing);
                            }
                            sourceStarted = true;
                            throw new CompletionException(failed);
                        }
                        // The wrapper keeps the source format and close, and reads through the
                        // offset.
                        return new AudioStream() {
                            @Override
                            public AudioFormat getFormat() {
                                return format;
                            }

                            @Override
                            public ByteBuffer read(int expectedSize) throws IOException {
                                return offset.read(expectedSize);
                            }

                            @Override
                            public void close() throws IOException {
                                stream.close();
                            }
                        };
                    });
        }

        void cancelPrepared() {
            cancelled = true;
            FieryAwakeningAudio.closePrepared(prepared);
        }

        void fade() {
            // Only the first call starts a fade, and fadeFrom keeps the current volume, so a fade
            // during fade-in starts from the partial level.
            if (fadeRemaining < 0) {
                fadeRemaining = 40;
                fadeFrom = volume;
            }
        }

        @Override
        public void tick() {
            // Fades count only from real playback, so nothing runs before the source starts.
            if (!sourceStarted) {
                return;
            }
            if (fadeRemaining < 0) {
                if (fadeInRemaining > 0) {
                    // With 40 remaining, the first tick gives 1 - 39/40 = 0.025, and after 40
                    // ticks the volume reaches 1.0; starting a fade-out stops this.
                    volume = 1.0F - --fadeInRemaining / 40.0F;
                }
                return;
            }

            // From 40, the first tick gives fadeFrom * 39/40, and at 0 the sound stops, so a
            // fade-out lasts 40 ticks.
            volume = fadeFrom * Math.max(0, --fadeRemaining) / 40.0F;
            if (fadeRemaining == 0) {
                stop();
            }
        }
    }
}
