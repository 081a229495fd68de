/*
 * Feeds a fixed amount of zeroed PCM before handing reads over to a wrapped reader. Each read
 * returns silence first, rounded to whole frames. The call that uses up the silence tops the
 * buffer up with source audio, and later calls pass straight through.
 */
package dev.carmen.core.audio;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;

/** Prefixes a source with an exact number of leading PCM silence frames. */
public final class PcmLeadIn {
	private final int frameSize;
	private final PcmStartOffset.Reader reader;
	private long silenceBytes;

	public PcmLeadIn(int frameSize, long frames, PcmStartOffset.Reader reader) {
		if (frameSize <= 0 || frames < 0) throw new IllegalArgumentException("Invalid PCM lead-in");
		this.frameSize = frameSize;
		// Stores the lead-in as a byte count; multiplyExact throws ArithmeticException instead of
		// wrapping on huge frame counts.
		this.silenceBytes = Math.multiplyExact(frames, frameSize);
		this.reader = Objects.requireNonNull(reader);
	}

	public ByteBuffer read(int requestedBytes) throws IOException {
		if (silenceBytes == 0) return reader.read(requestedBytes);
		// Rounds the request down to whole frames but never below one frame. With 4-byte frames,
		// 10 becomes 8 and 2 becomes 4.
		int requested = Math.max(frameSize, requestedBytes - requestedBytes % frameSize);
		int zeros = (int) Math.min(silenceBytes, requested);
		silenceBytes -= zeros;
		// The source is read only when this call finishes the silence and still has room left; a
		// null result just yields the zeros.
		ByteBuffer source = silenceBytes == 0 && zeros < requested ? reader.read(requested - zeros) : null;
		int samples = source == null ? 0 : source.remaining();
		if (samples % frameSize != 0) throw new IOException("Incomplete PCM frame");
		ByteBuffer result = ByteBuffer.allocateDirect(zeros + samples);
		for (int index = 0; index < zeros; index++) result.put((byte) 0);
		if (source != null) result.put(source);
		return result.flip();
	}
}
