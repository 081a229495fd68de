/*
 * Parses a gzip-compressed binary effect file into an immutable record of a shared frame clock and
 * mesh sections, and rejects any bad count, non-finite float, interval or trailing byte. read
 * checks a magic number and version 2, then reads the strictly increasing frame times, then for
 * each section a texture name, an emission interval, an impact origin, triangle data and 22 floats
 * per frame. Section.transform turns one frame's floats into a matrix during playback.
 */
package dev.carmen.core.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.joml.Matrix4f;

public record RicardoVfxData(float duration, float[] times, List<Section> sections) {
	public record Section(String texture, float start, float end, float[] impactOrigin,
			float[] vertices, float[] uv, float[] delta, boolean[] front, float[] frames) {
		/**
		 * Matrix4f.set(float[]) takes the frame's first 16 floats in column-major order. Only when
		 * the section has no emission span (end not above start) and impactScale is not 1 is the
		 * matrix premultiplied by a scale about impactOrigin: with s = 0.5 and origin x = 2, the
		 * origin maps to 0.5*2 + (1-0.5)*2 = 2 and stays fixed.
		 */
		public Matrix4f transform(float[] frame, float impactScale) {
			Matrix4f transform = new Matrix4f().set(frame);
			if (!(end > start) && impactScale != 1F) transform = new Matrix4f()
					.translation((1F - impactScale) * impactOrigin[0],
							(1F - impactScale) * impactOrigin[1],
							(1F - impactScale) * impactOrigin[2])
					.scale(impactScale)
					.mul(transform);
			return transform;
		}
	}

	public static RicardoVfxData read(InputStream input) throws IOException {
		// The alias stream closes the caller's input even if GZIPInputStream fails while reading
		// its header.
		try (InputStream stream = input;
				DataInputStream in = new DataInputStream(new GZIPInputStream(input))) {
			if (in.readInt() != 0x52495646 || in.readInt() != 2)
				throw new IllegalArgumentException("Unknown Ricardo VFX format");
			// These bounds cap the allocations below; at least two frames are required.
			int sectionCount = bounded(in.readInt(), 1, 2048);
			int frameCount = bounded(in.readInt(), 2, 4096);
			float duration = in.readFloat();
			if (!Float.isFinite(duration) || duration <= 0F)
				throw new IllegalArgumentException("Invalid Ricardo VFX duration");
			float[] times = floats(in, frameCount);
			// Times must rise strictly within [0, duration]; for example 0, 0.5, 0.5 fails at
			// frame 2 with "0.5 -> 0.5".
			for (int i = 0; i < times.length; i++)
				if (times[i] < 0F || times[i] > duration ||
						i > 0 && times[i] <= times[i - 1])
					throw new IllegalArgumentException("Invalid Ricardo VFX clock at frame " + i
							+ ": " + (i > 0 ? times[i - 1] + " -> " : "") + times[i]);
			ArrayList<Section> sections = new ArrayList<>(sectionCount);
			for (int index = 0; index < sectionCount; index++) {
				byte[] name = new byte[bounded(in.readInt(), 0, 256)];
				in.readFully(name);
				String texture = new String(name, StandardCharsets.UTF_8);
				float start = in.readFloat();
				float end = in.readFloat();
				if (!Float.isFinite(start) || !Float.isFinite(end) ||
						start < 0F || end < start || end > duration)
					throw new IllegalArgumentException("Invalid Ricardo VFX emission interval");
				float[] impactOrigin = floats(in, 3);
				// Each vertex has 3 position floats, 2 UV floats, 3 delta floats and one flag; the
				// count must cover whole triangles, so the largest accepted value is 65535.
				int vertexCount = bounded(in.readInt(), 3, 65536);
				if (vertexCount % 3 != 0) throw new IllegalArgumentException("Incomplete Ricardo VFX triangle");
				float[] vertices = floats(in, vertexCount * 3);
				float[] uv = floats(in, vertexCount * 2);
				float[] delta = floats(in, vertexCount * 3);
				boolean[] front = new boolean[vertexCount];
				for (int v = 0; v < vertexCount; v++) {
					front[v] = in.readBoolean();
				}
				sections.add(new Section(texture, start, end, impactOrigin, vertices, uv, delta, front,
						floats(in, frameCount * 22)));
			}
			// Any byte after the last section rejects the whole file.
			if (in.read() != -1) throw new IllegalArgumentException("Trailing Ricardo VFX data");
			// The list is made unmodifiable, but the float and boolean arrays inside stay shared
			// and writable.
			return new RicardoVfxData(duration, times, List.copyOf(sections));
		}
	}

	private static int bounded(int value, int min, int max) {
		if (value < min || value > max) throw new IllegalArgumentException("Invalid Ricardo VFX count");
		return value;
	}

	private static float[] floats(DataInputStream in, int count) throws IOException {
		float[] result = new float[count];
		for (int i = 0; i < count; i++) {
			result[i] = in.readFloat();
			if (!Float.isFinite(result[i])) throw new IllegalArgumentException("Non-finite Ricardo VFX value");
		}
		return result;
	}
}
