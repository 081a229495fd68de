package dev.carmen.combat;

import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.RangaAttackDefinition;
import dev.carmen.debug.FilmAudit;
import dev.carmen.network.ActionNetwork;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Ranga's Backstab: moves the player behind the chosen target and cuts once. */
public final class RangaBackstab implements ActionBehavior {
	/**
	 * D is read once here, so BINDING's cooldown and every range, FOV and damage value below come
	 * from the same definition instance.
	 */
	private static final RangaAttackDefinition D = RangaAttackDefinition.INSTANCE;
	private static final double EPSILON = 1.0e-6;
	/**
	 * Extra spacing past the point where the two boxes would just touch.
	 */
	private static final double REAR_GAP = 0.25;

	public static final WeaponActionSet.Binding BINDING =
			new WeaponActionSet.Binding(RangaAttackDefinition.BACKSTAB,
					player -> !player.isPassenger() && !player.isFallFlying()
							&& !player.isSwimming() && !player.isUsingItem() && !player.isSleeping(),
					new RangaBackstab(), true, D.backstabCooldownSeconds());

	/**
	 * Per-execution state, filled in onStart and read in onMarker; newExecution returns a fresh
	 * instance so executions never share it.
	 */
	private UUID targetId;
	private float strength;

	@Override
	public ActionBehavior newExecution() {
		return new RangaBackstab();
	}

	@Override
	public boolean onStart(ServerPlayer player) {
		LivingEntity target = selectTarget(player);
		if (target == null) {
			FilmAudit.backstabStart(player, "no_target");
			return false;
		}
		Vec3 destination = destination(player, target);
		if (destination == null) {
			FilmAudit.backstabStart(player, "no_destination");
			return false;
		}
		// Line of sight is tested from the eye height at the destination, not from where the
		// player stands now.
		Vec3 eye = destination.add(0.0, player.getEyeHeight(), 0.0);
		Vec3 aim = target.getBoundingBox().getCenter().subtract(eye);
		if (!GunResolver.visible(GunResolver.loadedBlocks(player.level()), player, eye,
				target.getBoundingBox().getCenter())) {
			FilmAudit.backstabStart(player, "occluded_destination");
			return false;
		}
		FilmAudit.backstabStart(player, "accepted");
		// Yaw follows atan2(-x, z): aim (0,0,1) gives 0 degrees and aim (-1,0,0) gives 90 degrees.
		float yaw = (float) Math.toDegrees(Math.atan2(-aim.x, aim.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance()));

		targetId = target.getUUID();
		// Attack strength is sampled at start, so the cut uses the charge the player had when the
		// backstab began.
		strength = player.getAttackStrengthScale(0.5F);
		// The rear placement is a teleport with no velocity, facing the target.
		player.connection.teleport(new PositionMoveRotation(destination, Vec3.ZERO, yaw, pitch),
				Set.of());
		player.connection.resetPosition();
		player.setYHeadRot(yaw);
		player.setYBodyRot(yaw);
		// Ground state follows whether a block collision lies just beneath the destination.
		player.setOnGround(player.level()
				.getBlockCollisions(player, player.getBoundingBox().move(0.0, -0.05, 0.0))
				.iterator().hasNext());
		player.fallDistance = 0.0;
		if (!target.onGround()) {
			if (!EnemyAirSuspension.controlImmune(target)) {
				Vec3 motion = target.getDeltaMovement();
				target.setDeltaMovement(0.0, motion.y, 0.0);
				target.needsSync = true;
				target.hurtMarked = true;
			}
			// Hold an airborne target until the cut lands; both durations are scaled
			// by the binding's playback speed.
			ActionDefinition.Stage stage = RangaAttackDefinition.BACKSTAB.stages().getFirst();
			double speed = BINDING.playbackSpeed(player);
			double contact = stage.markers().stream().filter(m -> m.id().equals("cut")).findFirst()
					.orElseThrow().seconds();
			// The hold lasts until the cut plus 2 ticks; a cut at 0.4 s at speed 1.0 gives ceil(8
			// + 2) = 10 ticks.
			EnemyAirSuspension.apply(target, supportTicks(contact * 20.0 / speed + 2.0));
			if (!player.onGround()) {
				// Keep an airborne player up for the whole stage.
				PlayerAirSupport.start(player, supportTicks(stage.duration() * 20.0 / speed));
			}
		}
		return true;
	}

	@Override
	public void onMarker(ServerPlayer player, ActionTimeline.Event event, BooleanSupplier stillValid) {
		// "cut" is the only marker this action handles; any other marker throws.
		if (!event.marker().equals("cut")) {
			throw new IllegalArgumentException("Unknown Ranga backstab marker");
		}
		// A null targetId means onStart never accepted, so there is nothing to strike.
		if (targetId == null || !stillValid.getAsBoolean()) {
			return;
		}

		// The slash sound plays whether or not the cut connects.
		WeaponSounds.slash(player);
		Entity entity = player.level().getEntity(targetId);
		// The cut lands only if the target is still inside the thrust reach when the marker fires;
		// a target that moved away is skipped.
		if (entity instanceof LivingEntity target
				&& MeleeResolver.thrustTargets(player, RangaWeaponActions.THRUST).contains(target)) {
			MeleeResolver.resolveTargets(player, List.of(target), stillValid, strength, null,
					hit -> {
						if (!hit.isAlive() || hit.onGround()) {
							return;
						}
						EnemyAirSuspension.apply(hit, EnemyAirSuspension.BACKSTAB_TICKS);
						// Keep the player airborne through the recovery after the cut.
						ActionNetwork.State state = ActionController.snapshot(player);
						double speed = state == null
								? BINDING.playbackSpeed(player)
								: state.speed();
						ActionDefinition.Stage stage =
								RangaAttackDefinition.BACKSTAB.stages().getFirst();
						// Recovery runs from the stage's first marker to the end of the stage.
						double recovery = stage.duration()
								- stage.markers().getFirst().seconds();
						PlayerAirSupport.startTransition(player,
								supportTicks(recovery * 20.0 / speed + 12.0));
					}, D.backstabDamage());
		}
		// The forward step follows the cut whether or not it hit.
		if (stillValid.getAsBoolean()) {
			LightAirStep.forward(player);
		}
	}

	// Round up and clamp to 1..200 ticks.
	private static int supportTicks(double ticks) {
		// For example, 10.2 becomes 11; 0 or a negative value becomes 1; 500 becomes 200.
		return (int) Math.clamp(Math.ceil(ticks), 1.0, PlayerAirSupport.MAX_DURATION_TICKS);
	}

	private static LivingEntity selectTarget(ServerPlayer player) {
		return AssistedTargeting.select(player, D.backstabRange(), D.backstabFovDegrees(),
				target -> true);
	}

	/** Return a free standing position behind the target, or null when none fits. */
	private static Vec3 destination(ServerPlayer player, LivingEntity target) {
		ServerLevel level = player.level();
		Vec3 forward = MeleeRange.forward(target.yBodyRot);
		AABB targetBox = target.getBoundingBox();
		AABB body = player.getBoundingBox();
		// The separation is the half-widths summed along the target's facing, plus REAR_GAP;
		// facing +Z with two 0.6-wide boxes gives 0.6 + 0.25 = 0.85.
		double separation = Math.abs(forward.x) * (targetBox.getXsize() + body.getXsize()) / 2.0
				+ Math.abs(forward.z) * (targetBox.getZsize() + body.getZsize()) / 2.0
				+ REAR_GAP;
		// The rear point sits at the target's feet height, behind the horizontal centre of its
		// box.
		Vec3 rear = new Vec3(targetBox.getCenter().x, target.getY(), targetBox.getCenter().z)
				.subtract(forward.scale(separation));
		AABB atRear = body.move(rear.subtract(player.position()));
		// Floors are searched from two blocks below to one block above the rear point.
		double floorMin = Math.max(level.getMinY(), rear.y - 2.0 - EPSILON);
		double floorMax = Math.min(level.getMaxY() + 1.0, rear.y + 1.0 + EPSILON);
		// This happens when the rear point lies outside the world's vertical range.
		if (floorMin >= floorMax) {
			return null;
		}
		AABB floorSearch = new AABB(
				atRear.minX, floorMin, atRear.minZ,
				atRear.maxX, floorMax, atRear.maxZ);
		// Raising the search by the player's height also covers the body that stands on the
		// highest floor.
		AABB search = floorSearch.expandTowards(0.0, body.getYsize(), 0.0).inflate(EPSILON);
		// Unloaded chunks give null instead of placing the player into terrain that was never
		// checked.
		if (!level.hasChunksAt(BlockPos.containing(search.minX, search.minY, search.minZ),
				BlockPos.containing(search.maxX, search.maxY, search.maxZ))) {
			return null;
		}
		// Candidate heights: the rear point itself plus every collision top inside the
		// footprint, ordered by distance from the rear height, lower first on ties.
		TreeSet<Double> heights = new TreeSet<>(Comparator
				.comparingDouble((Double height) -> Math.abs(height - rear.y))
				.thenComparingDouble(Double::doubleValue));
		heights.add(rear.y);
		// A collision shape can stick out past the footprint or the height band, so each box is
		// filtered on its own.
		for (VoxelShape shape : level.getBlockCollisions(player, floorSearch)) {
			for (AABB floor : shape.toAabbs()) {
				if (floor.maxY >= rear.y - 2.0 - EPSILON
						&& floor.maxY <= rear.y + 1.0 + EPSILON
						&& floor.maxX > atRear.minX && floor.minX < atRear.maxX
						&& floor.maxZ > atRear.minZ && floor.minZ < atRear.maxZ) {
					heights.add(floor.maxY);
				}
			}
		}
		// The first candidate that fits is used.
		for (double height : heights) {
			Vec3 position = new Vec3(rear.x, height, rear.z);
			AABB moved = body.move(position.subtract(player.position()));
			// The body must fit inside the world height, inside the border, and clear of blocks
			// and liquid.
			if (moved.minY < level.getMinY() || moved.maxY > level.getMaxY() + 1.0
					|| !level.getWorldBorder().isWithinBounds(moved)
					|| !level.noCollision(player, moved) || level.containsAnyLiquid(moved)) {
				continue;
			}
			// Reject positions overlapping another living entity.
			if (!level.getEntities(player, moved,
					entity -> entity instanceof LivingEntity && entity.isAlive()
							&& !entity.isSpectator() && entity.getBoundingBox().intersects(moved))
					.isEmpty()) {
				continue;
			}
			return position;
		}
		return null;
	}

}
