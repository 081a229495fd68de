/*
 * Server-side bleeding and stun effects, plus the event listeners that enforce them. Bleeding is
 * one effect whose amplifier is the stack count minus one, and its owner is kept both as a UUID
 * attachment on the target and in a weak in-memory map. Each qualifying damage hit on a bleeding
 * entity is recorded at highest priority and answered at lowest priority by extra bleeding damage
 * equal to the stack count. Stun cancels interactions, attacks, item use and block breaking, cuts
 * mob ticks short and zeroes movement unless a forced move is running. Effect changes are sent to
 * tracking players by hand.
 */
package dev.carmen.combat;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class ZelkovaStatusEffects {
	/**
	 * 8 seconds at 20 ticks per second; every application resets bleeding to this full duration,
	 * because addBleeding replaces the effect.
	 */
	public static final int BLEED_TICKS = 8 * 20;
	/**
	 * Cap on stacks, so the bleeding amplifier never exceeds 98.
	 */
	public static final int MAX_BLEED_STACKS = 99;
	/**
	 * Stacks added by each Zelkova chop hit.
	 */
	public static final int ZELKOVA_BLEED_STACKS = 8;
	public static final int STUN_TICKS = 2 * 20;
	public static final ResourceKey<DamageType> BLEEDING_DAMAGE =
			ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.parse("carmen:bleeding"));
	/**
	 * Fallback owner lookup; both target keys and owner values are weak, so neither is kept alive
	 * by this map.
	 */
	private static final Map<LivingEntity, WeakReference<Entity>> OWNERS = new WeakHashMap<>();

	private record BleedHit(int stacks, Entity owner) {
	}

	/**
	 * Keyed by the damage event object itself, which links the highest- and lowest-priority
	 * listeners for the same hit.
	 */
	private static final Map<LivingDamageEvent.Post, BleedHit> PENDING_BLEEDS = new WeakHashMap<>();
	/**
	 * Holds the target while forcedMove runs, so movement() lets that move through despite the
	 * stun.
	 */
	private static final ThreadLocal<LivingEntity> FORCED_MOVE = new ThreadLocal<>();

	private ZelkovaStatusEffects() {
	}

	public static void register(IEventBus bus) {
		// Record bleed hits first, then deal the bleeding damage after the other listeners ran.
		bus.addListener(EventPriority.HIGHEST, ZelkovaStatusEffects::captureDamage);
		bus.addListener(EventPriority.LOWEST, ZelkovaStatusEffects::damage);
		// Each interaction subtype is both a PlayerInteractEvent and cancellable, so the same
		// event is passed for both parameters.
		bus.<PlayerInteractEvent.RightClickBlock>addListener(event -> blockInteraction(event, event));
		bus.<PlayerInteractEvent.RightClickItem>addListener(event -> blockInteraction(event, event));
		bus.<PlayerInteractEvent.EntityInteract>addListener(event -> blockInteraction(event, event));
		bus.<PlayerInteractEvent.EntityInteractSpecific>addListener(event -> blockInteraction(event, event));
		bus.<PlayerInteractEvent.LeftClickBlock>addListener(event -> blockInteraction(event, event));
		bus.<LivingEntityUseItemEvent.Start>addListener(event -> {
			if (isStunned(event.getEntity()))
				event.setCanceled(true);
		});
		bus.<AttackEntityEvent>addListener(event -> {
			if (isStunned(event.getEntity()))
				event.setCanceled(true);
		});
		bus.<BreakBlockEvent>addListener(event -> {
			if (isStunned(event.getPlayer())) {
				event.setCanceled(true);
				event.setNotifyClient(true);
			}
		});
		// On the server, a stunned mob runs only baseTick and a travel with zero input, and the
		// rest of its tick is cancelled.
		bus.<EntityTickEvent.Pre>addListener(event -> {
			if (!event.isCanceled() && event.getEntity() instanceof Mob mob
					&& !mob.level().isClientSide() && isStunned(mob)) {
				mob.baseTick();
				mob.travel(Vec3.ZERO);
				event.setCanceled(true);
			}
		});
		// New viewers receive the current bleeding and stun effects directly, matching the manual
		// sync done elsewhere.
		bus.<PlayerEvent.StartTracking>addListener(event -> {
			if (event.getEntity() instanceof ServerPlayer viewer
					&& event.getTarget() instanceof LivingEntity target) {
				for (var effect : target.getActiveEffects())
					if (ours(effect.getEffect())) {
						viewer.connection.send(new ClientboundUpdateMobEffectPacket(target.getId(), effect, false));
					}
			}
		});
		// Runs at lowest priority and only when not cancelled, so cleanup happens only for
		// removals that actually go through.
		bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Remove event) -> {
			if (!event.isCanceled())
				removed(event.getEntity(), event.getEffect());
		});
		bus.addListener(EventPriority.LOWEST, (MobEffectEvent.Expired event) -> {
			if (!event.isCanceled() && event.getEffectInstance() != null)
				removed(event.getEntity(), event.getEffectInstance().getEffect());
		});
		// Static maps are cleared so entries do not carry over to the next server run.
		bus.<ServerStoppedEvent>addListener(event -> {
			OWNERS.clear();
			PENDING_BLEEDS.clear();
		});
	}

	private static void blockInteraction(
			PlayerInteractEvent event, ICancellableEvent cancelable) {
		if (isStunned(event.getEntity()))
			cancelable.setCanceled(true);
	}

	private static boolean ours(Holder<MobEffect> effect) {
		return effect.value() == ModEffects.BLEEDING.get()
				|| effect.value() == ModEffects.STUNNED.get();
	}

	/**
	 * Removing bleeding clears both owner records; removing either effect is announced to tracking
	 * players.
	 */
	private static void removed(LivingEntity target, Holder<MobEffect> effect) {
		if (!ours(effect) || !(target.level() instanceof ServerLevel level))
			return;
		if (effect.value() == ModEffects.BLEEDING.get()) {
			OWNERS.remove(target);
			target.removeData(ModAttachments.BLEEDING_OWNER);
		}
		level.getChunkSource().sendToTrackingPlayers(
				target, new ClientboundRemoveMobEffectPacket(target.getId(), effect));
	}

	private static void syncEffects(LivingEntity target) {
		if (!(target.level() instanceof ServerLevel level))
			return;
		for (var effect : target.getActiveEffects())
			if (ours(effect.getEffect()))
				level.getChunkSource().sendToTrackingPlayers(target,
						new ClientboundUpdateMobEffectPacket(target.getId(), effect, false));
	}

	/**
	 * Adds 8 bleeding stacks and a 2-second stun credited to the attacker, skipping dead targets
	 * and targets in another level. If the stun took hold, the target is immobilized and a real
	 * player is teleported to their own position to resync the client.
	 */
	public static void apply(ServerPlayer attacker, LivingEntity target) {
		if (!target.isAlive() || target.isRemoved()
				|| target.level() != attacker.level())
			return;
		addBleeding(target, attacker, ZELKOVA_BLEED_STACKS);
		target.addEffect(new MobEffectInstance(
				ModEffects.STUNNED, STUN_TICKS, 0, false, false, true), attacker);
		if (isStunned(target)) {
			immobilize(target);
			if (target instanceof ServerPlayer player && !(player instanceof FakePlayer))
				player.connection.teleport(
						player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
		}
		syncEffects(target);
	}

	/**
	 * Amplifier 7 gives 8 stacks; a missing effect or one with zero duration gives 0.
	 */
	public static int bleedingStacks(LivingEntity target) {
		var effect = target.getEffect(ModEffects.BLEEDING);
		return effect == null || effect.getDuration() == 0
				? 0
				: Math.clamp(effect.getAmplifier() + 1, 1, MAX_BLEED_STACKS);
	}

	public static boolean addBleeding(LivingEntity target, Entity source, int added) {
		if (added <= 0 || !(target.level() instanceof ServerLevel)
				|| !target.isAlive() || target.isRemoved()
				|| source != null && source.level() != target.level())
			return false;
		// The sum is taken as a long so a huge added count cannot overflow; for example, 95
		// existing stacks plus 8 caps at 99, amplifier 98.
		var stacks = (int) Math.min(MAX_BLEED_STACKS, (long) bleedingStacks(target) + added);
		var next = new MobEffectInstance(
				ModEffects.BLEEDING, BLEED_TICKS, stacks - 1, false, false, true);
		// Checked before the old effect is removed, so an immune target keeps its current
		// bleeding.
		if (!target.canBeAffected(next))
			return false;
		// Removing first makes the new instance replace the old one outright instead of being
		// merged with it.
		target.removeEffect(ModEffects.BLEEDING);
		// Fails if the removal was blocked and bleeding is still present, or if the add was
		// refused.
		if (target.hasEffect(ModEffects.BLEEDING) || !target.addEffect(next, source))
			return false;
		// The owner is reset on every successful application; with a null source the bleeding has
		// no owner.
		target.removeData(ModAttachments.BLEEDING_OWNER);
		OWNERS.remove(target);
		if (source != null) {
			target.setData(ModAttachments.BLEEDING_OWNER, Optional.of(source.getUUID()));
			OWNERS.put(target, new WeakReference<>(source));
		}
		syncEffects(target);
		return true;
	}

	/**
	 * Ignores bleeding damage itself, so a bleed never triggers another bleed, and hits that dealt
	 * no health damage and no absorption. The owner UUID is resolved first to an online player,
	 * then to any entity in the target's level, then through the weak map.
	 */
	private static void captureDamage(LivingDamageEvent.Post event) {
		var target = event.getEntity();
		if (event.getSource().is(BLEEDING_DAMAGE)
				|| !(target.level() instanceof ServerLevel level)
				|| !target.isAlive() || target.isRemoved()
				|| BossChallengeManager.resolvedHealthDamage(event) <= 0f
						&& event.getReduction(DamageContainer.Reduction.ABSORPTION) <= 0f)
			return;
		var stacks = bleedingStacks(target);
		if (stacks == 0)
			return;
		Entity owner = target.getData(ModAttachments.BLEEDING_OWNER)
				.map(id -> {
					var player = level.getServer().getPlayerList().getPlayer(id);
					return player == null ? level.getEntity(id) : player;
				})
				.orElse(null);
		var reference = OWNERS.get(target);
		if (owner == null && reference != null)
			owner = reference.get();
		PENDING_BLEEDS.put(event, new BleedHit(stacks, owner));
	}

	/**
	 * The pending entry is removed, so each event causes at most one bleed. Damage equals the
	 * stack count (8 stacks deal 8), with no direct entity and the owner as the causing entity.
	 */
	private static void damage(LivingDamageEvent.Post event) {
		var hit = PENDING_BLEEDS.remove(event);
		var target = event.getEntity();
		if (hit == null || !(target.level() instanceof ServerLevel level)
				|| !target.isAlive() || target.isRemoved())
			return;
		var source = new DamageSource(
				level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
						.getOrThrow(BLEEDING_DAMAGE),
				null,
				hit.owner());
		// The ender dragon is hurt through its head part; every other entity takes the damage
		// directly.
		if (target instanceof EnderDragon dragon)
			dragon.hurt(level, dragon.head, source,
					hit.stacks());
		else
			target.hurtServer(level, source, hit.stacks());
	}

	/**
	 * True only for a living entity whose stun has time left.
	 */
	public static boolean isStunned(LivingEntity entity) {
		var effect = entity.getEffect(ModEffects.STUNNED);
		return entity.isAlive() && effect != null && effect.getDuration() > 0;
	}

	/**
	 * Throws for a non-positive duration. Returns false off the server, for dead or removed
	 * targets, for a source in another level, or when the effect did not take hold.
	 */
	public static boolean stunFor(LivingEntity target, Entity source, int ticks) {
		if (ticks <= 0)
			throw new IllegalArgumentException("Stun duration must be positive");
		if (!(target.level() instanceof ServerLevel) || !target.isAlive()
				|| target.isRemoved())
			return false;
		if (source != null && source.level() != target.level())
			return false;
		target.addEffect(new MobEffectInstance(
				ModEffects.STUNNED, ticks, 0, false, false, true), source);
		if (!isStunned(target))
			return false;
		immobilize(target);
		syncPlayerPosition(target);
		syncEffects(target);
		return true;
	}

	/**
	 * Moves a stunned target by a finite vector while FORCED_MOVE marks it, and restores any
	 * previous mark for nested calls. Afterwards velocity and fall distance are cleared and the
	 * position is flagged for sync. Returns the actual displacement after collisions, or zero when
	 * the target is not stunned.
	 */
	public static Vec3 forcedMove(LivingEntity target, Vec3 movement) {
		if (!Double.isFinite(movement.x) || !Double.isFinite(movement.y)
				|| !Double.isFinite(movement.z))
			throw new IllegalArgumentException("Forced stun movement must be finite");
		if (!(target.level() instanceof ServerLevel) || !isStunned(target)
				|| target.isRemoved())
			return Vec3.ZERO;
		var previous = FORCED_MOVE.get();
		var start = target.position();
		FORCED_MOVE.set(target);
		try {
			target.move(MoverType.SELF, movement);
		} finally {
			if (previous == null)
				FORCED_MOVE.remove();
			else
				FORCED_MOVE.set(previous);
		}
		target.setDeltaMovement(Vec3.ZERO);
		target.fallDistance = 0;
		target.needsSync = true;
		target.hurtMarked = true;
		syncPlayerPosition(target);
		return target.position().subtract(start);
	}

	private static void syncPlayerPosition(LivingEntity target) {
		if (target instanceof ServerPlayer player && !(player instanceof FakePlayer))
			player.connection.teleport(player.getX(), player.getY(),
					player.getZ(), player.getYRot(), player.getXRot());
	}

	public static boolean allowsForcedMovement(LivingEntity target) {
		return FORCED_MOVE.get() == target;
	}

	public static void slamDown(LivingEntity target) {
		EnemyAirSuspension.slamDown(target);
	}

	/**
	 * For a stunned entity that is not being force-moved, horizontal and upward motion are
	 * dropped. (0.3, 0.4, -0.2) becomes (0, 0, 0), and (0.3, -0.5, 0) becomes (0, -0.5, 0).
	 */
	public static Vec3 movement(LivingEntity target, Vec3 movement) {
		if (!isStunned(target) || allowsForcedMovement(target))
			return movement;
		target.setDeltaMovement(0, Math.min(0, target.getDeltaMovement().y), 0);
		return new Vec3(0, Math.min(0, movement.y), 0);
	}

	/**
	 * Called from apply, from stunFor and on every Stunned effect tick. Clears item use, jumping,
	 * sprinting, input axes, horizontal and upward velocity, riding and mob pathing, and for
	 * players cancels the current action, charge and slam fall.
	 */
	public static void immobilize(LivingEntity entity) {
		entity.stopUsingItem();
		entity.setJumping(false);
		entity.setSprinting(false);
		entity.xxa = 0;
		entity.yya = 0;
		entity.zza = 0;
		entity.setDeltaMovement(0, Math.min(0, entity.getDeltaMovement().y), 0);
		if (entity.isPassenger())
			entity.stopRiding();
		if (entity instanceof Mob mob)
			mob.getNavigation().stop();
		if (entity instanceof ServerPlayer player) {
			ActionController.cancel(player);
			AllasCharge.stop(player);
			OldBoysSlamFall.stop(player);
		}
	}

	/**
	 * Bleeding damage has its absorption reduction forced to 0, so it goes past absorption hearts.
	 * A hit whose direct entity is a stunned living attacker that also caused it is cancelled.
	 */
	public static void incomingDamage(LivingIncomingDamageEvent event) {
		if (event.isCanceled())
			return;
		var source = event.getSource();
		if (source.is(BLEEDING_DAMAGE))
			event.addReductionModifier(DamageContainer.Reduction.ABSORPTION, (c, r) -> 0f);
		else if (source.getDirectEntity() instanceof LivingEntity attacker
				&& attacker == source.getEntity()
				&& isStunned(attacker))
			event.setCanceled(true);
	}

	public static final class Bleeding extends MobEffect {
		public Bleeding() {
			super(MobEffectCategory.HARMFUL, 0x8F1523);
		}
	}

	public static final class Stunned extends MobEffect {
		public Stunned() {
			super(MobEffectCategory.HARMFUL, 0xD8C174);
		}

		/**
		 * Ticking every tick makes immobilize run again on each tick of the stun.
		 */
		@Override
		public boolean shouldApplyEffectTickThisTick(int remaining, int amplifier) {
			return true;
		}

		@Override
		public boolean applyEffectTick(ServerLevel level, LivingEntity target, int amplifier) {
			immobilize(target);
			return true;
		}
	}
}
