/*
 * Resolves float arrays given either inline as Base64 strings or as references to SHA-256-named
 * gzip entries in per-pool zip bundles. A pool's bundle is read once through the Opener, each
 * entry is decompressed, length- and hash-checked on first use, cached by path, and its compressed
 * bytes are then dropped. colors builds on the same lookup to pack RGBA floats into ints, with its
 * own cache keyed by hash.
 */
package dev.carmen.core.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SharedMeshData {
	/**
	 * 128,000,000 bytes caps both the total stored size of a bundle and any decoded byte array.
	 */
	private static final int MAX_BYTES = 128 * 1_000_000;
	@FunctionalInterface
	public interface Opener { InputStream open(String path) throws java.io.IOException; }
	private final Opener opener;
	/**
	 * Keyed by pool path such as "mesh_data/<hash>.f32.gz"; the count is not part of the key.
	 */
	private final Map<String, float[]> arrays = new HashMap<>();
	private final Map<String, int[]> colors = new HashMap<>();
	/**
	 * Per pool, the compressed entries not yet decoded; entries are removed once their floats are
	 * cached in arrays.
	 */
	private final Map<String, Map<String, byte[]>> bundles = new HashMap<>();

	public SharedMeshData(Opener opener) { this.opener = opener; }
	/**
	 * The opener always throws, so only inline Base64 values work; any reference ends in an
	 * IllegalArgumentException from readBundle.
	 */
	public static SharedMeshData inline() {
		return new SharedMeshData(path -> { throw new IOException("Shared mesh resolver required: " + path); });
	}

	public float[] floats(JsonElement value, int expected) {
		return floats(value, expected, "mesh_data");
	}

	public float[] animationFloats(JsonElement value, int expected) {
		return floats(value, expected, "animation_data");
	}

	private float[] floats(JsonElement value, int expected, String pool) {
		// An inline string is decoded directly, and an expected value below zero accepts any whole
		// number of floats.
		if (value.isJsonPrimitive()) return decode(Base64.getDecoder().decode(value.getAsString()), expected);
		JsonObject reference = value.getAsJsonObject();
		check(reference.size() == 2 && reference.has("sha256") && reference.has("count"),
			"Malformed shared mesh reference");
		String hash = reference.get("sha256").getAsString();
		check(hash.matches("[a-f0-9]{64}"), "Invalid shared mesh hash");
		// intValueExact rejects a fractional count or one too large for an int.
		int count = reference.get("count").getAsBigDecimal().intValueExact();
		check(count > 0 && count <= 32_000_000 && (expected < 0 || count == expected),
			"Shared mesh length mismatch");
		String path = pool + "/" + hash + ".f32.gz";
		float[] result = arrays.get(path);
		if (result == null) {
			Map<String, byte[]> remaining = bundles.computeIfAbsent(pool, this::readBundle);
			byte[] compressed = remaining.get(hash + ".f32.gz");
			check(compressed != null, "Missing shared array: " + path);
			try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
				// Asking for one byte more than needed exposes oversized data: a larger stream
				// yields count*4+1 bytes and fails the next check.
				byte[] bytes = input.readNBytes(count * Float.BYTES + 1);
				check(bytes.length == count * Float.BYTES, "Truncated or oversized shared mesh");
				check(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
					.digest(bytes)).equals(hash), "Shared mesh checksum mismatch");
				result = decode(bytes, count);
				arrays.put(path, result);
				remaining.remove(hash + ".f32.gz");
			} catch (IOException error) {
				throw new IllegalArgumentException("Cannot load shared mesh " + path, error);
			} catch (NoSuchAlgorithmException error) {
				throw new IllegalStateException(error);
			}
		}
		// A second reference with the same hash but a different count reaches the cached array and
		// fails here.
		check(result.length == count, "Conflicting shared mesh length");
		return result;
	}

	private Map<String, byte[]> readBundle(String pool) {
		HashMap<String, byte[]> result = new HashMap<>();
		try (InputStream raw = opener.open(pool + ".zip")) {
			// A null from the opener counts as a missing bundle.
			if (raw == null) throw new IOException("Missing shared bundle: " + pool);
			try (ZipInputStream archive = new ZipInputStream(raw)) {
				ZipEntry entry;
				long total = 0;
				while ((entry = archive.getNextEntry()) != null) {
					String name = entry.getName();
					check(name.matches("[a-f0-9]{64}\\.f32\\.gz") && !result.containsKey(name),
						"Invalid or duplicate shared entry");
					long size = entry.getSize();
					// Only STORED entries are accepted, with a positive size, a running total
					// within MAX_BYTES and at most 25,000 entries.
					check(entry.getMethod() == ZipEntry.STORED && size > 0 && size <= MAX_BYTES &&
						(total += size) <= MAX_BYTES && result.size() < 25_000,
						"Invalid shared bundle size");
					// Any entry that yields fewer bytes than its declared size is rejected below.
					byte[] bytes = archive.readNBytes((int) size + 1);
					check(bytes.length == size, "Truncated shared bundle entry");
					result.put(name, bytes);
				}
			}
			return result;
		} catch (IOException error) {
			throw new IllegalArgumentException("Cannot load shared bundle " + pool, error);
		}
	}

	/**
	 * Needs vertices*4 floats in [0, 1]; multiplyExact throws if that count overflows.
	 */
	public int[] colors(JsonElement value, int vertices) {
		float[] source = floats(value, Math.multiplyExact(vertices, 4));
		String hash = value.isJsonObject() ? value.getAsJsonObject().get("sha256").getAsString() : null;
		// Only referenced values are cached; inline strings are converted again on every call.
		if (hash != null && colors.containsKey(hash)) return colors.get(hash);
		int[] result = new int[vertices];
		int[] shifts = {16, 8, 0, 24};
		for (int i = 0; i < vertices; i++) for (int k = 0; k < 4; k++) {
			float f = source[i * 4 + k];
			check(f >= 0F && f <= 1F, "Invalid vertex color");
			// Channels are rounded to 0..255 and packed as ARGB, so (1, 0, 0, 1) gives 0xFFFF0000.
			result[i] |= Math.round(f * 255F) << shifts[k];
		}
		if (hash != null) colors.put(hash, result);
		return result;
	}

	private static float[] decode(byte[] bytes, int expected) {
		check(bytes.length % Float.BYTES == 0 && bytes.length <= MAX_BYTES &&
			(expected < 0 || bytes.length == expected * (long) Float.BYTES),
			"Truncated mesh array");
		float[] result = new float[bytes.length / Float.BYTES];
		// Floats are stored little-endian, four bytes each.
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(result);
		for (float f : result) check(Float.isFinite(f), "Nonfinite mesh array");
		return result;
	}

	private static void check(boolean ok, String message) {
		if (!ok) throw new IllegalArgumentException(message);
	}
}
