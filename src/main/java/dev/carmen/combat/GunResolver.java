/*
 * Resolves one logic_atelier shot from the player's eyes, either as a cone that may hit many
 * targets or as a single ray that hits the nearest entity along the look direction. Block
 * visibility is tested through loadedBlocks, a view that treats positions in unloaded chunks as
 * barriers. stillValid is polled before each cone target and once before the single hit, so a shot
 * cancelled partway stops dealing further damage. Each hit that really lowers health plus
 * absorption applies a short air suspension.
 */
package dev.carmen.combat;

import com.google.common.collect.Iterables;

import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;

import java.util.Optional;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class GunResolver {
	public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
			Identifier.parse("carmen:logic_shot"));

	public static void resolve(ServerPlayer player, boolean shotgun, BooleanSupplier stillValid) {
		var level = player.level();
		var eye = player.getEyePosition();
		var look = player.getLookAngle().normalize();
		var blocks = loadedBlocks(level);
		var source = new DamageSource(level.registryAccess()
				.lookupOrThrow(Registries.DAMAGE_TYPE)
				.getOrThrow(DAMAGE), player);
		var definition = LogicAttackDefinition.INSTANCE;
		// Mode index 1 selects the shotgun base damage and 0 the single shot.
		float damage = RolandWeaponDamage.base("logic_atelier", shotgun ? 1 : 0);
		if (shotgun) {
			double range = definition.shotgunRange();
			double angle = definition.shotgunArcDegrees();
			// A cube of half-width range around the eye is the coarse filter; coneIntersection
			// then applies the real range and arc.
			var region = new AABB(eye, eye).inflate(range);
			for (var target : MeleeResolver.targets(player, region, entity -> eligible(player, entity))) {
				// Returning here keeps damage already dealt to earlier targets in this loop.
				if (!stillValid.getAsBoolean()) return;
				Optional<Vec3> hit = ShotGeometry.coneIntersection(target.getBoundingBox(), eye, look, range, angle);
				// A target counts if the cone intersection point is unobstructed or, failing that,
				// if any in-cone sample point of its box is, so a partly covered target can still
				// be hit.
				if (hit.isPresent()
						&& (visible(blocks, player, eye, hit.get())
								|| visibleConePoint(blocks, player, target.getBoundingBox(), eye, look, range, angle))) {
					damage(level, target, source, damage);
				}
			}
			return;
		}
		Entity selected = null;
		double selectedDistance = Double.POSITIVE_INFINITY;
		// Dragon parts are scanned alongside all entities, so their separate hitboxes can be
		// picked. The filter drops the shooter, dead, spectating, non-pickable and invisible
		// entities, and anything sharing the shooter's root vehicle.
		for (var target : Iterables.concat(level.getAllEntities(), level.dragonParts())) {
			if (target == player
					|| !target.isAlive()
					|| target.isSpectator()
					|| !target.isPickable()
					|| target.isInvisibleTo(player)
					|| target.getRootVehicle() == player.getRootVehicle())
				continue;
			double distance = ShotGeometry.rayDistance(target.getBoundingBox(), eye, look);
			// Only a strictly smaller distance replaces the best, so on a tie the entity seen
			// first wins.
			if (distance < selectedDistance) {
				selectedDistance = distance;
				selected = target;
			}
		}
		// The nearest entity is chosen before eligibility, so an ineligible one in front, such as
		// an ally, blocks the shot and nothing behind it is hit. Line of sight is checked to the
		// ray's entry point at selectedDistance.
		if (selected == null
				|| !eligible(player, selected)
				|| !visible(blocks, player, eye, eye.add(look.scale(selectedDistance)))
				|| !stillValid.getAsBoolean()) return;
		damage(level, selected, source, damage);
	}

	private static void damage(ServerLevel level, Entity target, DamageSource source, float amount) {
		// Non-living targets start at 0 and never get suspension. For example, 10 health plus 4
		// absorption gives 14; if that falls to 12, suspension applies, but an accepted hit that
		// leaves 14 does not.
		var before = target instanceof LivingEntity living
				? living.getHealth() + living.getAbsorptionAmount()
				: 0d;
		if (target.hurtServer(level, source, amount)
				&& target instanceof LivingEntity living
				&& living.getHealth() + living.getAbsorptionAmount() < before) {
			EnemyAirSuspension.apply(living, EnemyAirSuspension.GUN_TICKS);
		}
	}

	private static boolean eligible(ServerPlayer player, Entity target) {
		return target != player
				&& target.isAlive()
				&& target.isAttackable()
				&& !target.isSpectator()
				&& !target.isInvisibleTo(player)
				&& !player.isAlliedTo(target)
				&& (!(target instanceof ArmorStand stand) || !stand.isMarker())
				&& (!(target instanceof Player other) || player.canHarmPlayer(other));
	}

	private static boolean visibleConePoint(BlockGetter blocks, ServerPlayer player, AABB box,
			Vec3 eye, Vec3 look, double range, double angle) {
		// Min, middle and max on each axis give 27 sample points, and the first that is both in
		// the cone and unobstructed ends the search.
		double[] xs = {box.minX, (box.minX + box.maxX) / 2d, box.maxX};
		double[] ys = {box.minY, (box.minY + box.maxY) / 2d, box.maxY};
		double[] zs = {box.minZ, (box.minZ + box.maxZ) / 2d, box.maxZ};
		for (double x : xs)
			for (double y : ys)
				for (double z : zs) {
					var point = new Vec3(x, y, z);
					if (ShotGeometry.inCone(point, eye, look, range, angle)
							&& visible(blocks, player, eye, point))
						return true;
				}
		return false;
	}

	public static boolean visible(BlockGetter blocks, Entity player, Vec3 eye, Vec3 target) {
		// Uses collision shapes and ignores fluids; the point counts as visible only when the clip
		// hits no block.
		return blocks.clip(new ClipContext(eye, target, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
	}

	public static BlockGetter loadedBlocks(Level level) {
		return new BlockGetter() {
			@Override
			public BlockEntity getBlockEntity(BlockPos pos) {
				// Block entities are never exposed, because the clip reads only states.
				return null;
			}

			@Override
			public BlockState getBlockState(BlockPos pos) {
				// A barrier is a full collider, so any ray reaching an unloaded chunk stops there
				// instead of reading past it.
				return level.hasChunkAt(pos) ? level.getBlockState(pos) : Blocks.BARRIER.defaultBlockState();
			}

			@Override
			public FluidState getFluidState(BlockPos pos) {
				return getBlockState(pos).getFluidState();
			}

			@Override
			public int getHeight() {
				return level.getHeight();
			}

			@Override
			public int getMinY() {
				return level.getMinY();
			}
		};
	}

	private GunResolver() {
	}
}
