/*
 * A ranged boss that fires a black shot and then, 10 ticks later, a white shot. Each shot is an
 * instant ray from a muzzle point rotated by the actor's yaw and pitch. advanceCombat runs a small
 * state machine: pairStart marks a pair in progress, the pair ends 22 ticks after it starts, and
 * nextAttack schedules the next pair. Each ray's endpoints are written to synced data as a
 * comma-separated string and its tick as a long; shotOrigin, shotTarget and lastShotTick read
 * those values back. Between shots the boss keeps 7.5 to 8.5 blocks from the target, and
 * SpacingMoveControl lets it walk while keeping the facing it aimed with.
 */
package dev.carmen.boss;

import dev.carmen.combat.DurandalParry;
import dev.carmen.core.boss.FieryInvitationActorAssets;
import dev.carmen.registry.ModSounds;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Ranged boss that fires paired black and white shots while keeping its distance. */
public final class AssistantLibrarianBossEntity extends FieryInvitationCombatant {
	/**
	 * Resolved from the damage-type registry each time a shot deals damage.
	 */
	public static final ResourceKey<DamageType> SHOT_DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE,
			Identifier.parse("carmen:solemn_lament_shot"));

	/**
	 * Tick of the last black shot; -1 until one is fired. WHITE holds the same for the white shot.
	 */
	private static final EntityDataAccessor<Long> BLACK =
			SynchedEntityData.defineId(AssistantLibrarianBossEntity.class, EntityDataSerializers.LONG);
	private static final EntityDataAccessor<Long> WHITE =
			SynchedEntityData.defineId(AssistantLibrarianBossEntity.class, EntityDataSerializers.LONG);
	/**
	 * True from the black shot until the pair ends.
	 */
	private static final EntityDataAccessor<Boolean> SHOOTING =
			SynchedEntityData.defineId(AssistantLibrarianBossEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Holds "fromX,fromY,fromZ,toX,toY,toZ" for the last black ray, or empty before the first;
	 * WHITE_RAY holds the same for white.
	 */
	private static final EntityDataAccessor<String> BLACK_RAY =
			SynchedEntityData.defineId(AssistantLibrarianBossEntity.class, EntityDataSerializers.STRING);
	private static final EntityDataAccessor<String> WHITE_RAY =
			SynchedEntityData.defineId(AssistantLibrarianBossEntity.class, EntityDataSerializers.STRING);

	/**
	 * -1 means no pair in progress; otherwise it holds the tick of the pair's black shot.
	 */
	private long pairStart = -1L;
	private long nextAttack;
	private boolean whiteFired;
	/**
	 * The last computed aim angles, reapplied every server tick while shooting.
	 */
	private float aimYaw;
	private float aimPitch;

	public AssistantLibrarianBossEntity(EntityType<? extends AssistantLibrarianBossEntity> type, Level level) {
		super(type, level, "entity.carmen.assistant_librarian_boss");
		this.moveControl = new SpacingMoveControl();
		this.setHealth(400.0F);
	}

	public static AttributeSupplier.Builder createAttributes() {
		return attributes(400.0);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder b) {
		super.defineSynchedData(b);
		b.define(BLACK, -1L);
		b.define(WHITE, -1L);
		b.define(SHOOTING, false);
		b.define(BLACK_RAY, "");
		b.define(WHITE_RAY, "");
	}

	public boolean shooting() {
		// A story pause hides the shooting state even while the flag is set.
		return entityData.get(SHOOTING) && !storyPaused();
	}

	public long lastShotTick(boolean white) {
		return entityData.get(white ? WHITE : BLACK);
	}

	public Vec3 shotOrigin(boolean white) {
		return ray(white, 0);
	}

	public Vec3 shotTarget(boolean white) {
		return ray(white, 3);
	}

	/**
	 * Index 0 reads the start and 3 the end: "1,2,3,4,5,6" with i = 3 gives (4, 5, 6). An empty
	 * value falls back to the entity's position.
	 */
	private Vec3 ray(boolean white, int i) {
		String value = entityData.get(white ? WHITE_RAY : BLACK_RAY);
		if (value.isEmpty()) {
			return position();
		}
		String[] a = value.split(",");
		return new Vec3(Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]));
	}

	@Override
	protected void advanceCombat(ServerPlayer target, long tick) {
		// With pairStart 100, white fires at 110 (once, guarded by whiteFired) and SHOOTING clears
		// at 122.
		if (pairStart >= 0L) {
			if (!whiteFired && tick >= pairStart + 10L) {
				whiteFired = true;
				fireAt(target, true, tick);
			}
			if (tick >= pairStart + 22L) {
				pairStart = -1L;
				entityData.set(SHOOTING, false);
			}
			adjustDistance(target);
			return;
		}

		// Faces the target only between pairs; during a pair the facing comes from aimAt.
		face(target);
		// 2304 is 48 squared, which matches the 48-block ray length.
		if (tick < nextAttack || distanceToSqr(target) > 2304.0 || !hasLineOfSight(target)) {
			adjustDistance(target);
			return;
		}
		pairStart = tick;
		whiteFired = false;
		entityData.set(SHOOTING, true);
		// nextInt(21) gives 0 to 20, so the next pair starts 60 to 80 ticks after this one.
		nextAttack = tick + 60L + random.nextInt(21);
		fireAt(target, false, tick);
		adjustDistance(target);
	}

	private void adjustDistance(ServerPlayer target) {
		double distance = distanceTo(target);
		// If farther than 8.5, it walks toward the target. If nearer than 7.5, it heads for the
		// point 8 blocks out from the target along the horizontal line through itself.
		if (distance > 8.5) {
			navigateTo(target.position(), 1.0);
		} else if (distance < 7.5) {
			Vec3 outward = position().subtract(target.position()).multiply(1.0, 0.0, 1.0).normalize();
			Vec3 spot = target.position().add(outward.scale(8.0));
			navigateTo(spot, 1.0);
		} else {
			stopMoving();
		}
	}

	/**
	 * The model-space muzzle offset is rotated by pitch around the aim pivot height, then by yaw,
	 * and added to the entity position.
	 */
	public Vec3 muzzlePosition(boolean white) {
		Vec3 p = FieryInvitationActorAssets.muzzle(white);
		double yaw = Math.toRadians(getYRot());
		double pitch = Math.toRadians(getXRot());
		double y = p.y - FieryInvitationActorAssets.AIM_PIVOT_Y;
		double py = y * Math.cos(pitch) - p.z * Math.sin(pitch);
		double pz = y * Math.sin(pitch) + p.z * Math.cos(pitch);
		return position().add(p.x * Math.cos(yaw) - pz * Math.sin(yaw),
				py + FieryInvitationActorAssets.AIM_PIVOT_Y,
				p.x * Math.sin(yaw) + pz * Math.cos(yaw));
	}

	public void fireAt(ServerPlayer target, boolean white, long tick) {
		// Skips the shot when paused, when the target is not the owner, or when the target is
		// beyond 48 blocks.
		if (storyPaused() || target != ownerPlayer() || distanceToSqr(target) > 2304.0) {
			return;
		}
		// Aims before computing the muzzle, so the muzzle reflects the new rotation.
		aimAt(target, white);
		ServerLevel server = (ServerLevel) level();
		Vec3 from = muzzlePosition(white);
		// If a block lies between the eyes and the muzzle, the shot is cancelled entirely.
		if (server.clipIncludingBorder(new ClipContext(getEyePosition(), from,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() != HitResult.Type.MISS) {
			return;
		}
		Vec3 direction = target.getBoundingBox().getCenter().subtract(from).normalize();
		Vec3 end = from.add(direction.scale(48.0));
		BlockHitResult wall = server.clipIncludingBorder(new ClipContext(from, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
		if (wall.getType() != HitResult.Type.MISS) {
			end = wall.getLocation();
		}
		// The target is hit only if its box crosses the ray after walls shortened it, and the ray
		// then ends at the entry point.
		Optional<Vec3> contact = target.getBoundingBox().clip(from, end);
		if (contact.isPresent()) {
			end = contact.get();
		}
		boolean hit = contact.isPresent();
		// Any other live, pickable, non-spectator entity that contains the muzzle, or is crossed
		// nearer than the current end, cuts the ray there and cancels the hit, shielding the
		// target.
		for (Entity entity : server.getEntities(this, new AABB(from, end).inflate(0.1),
				e -> e != target && e.isAlive() && e.isPickable() && !e.isSpectator())) {
			Optional<Vec3> obstruction = entity.getBoundingBox().contains(from) ? Optional.of(from)
					: entity.getBoundingBox().clip(from, end);
			if (obstruction.isPresent() && obstruction.get().distanceToSqr(from) < end.distanceToSqr(from)) {
				end = obstruction.get();
				hit = false;
			}
		}
		// The ray and tick are written even on a miss, so the miss can still be drawn.
		entityData.set(white ? WHITE_RAY : BLACK_RAY,
				from.x + "," + from.y + "," + from.z + "," + end.x + "," + end.y + "," + end.z);
		entityData.set(white ? WHITE : BLACK, tick);
		server.playSound(null, from.x, from.y, from.z, ModSounds.RABBIT_SHOOT.get(), SoundSource.HOSTILE, 1.0F, 1.0F);
		// The sound always plays; damage needs a clean hit that DurandalParry.deflectRay does not
		// deflect.
		if (hit && !DurandalParry.deflectRay(target, from)) {
			// Adds the projectile and cooldown-bypass tags, and reports the muzzle as the source
			// position, so position-based checks use the muzzle rather than the entity.
			DamageSource source = new DamageSource(server.registryAccess()
					.lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(SHOT_DAMAGE), this) {
				@Override public boolean is(TagKey<DamageType> tag) {
					return tag.equals(DamageTypeTags.IS_PROJECTILE) || tag.equals(DamageTypeTags.BYPASSES_COOLDOWN)
							|| super.is(tag);
				}

				@Override public Vec3 getSourcePosition() {
					return from;
				}

				@Override public Vec3 sourcePositionRaw() {
					return from;
				}
			};
			target.hurtServer(server, source, 10.0F);
		}
	}

	/**
	 * Yaw points at the target's centre, plus an asin correction so the muzzle's sideways offset
	 * lines up on the target. Pitch works the same way with the muzzle's height above the pivot.
	 * The clamps keep asin defined at close range, and the 1e-6 floors avoid dividing by zero.
	 */
	private void aimAt(ServerPlayer target, boolean white) {
		Vec3 muzzle = FieryInvitationActorAssets.muzzle(white);
		double pivot = FieryInvitationActorAssets.AIM_PIVOT_Y;
		Vec3 delta = target.getBoundingBox().getCenter().subtract(position().add(0.0, pivot, 0.0));
		double horizontal = Math.max(1.0e-6, delta.horizontalDistance());
		double yaw = Math.atan2(-delta.x, delta.z)
				+ Math.asin(Math.clamp(muzzle.x / horizontal, -1.0, 1.0));
		double z = -Math.sin(yaw) * delta.x + Math.cos(yaw) * delta.z;
		double vertical = Math.max(1.0e-6, Math.hypot(delta.y, z));
		double pitch = -Math.atan2(delta.y, z) + Math.asin(Math.clamp((muzzle.y - pivot) / vertical, -1.0, 1.0));
		aimYaw = (float) Math.toDegrees(yaw);
		aimPitch = (float) Math.toDegrees(pitch);
		applyAim();
	}

	private void applyAim() {
		setYRot(aimYaw);
		setXRot(aimPitch);
		setYHeadRot(aimYaw);
		yBodyRot = aimYaw;
	}

	@Override
	public void tick() {
		super.tick();
		// Reapplied every tick during a pair, so other rotation updates cannot drift the aim
		// between the two shots.
		if (!level().isClientSide() && shooting()) {
			applyAim();
		}
	}

	@Override
	protected void tickHeadTurn(float rotationDifference) {
		// Locks body and head to the current yaw instead of easing them toward it.
		yBodyRot = getYRot();
		setYHeadRot(getYRot());
	}

	/** Preserves the actor's intended facing instead of rotating through waypoints. */
	private final class SpacingMoveControl extends MoveControl {
		SpacingMoveControl() {
			super(AssistantLibrarianBossEntity.this);
		}

		@Override
		public void tick() {
			// The base control turns yaw toward the waypoint. Afterwards the facing is restored
			// and the forward and sideways inputs are rotated by the angle the base turned. This
			// lets the entity move toward the waypoint while still facing its aim.
			float facing = getYRot();
			// Clears last tick's rotated sideways input before the base control runs.
			setXxa(0.0F);
			if (operation == Operation.MOVE_TO || operation == Operation.JUMPING) {
				double dx = wantedX - getX();
				double dz = wantedZ - getZ();
				// Skips turning when essentially on the waypoint, where atan2 of near-zero deltas
				// is unstable.
				if (dx * dx + dz * dz > 1.0e-8) {
					setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
				}
			}
			super.tick();

			double turn = Math.toRadians(Mth.wrapDegrees(getYRot() - facing));
			float sideways = xxa;
			float forward = zza;
			setYRot(facing);
			yBodyRot = facing;
			setYHeadRot(facing);
			double scale = shooting() ? 0.5 : 1.0;
			// With facing 0, a base turn of 90 degrees and forward 1, the inputs become sideways
			// -1 and forward 0. While shooting, both are halved.
			setXxa((float) (sideways * Math.cos(turn) - forward * Math.sin(turn)) * (float) scale);
			setZza((float) (forward * Math.cos(turn) + sideways * Math.sin(turn)) * (float) scale);
		}
	}
}
