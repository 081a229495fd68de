/*
 * Loads the Nothing There attack timings and a pair of three-value bounds from a bundled JSON
 * resource when the class initializes, alongside fixed spawn, movement, health and jump constants.
 * JUMP_HEIGHT and JUMP_DISTANCE are the limits NothingThereJump.plan accepts.
 */
package dev.carmen.core.abnormality;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

public final class NothingThereRules {
	public static final double SPAWN_CHANCE = 0.007, REVEAL_DISTANCE = 6, ATTACK_DISTANCE = 5;
	public static final float HEALTH = 800, DIRECT_DAMAGE_FACTOR = 0.4f;
	public static final double MOVEMENT_SPEED = 0.195, JUMP_HEIGHT = 3, JUMP_DISTANCE = 5;
	public static final List<Attack> ATTACKS;
	public record Attack(String id, double duration, double strike) {}
	/**
	 * Filled index by index from bounds.min and bounds.max in the static block; the arrays
	 * themselves stay writable.
	 */
	public static final double[] MIN = new double[3], MAX = new double[3];

	static {
		try (InputStream stream = NothingThereRules.class.getResourceAsStream("/assets/carmen/abnormalities/nothing_there/combat.json")) {
			// A missing resource fails here with a NullPointerException, and a missing key, short
			// array or wrong value type throws at runtime, so class initialization fails. Only
			// IOException is wrapped.
			JsonObject data = JsonParser.parseReader(new InputStreamReader(Objects.requireNonNull(stream), StandardCharsets.UTF_8)).getAsJsonObject();
			for (int index = 0; index < 3; index++) {
				MIN[index] = data.getAsJsonObject("bounds").getAsJsonArray("min").get(index).getAsDouble();
				MAX[index] = data.getAsJsonObject("bounds").getAsJsonArray("max").get(index).getAsDouble();
			}
			// Attacks keep the order of the JSON array, in the unmodifiable list that toList
			// returns.
			ATTACKS = StreamSupport.stream(data.getAsJsonArray("attacks").spliterator(), false).map(value -> {
				JsonObject attack = value.getAsJsonObject();
				return new Attack(attack.get("id").getAsString(), attack.get("duration").getAsDouble(), attack.get("strike").getAsDouble());
			}).toList();
		} catch (IOException error) { throw new IllegalStateException("Cannot load Nothing There clocks", error); }
	}

	private NothingThereRules() {}
}
