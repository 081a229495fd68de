/*
 * Reads the librarian scene JSON once, during class initialisation, into black and white anchor
 * sets that place each actor's held muzzle, flash geometry and aim pivot. A read failure therefore
 * surfaces when the class is first used. All anchor arrays share the index order black then white
 * fixed by the load loop.
 */
package dev.carmen.core.boss;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.minecraft.world.phys.Vec3;

public final class FieryInvitationActorAssets {
	private record Anchors(double aimY, Vec3[] held, Vec3[] rest, Vec3[] forward, Vec3[] up, Vec3[] side) {}
	private static final Anchors ANCHORS = load();
	public static final double AIM_PIVOT_Y = ANCHORS.aimY();

	/** Index 0 is the black librarian, 1 the white librarian. */
	public static Vec3 muzzle(boolean white) {
		return ANCHORS.held()[white ? 1 : 0];
	}

	/** Offsets the resting muzzle along the actor's forward, up and side axes. */
	public static Vec3 flashVertex(boolean white, double forward, double up, double side) {
		// Adds each scaled axis to the resting muzzle; forward 2 with up and side 0 gives a point
		// two forward-axis lengths ahead of the rest anchor.
		int i = white ? 1 : 0;
		return ANCHORS.rest()[i].add(ANCHORS.forward()[i].scale(forward))
				.add(ANCHORS.up()[i].scale(up)).add(ANCHORS.side()[i].scale(side));
	}

	/** Leg and shin bones are excluded from aim pitch. */
	public static boolean receivesAimPitch(String bone) {
		// Matched by suffix, so bones named left_leg or right_shin stay unpitched while every
		// other name is pitched.
		return !bone.endsWith("_leg") && !bone.endsWith("_shin");
	}

	private static Anchors load() {
		try (InputStream in = FieryInvitationActorAssets.class.getResourceAsStream(
				"/assets/carmen/fiery_invitation/actors/librarian.scene.json")) {
			JsonObject data = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(in),
					StandardCharsets.UTF_8)).getAsJsonObject();
			var result = new Vec3[2]; var rest = new Vec3[2]; var forward = new Vec3[2];
			var up = new Vec3[2]; var sides = new Vec3[2]; int i = 0;
			// Iteration order puts black at index 0 and white at index 1, the order muzzle and
			// flashVertex rely on.
			for (String side : new String[]{"black", "white"}) {
				var b = data.getAsJsonObject("bindings").getAsJsonObject(side);
				result[i] = vector(b.getAsJsonArray("muzzle_hold"));
				rest[i] = vector(b.getAsJsonArray("muzzle_rest"));
				forward[i] = vector(b.getAsJsonArray("forward_rest"));
				up[i] = vector(b.getAsJsonArray("up_rest"));
				sides[i++] = vector(b.getAsJsonArray("side_rest"));
			}
			return new Anchors(data.get("aim_pivot_y").getAsDouble(), result, rest, forward, up, sides);
		}
		catch (IOException e) {
			throw new IllegalStateException("Cannot read Solemn Lament muzzle anchors", e);
		}
	}
	private static Vec3 vector(JsonArray v) {
		// Takes the first three elements as x, y and z; any further elements are ignored.
		return new Vec3(v.get(0).getAsDouble(), v.get(1).getAsDouble(), v.get(2).getAsDouble());
	}
	private FieryInvitationActorAssets() {}
}
