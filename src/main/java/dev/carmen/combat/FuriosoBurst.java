/*
 * Emits a spherical damage burst around a server player and supplies the math for an expanding
 * front that grows to the same radius. The three public emitters differ only in damage type and
 * the flag carried in the packet. The private emit pins a damage source to a point just above the
 * player's feet, then gathers targets in a box and keeps those inside the sphere and in line of
 * sight. It next broadcasts a Burst packet to players within 96 blocks, and only then hurts each
 * eligible target by a fixed amount. radiusAt and contactsFront model an ease-out growth over
 * EXPAND_TICKS up to RADIUS.
 */
package dev.carmen.combat;

import dev.carmen.network.FuriosoBuffNetwork;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class FuriosoBurst {
	public static final int EXPAND_TICKS = 16;
	public static final double RADIUS = 20d;
	public static final float DAMAGE_AMOUNT = 40f;
	public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
			Registries.DAMAGE_TYPE,
			Identifier.parse("carmen:furioso_burst"));
	public static final ResourceKey<DamageType> RED_MIST_DAMAGE = ResourceKey.create(
			Registries.DAMAGE_TYPE,
			Identifier.parse("carmen:red_mist_burst"));
	public static final ResourceKey<DamageType> YANG_DAMAGE = ResourceKey.create(
			Registries.DAMAGE_TYPE,
			Identifier.parse("carmen:yang_hands_burst"));

	public static void emit(ServerPlayer player) {
		emit(player, DAMAGE, false);
	}

	public static void emitRedMist(ServerPlayer player) {
		emit(player, RED_MIST_DAMAGE, true);
	}

	public static void emitYang(ServerPlayer player) {
		emit(player, YANG_DAMAGE, false);
	}

	private static void emit(ServerPlayer player, ResourceKey<DamageType> damage, boolean redMist) {
		var level = player.level();
		var origin = player.position().add(0d, 0.1d, 0d);
		// The anonymous subclass overrides both source-position methods to return the captured
		// origin, so anything reading the source position sees the burst centre rather than where
		// the player stands later.
		var source = new DamageSource(level.registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE)
				.getOrThrow(damage), null, player) {
			@Override
			public Vec3 getSourcePosition() {
				return origin;
			}

			@Override
			public Vec3 sourcePositionRaw() {
				return origin;
			}
		};
		// The cube is the sphere's bounding box plus a tiny margin, so boxes that exactly touch
		// the radius survive this coarse pass and reach the exact sphere test in contains.
		var region = new AABB(origin, origin).inflate(RADIUS + 1.0E-6d);
		var targets = MeleeResolver.targets(player, region, entity ->
				contains(origin, entity.getBoundingBox()) && player.hasLineOfSight(entity));
		// The packet goes out before any damage is applied and carries a fresh random id, the
		// current game time and the red-mist flag.
		PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z, 96d,
				new FuriosoBuffNetwork.Burst(level.dimension().identifier(), UUID.randomUUID(), origin,
						level.getGameTime(), redMist));
		for (var target : targets)
			if (MeleeResolver.eligible(player, target))
				target.hurtServer(level, source, DAMAGE_AMOUNT);
	}

	public static boolean contains(Vec3 origin, AABB box) {
		return contains(origin, box, RADIUS);
	}

	/**
	 * Progress is age / 16, clamped to [0, 1], and the radius is 20 * (1 - (1 - p)^2). For
	 * example, age 8 gives p 0.5 and radius 15; any age of 16 or more gives 20, and a negative age
	 * gives 0.
	 */
	public static double radiusAt(double age) {
		var progress = Math.clamp(age / EXPAND_TICKS, 0d, 1d);
		return RADIUS * (1d - Math.pow(1d - progress, 2d));
	}

	/**
	 * True when the box's nearest point is within the current radius and its farthest corner
	 * reaches at least the previous radius, so a box lying wholly inside the earlier sphere is not
	 * reported again.
	 */
	public static boolean contactsFront(Vec3 origin, AABB box, double previousRadius, double radius) {
		var dx = Math.max(Math.abs(box.minX - origin.x), Math.abs(box.maxX - origin.x));
		var dy = Math.max(Math.abs(box.minY - origin.y), Math.abs(box.maxY - origin.y));
		var dz = Math.max(Math.abs(box.minZ - origin.z), Math.abs(box.maxZ - origin.z));
		return contains(origin, box, radius)
				&& dx * dx + dy * dy + dz * dz >= previousRadius * previousRadius;
	}

	/**
	 * Clamping the origin into the box yields the box's nearest point, and its squared distance is
	 * compared with the squared radius. An origin inside the box gives distance 0 and always
	 * passes.
	 */
	private static boolean contains(Vec3 origin, AABB box, double radius) {
		var dx = Math.clamp(origin.x, box.minX, box.maxX) - origin.x;
		var dy = Math.clamp(origin.y, box.minY, box.maxY) - origin.y;
		var dz = Math.clamp(origin.z, box.minZ, box.maxZ) - origin.z;
		return dx * dx + dy * dy + dz * dz <= radius * radius;
	}

	private FuriosoBurst() {
	}
}
