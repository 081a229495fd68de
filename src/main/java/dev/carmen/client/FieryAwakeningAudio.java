/*
 * Plays the awakening cinematic's voice lines and knockdown sound as tagged sound instances, and
 * derives a story clock from when they actually start. Sound-engine start events mark each
 * instance started. clock() only advances while the current voice has started. A sound the engine
 * refuses, or one that fails to decode, is also marked started, so the story still moves on in
 * silence. Streams are decoded ahead with four one-second chunks buffered. The fifth voice line
 * and the music side can be held until both have decoded, through a pair of futures made by
 * prepareReveal and released by releaseReveal or revealUnavailable. All state is static and is
 * reset by begin, group changes and clear.
 */
package dev.carmen.client;

import com.mojang.blaze3d.audio.Channel;

import dev.carmen.core.audio.PcmLeadIn;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.client.event.sound.PlaySoundSourceEvent;
import net.neoforged.neoforge.client.event.sound.PlayStreamingSourceEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FieryAwakeningAudio {
	private static final Logger LOGGER = LoggerFactory.getLogger(FieryAwakeningAudio.class);
	private static FieryAwakeningAudio.StorySound voice;
	private static FieryAwakeningAudio.StorySound down;
	/**
	 * -1 means no voice group is active; group() compares against it, so repeated calls with the
	 * same index do nothing.
	 */
	private static int group = -1;
	/**
	 * Story time accumulated only while the voice is running; previous is the last scene time seen
	 * by clock(), and clockStarted makes the first qualifying call add nothing.
	 */
	private static double clock;
	private static double previous;
	private static boolean clockStarted;
	/**
	 * One future per side of the reveal, null when no reveal is prepared, in which case
	 * revealStream passes streams straight through.
	 */
	private static CompletableFuture<Void> revealVoicePrepared;
	private static CompletableFuture<Void> revealMusicPrepared;

	static void register() {
		// Both plain and streaming sources report here, so a StorySound is flagged however the
		// engine plays it.
		NeoForge.EVENT_BUS.addListener((PlaySoundSourceEvent event) -> started(event.getSound(), event.getChannel()));
		NeoForge.EVENT_BUS.addListener((PlayStreamingSourceEvent event) -> started(event.getSound(), event.getChannel()));
	}

	private static void started(SoundInstance sound, Channel channel) {
		if (sound instanceof FieryAwakeningAudio.StorySound storySound) {
			// A sound cancelled while it was still loading is stopped as soon as its channel
			// appears.
			if (storySound.cancelled) {
				channel.stop();
				return;
			}

			// A sound that reaches its channel while the game is paused is paused straight away
			// rather than playing under the pause screen.
			if (Minecraft.getInstance().isPaused()) {
				channel.pause();
			}

			storySound.started = true;
		}
	}

	static void begin() {
		stopVoice();
		clock = 0.0;
		previous = FieryInvitationSceneClient.seconds();
		clockStarted = false;
	}

	static double clock(double now) {
		// Time advances only while the voice has started and the scene allows it, yet previous
		// always moves forward, so a stalled stretch is never added later. Example: previous
		// 10.00, now 10.05 on a running voice adds 0.05; a negative delta adds nothing.
		if (voice != null && voice.started && FieryInvitationSceneClient.voiceClockReady()) {
			if (clockStarted) {
				clock = clock + Math.max(0.0, now - previous);
			}

			// The first qualifying call only arms the clock, so the frame in which the voice
			// starts adds no time.
			clockStarted = true;
		}

		previous = now;
		return clock;
	}

	static boolean started() {
		return voice != null && voice.started;
	}

	static void prepareReveal() {
		// Completing any old futures first lets streams still waiting on an earlier reveal proceed
		// instead of hanging.
		releaseReveal();
		revealVoicePrepared = new CompletableFuture<>();
		revealMusicPrepared = new CompletableFuture<>();
	}

	// Holds a reveal stream back until the other reveal stream has finished decoding too.
	static CompletableFuture<AudioStream> revealStream(CompletableFuture<AudioStream> decoded, boolean music) {
		CompletableFuture<Void> mine = music ? revealMusicPrepared : revealVoicePrepared;
		CompletableFuture<Void> other = music ? revealVoicePrepared : revealMusicPrepared;
		// Each side marks itself ready when its decoding ends, on success or failure, then waits
		// for the other side's future before handing over its stream; a failed decode still
		// propagates its failure.
		return mine != null && other != null
			? decoded.whenComplete((stream, failure) -> mine.complete(null)).thenCompose(stream -> other.thenApply(ignored -> stream))
			: decoded;
	}

	// Reads the first four one-second chunks ahead of playback and serves them before the rest of the stream.
	static CompletableFuture<AudioStream> prepareStream(CompletableFuture<AudioStream> decoded) {
		return decoded.thenApplyAsync(stream -> {
			try {
				// Bytes in one second are the rounded sample rate times bytes per frame, e.g.
				// 48000 Hz with 4-byte frames gives 192000 bytes per chunk.
				int bytes = Math.round(stream.getFormat().getSampleRate()) * stream.getFormat().getFrameSize();
				ArrayList<ByteBuffer> initial = new ArrayList(4);

				for (int i = 0; i < 4; i++) {
					// These reads run asynchronously before playback asks for data, so the first
					// four seconds later come from memory.
					initial.add(stream.read(bytes));
				}

				return new AudioStream() {
					private final AudioFormat format = stream.getFormat();
					private int next;
					private boolean closed;

					public AudioFormat getFormat() {
						return this.format;
					}

					public synchronized ByteBuffer read(int requested) throws IOException {
						if (this.closed) {
							return null;
						} else {
							// Buffered chunks are served in order whatever size is requested, each
							// slot nulled as it is handed out; from the fifth read on, requests go
							// to the source stream. Both methods are synchronized so close cannot
							// clear the list mid-read.
							return this.next < initial.size() ? initial.set(this.next++, null) : stream.read(requested);
						}
					}

					public synchronized void close() throws IOException {
						if (!this.closed) {
							this.closed = true;
							initial.clear();
							stream.close();
						}
					}
				};
			} catch (IOException failure) {
				// A failed pre-read closes the source; a second failure while closing is attached
				// as suppressed, and wrapping in CompletionException keeps the IOException as the
				// future's cause.
				try {
					stream.close();
				} catch (IOException closing) {
					failure.addSuppressed(closing);
				}

				throw new CompletionException(failure);
			}
		});
	}

	/**
	 * Marks one side ready when it will never decode, so the other side is not held forever.
	 */
	static void revealUnavailable(boolean music) {
		CompletableFuture<Void> prepared = music ? revealMusicPrepared : revealVoicePrepared;
		if (prepared != null) {
			prepared.complete(null);
		}
	}

	private static void releaseReveal() {
		if (revealVoicePrepared != null) {
			revealVoicePrepared.complete(null);
		}

		if (revealMusicPrepared != null) {
			revealMusicPrepared.complete(null);
		}

		// Both are completed before being dropped, so no stream stays parked on them.
		revealVoicePrepared = revealMusicPrepared = null;
	}

	static void group(int current) {
		// Any index change stops the current voice first; stopVoice resets group to -1, which is
		// why it is reassigned right after.
		if (group != current) {
			stopVoice();
			group = current;
			if (current < 0) {
				return;
			}

			// Indices are zero-based, so index 4 plays voice_5, the line tied to the reveal.
			voice = play("boss.fiery_awakening_voice_" + (current + 1), SoundSource.VOICE);
			// Re-arming the clock and moving previous to now keeps the wait for the new line to
			// start out of the story clock.
			clockStarted = false;
			previous = FieryInvitationSceneClient.seconds();
		}
	}

	static void down() {
		// Plays once; further calls do nothing until stopDown clears it.
		if (down == null) {
			down = play("boss.fiery_awakening_down", SoundSource.PLAYERS);
		}
	}

	static boolean downStarted() {
		return down != null && down.started;
	}

	static void stopDown() {
		stop(down);
		down = null;
	}

	static void stopVoice() {
		stop(voice);
		voice = null;
		group = -1;
	}

	static void clear() {
		stopVoice();
		stopDown();
		releaseReveal();
		previous = clock = 0.0;
	}

	private static void stop(FieryAwakeningAudio.StorySound sound) {
		if (sound != null) {
			// Flagging cancelled first covers every stage: the start event stops a channel that
			// appears later, tick stops a running one, and getStream closes a stream that finishes
			// decoding afterwards.
			sound.cancelled = true;
			closePrepared(sound.prepared);
			Minecraft.getInstance().getSoundManager().stop(sound);
		}
	}

	static void closePrepared(AudioStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException failure) {
				LOGGER.warn("Could not close prepared cinematic sound", failure);
			}
		}
	}

	private static FieryAwakeningAudio.StorySound play(String name, SoundSource source) {
		FieryAwakeningAudio.StorySound sound = new FieryAwakeningAudio.StorySound(name, source);
		// A sound the manager will not start still counts as started, so the clock and the camera
		// wait on it no longer; for voice_5 the voice side of the reveal is released so the music
		// side is not held.
		if (Minecraft.getInstance().getSoundManager().play(sound) == SoundEngine.PlayResult.NOT_STARTED) {
			LOGGER.warn("Awakening sound {} could not start; retaining its authored silent duration", name);
			sound.started = true;
			if (name.equals("boss.fiery_awakening_voice_5")) {
				revealUnavailable(false);
			}
		}

		return sound;
	}

	private FieryAwakeningAudio() {
	}

	private static final class StorySound extends AbstractTickableSoundInstance {
		volatile boolean started;
		volatile boolean cancelled;
		volatile AudioStream prepared;

		StorySound(String path, SoundSource source) {
			super(SoundEvent.createVariableRangeEvent(Identifier.parse("carmen:" + path)), source, SoundInstance.createUnseededRandom());
			// Relative with no attenuation, so it plays at full volume wherever the listener
			// stands.
			this.relative = true;
			this.attenuation = Attenuation.NONE;
			this.volume = 1.0F;
		}

		public boolean canStartSilent() {
			return true;
		}

		public void tick() {
			// Stops a running sound on the first tick after it is cancelled.
			if (this.cancelled) {
				this.stop();
			}
		}

		public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
			// Only the knockdown sound has its PCM read through a PcmLeadIn built from its frame
			// size; every other sound passes through unchanged.
			CompletableFuture<AudioStream> decoded = super.getStream(buffers, sound, looping)
				.thenApply(stream -> this.getIdentifier().getPath().equals("boss.fiery_awakening_down")
					? new AudioStream() {
						private final PcmLeadIn leadIn = new PcmLeadIn(stream.getFormat().getFrameSize(), 47996L, stream::read);

						public AudioFormat getFormat() {
							return stream.getFormat();
						}

						public ByteBuffer read(int bytes) throws IOException {
							return this.leadIn.read(bytes);
						}

						public void close() throws IOException {
							stream.close();
						}
					}
					: stream);
			// Pre-buffering comes before prepared is recorded, so stop() closes the buffering
			// wrapper, which in turn closes the source.
			decoded = FieryAwakeningAudio.prepareStream(decoded);
			decoded = decoded.thenApply(stream -> {
				this.prepared = stream;
				// A stop that raced decoding closes the stream as soon as it exists; the closed
				// wrapper then returns null on every read.
				if (this.cancelled) {
					FieryAwakeningAudio.closePrepared(stream);
				}

				return stream;
			});
			// Only voice_5 takes part in the reveal, as the voice side.
			if (this.getIdentifier().getPath().equals("boss.fiery_awakening_voice_5")) {
				decoded = FieryAwakeningAudio.revealStream(decoded, false);
			}

			return decoded.whenComplete((stream, failure) -> {
				if (failure != null) {
					FieryAwakeningAudio.LOGGER
						.error("Could not decode awakening sound {}; retaining its authored silent duration", this.getIdentifier(), failure);
					// A decode failure marks the sound started, so the clock and anything else
					// waiting for the start still proceed.
					this.started = true;
				}
			});
		}
	}
}
