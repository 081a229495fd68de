/*
 * Skips the start of a forward-only PCM stream so playback begins at the position a clock reports.
 * Skipping reads chunks and advances through them. The part of the last chunk past the target is
 * held and served by the first read before the underlying reader is used again. prepare can skip
 * ahead early, and the first read skips once more to catch up with time that passed since.
 */
package dev.carmen.core.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.function.DoubleSupplier;

/**
 * Discards frames from a forward-only PCM reader until the track clock is reached.
 */
public final class PcmStartOffset {
	private final int frameSize;
	private final double frameRate;
	private final DoubleSupplier seconds;
	private final Reader reader;
	/**
	 * Bytes discarded so far. It stays a multiple of frameSize because both the target and each
	 * chunk are whole frames.
	 */
	private long skippedBytes;
	private ByteBuffer pending;
	/**
	 * Set only by read, so calling prepare doesn't stop the first read from skipping again.
	 */
	private boolean aligned;

	public PcmStartOffset(int frameSize, double frameRate, DoubleSupplier seconds, Reader reader) {
		if (frameSize <= 0 || !Double.isFinite(frameRate) || frameRate <= 0) throw new IllegalArgumentException("Invalid PCM frame format");
		this.frameSize = frameSize;
		this.frameRate = frameRate;
		this.seconds = Objects.requireNonNull(seconds);
		this.reader = Objects.requireNonNull(reader);
	}

	/** Advances a forward-only stream before its first read. */
	public void prepare() throws IOException {
		if (!aligned) skipToClock();
	}

	public ByteBuffer read(int expectedBytes) throws IOException {
		if (!aligned) { skipToClock(); aligned = true; }
		// Returns the leftover chunk whole, whatever expectedBytes asks for.
		if (pending != null && pending.hasRemaining()) { ByteBuffer result = pending; pending = null; return result; }
		return reader.read(expectedBytes);
	}

	private void skipToClock() throws IOException {
		for (;;) {
			// The clock is read on every pass, so time that passes while skipping is skipped too.
			double now = seconds.getAsDouble();
			// The target is whole frames: 1.5 s at 48000 frames per second with 4-byte frames is
			// 72000 frames, or 288000 bytes. NaN, infinite or non-positive times give a target of
			// 0.
			long target = Double.isFinite(now) && now > 0 ? (long) (now * frameRate) * frameSize : 0;
			long remaining = target - skippedBytes;
			if (remaining <= 0) return;
			if (pending == null || !pending.hasRemaining()) {
				// Requests at most 65536 bytes rounded down to whole frames (at least one frame),
				// and no more than is left to skip.
				pending = reader.read((int) Math.min(Math.max(1, 65536 / frameSize) * (long) frameSize, remaining));
				// End of stream ends skipping early without an error.
				if (pending == null || !pending.hasRemaining()) return;
				if (pending.remaining() % frameSize != 0) throw new IOException("Incomplete PCM frame");
			}
			int count = (int) Math.min(remaining, pending.remaining());
			pending.position(pending.position() + count);
			skippedBytes += count;
		}
	}

	@FunctionalInterface
	public interface Reader { ByteBuffer read(int expectedBytes) throws IOException; }
}
