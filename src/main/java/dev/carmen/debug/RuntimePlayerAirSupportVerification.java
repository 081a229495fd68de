/*
 * Runs live in-game checks of player air support and enemy air suspension against a real
 * ServerLevel, recording each outcome through the shared report's check method. verify loads the
 * chunks around a high origin and then runs seven scenario methods in a fixed order on two fake
 * players. Its finally block cancels actions, stops support, discards both players and drops the
 * chunk ticket even when a scenario throws. Each scenario calls reset first so that action,
 * support, effect, item, position and health state does not carry over from the previous one. Time
 * is driven by passing absolute game-tick values to ActionController.input and advance, each
 * computed as definition seconds times 20 divided by the action's speed.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeMap;
import dev.carmen.core.combat.LogicAttackDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.core.combat.WheelsAttackDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.PlayerAirSupportNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Groups the air-support scenarios; the instance only holds the report, and every scenario
 * receives the level and players it works on as arguments.
 */
final class RuntimePlayerAirSupportVerification {
	/**
	 * Receives every check result; each check pairs a boolean outcome with a message naming the
	 * behaviour under test.
	 */
	private final FrameworkRuntimeVerification report;

	RuntimePlayerAirSupportVerification(final FrameworkRuntimeVerification report) {
		this.report = report;
	}

	/**
	 * Fake player used as the test subject: survival mode, damageable, with 100 health and a Mook
	 * workshop in the main hand, so fall and combat effects can actually change its state.
	 */
	private static final class AirPlayer extends FakePlayer {
		/**
		 * Sets the attack strength ticker far past any cooldown so the next attack counts as fully
		 * charged; the light-attack and wheels scenarios call this before each hit.
		 */
		void readyAttack() {
			this.attackStrengthTicker = 1_000;
		}

		AirPlayer(final ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "[PM-AirSupport]"));
			this.setGameMode(GameType.SURVIVAL);
			this.setInvulnerable(false);
			this.getAbilities().invulnerable = false;
			this.connection.markClientLoaded();
			// The 100-health pool lets the fall-damage check see a health drop without the player
			// dying partway through the scenarios.
			this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100.0D);
			this.setHealth(100.0F);
			this.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
		}
	}

	void verify(final ServerLevel level) {
		final AirPlayer player = new AirPlayer(level), natural = new AirPlayer(level);
		// The origin sits 24 blocks below the level's maximum height so the players have open air
		// to fall through and rise into during travel checks.
		final Vec3 origin = new Vec3(72.5D, level.getMaxY() - 24.0D, 48.5D);
		final ChunkPos chunk = ChunkPos.containing(BlockPos.containing(origin));
		final TicketType ticket = TicketType.PLAYER_LOADING;
		try {
			// Loads the origin's chunk with radius 1, so neighbouring chunks are ready too for
			// targets placed a few blocks away.
			final var loaded = level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 1);
			// Lets the server keep running its tasks while waiting, because chunk loading needs
			// those tasks and blocking the thread outright would stall the future.
			level.getServer().managedBlock(loaded::isDone);
			// join rethrows any loading failure instead of letting the scenarios run in an
			// unloaded chunk.
			loaded.join();
			// Waits until the chunk's entities are ready so that added zombies show up in entity
			// queries.
			level.waitForEntities(chunk, 1);
			// The order matters only in that every scenario resets its players; verifyProtocol
			// runs last and leaves support stopped.
			this.verifyTravel(player, natural, origin);
			this.verifyLifecycle(player, origin);
			this.verifyIdentity(player, natural, origin);
			this.verifyMookRelease(player, origin);
			this.verifyLightAttacks(player, origin);
			this.verifyGunsAndWheels(player, origin);
			this.verifyProtocol(level, player);
		} finally {
			// Runs even after a failure, so no action, support state, fake player or chunk ticket
			// outlives the verification.
			ActionController.cancel(player);
			ActionController.cancel(natural);
			PlayerAirSupport.stop(player);
			PlayerAirSupport.stop(natural);
			player.discard();
			natural.discard();
			level.getChunkSource().removeTicketWithRadius(ticket, chunk, 1);
		}
	}

	/**
	 * Compares a supported player with an unsupported twin four blocks away, so the vanilla
	 * movement of the twin is the reference for everything support must leave unchanged.
	 */
	private void verifyTravel(final AirPlayer player, final AirPlayer natural, final Vec3 origin) {
		reset(player, origin);
		reset(natural, origin.add(0.0D, 0.0D, 4.0D));
		// A fast fall (y -1.2) with small horizontal drift, used to show that starting support
		// brakes only the vertical component.
		final Vec3 incoming = new Vec3(0.19D, -1.2D, -0.11D);
		player.setDeltaMovement(incoming);
		natural.setDeltaMovement(incoming);
		// Fall distance already accrued before support begins; the checks require support to keep
		// it rather than reset it.
		player.fallDistance = 12.0D;
		PlayerAirSupport.start(player, 20);
		// Expects start to replace the vertical speed with exactly -0.035 at once, keeping x, z
		// and the 12-block fall distance.
		this.report.check(
				player.getDeltaMovement().equals(new Vec3(incoming.x, -0.035D, incoming.z)) && player.fallDistance == 12.0D,
				"Air support immediately brakes existing descent, preserves horizontal velocity and accrued fall distance");
		boolean horizontalPreserved = true;
		// Each tick moves both players with no input and then elapses one support tick; the twin
		// has no support, so equal x and z velocities prove horizontal drag is untouched.
		for (int tick = 0; tick < 12; tick++) {
			player.travel(Vec3.ZERO);
			natural.travel(Vec3.ZERO);
			horizontalPreserved &= Math.abs(player.getDeltaMovement().x - natural.getDeltaMovement().x) < 1.0E-10D
					&& Math.abs(player.getDeltaMovement().z - natural.getDeltaMovement().z) < 1.0E-10D;
			PlayerAirSupport.elapse(player);
		}
		// Twelve ticks at the capped descent of 0.035 per tick give 12 × 0.035 = 0.42 blocks below
		// the origin, and the velocity after gravity must still be -0.035.
		this.report.check(Math.abs(origin.y - player.getY() - 0.42000000000000004D) < 1.0E-8D
				&& Math.abs(player.getDeltaMovement().y + 0.035D) < 1.0E-10D && horizontalPreserved,
				"Repeated real travel bounds both displacement and post-gravity descent without changing horizontal drag");
		this.report.check(player.fallDistance >= 12.0D && !OldBoysSlamFall.immune(player),
				"Sustained air support grants no fall-distance reset or hammer landing immunity");
		// Support is stopped first so the landing below is judged as an ordinary unsupported
		// landing.
		PlayerAirSupport.stop(player);
		// Simulates touching the ground; with 12 blocks of accrued fall distance this must cost
		// health.
		player.doCheckFallDamage(0.0D, -0.035D, 0.0D, true);
		this.report.check(player.getHealth() < 100.0F,
				"A supported non-slam landing still resolves its ordinary accrued fall damage");

		reset(player, origin);
		reset(natural, origin.add(0.0D, 0.0D, 4.0D));
		// A standard jump velocity (y 0.42); while rising, support must not alter the arc at all.
		final Vec3 rising = new Vec3(0.03D, 0.42D, 0.02D);
		player.setDeltaMovement(rising);
		natural.setDeltaMovement(rising);
		PlayerAirSupport.start(player, 10);
		for (int tick = 0; tick < 3; tick++) {
			player.travel(Vec3.ZERO);
			natural.travel(Vec3.ZERO);
			PlayerAirSupport.elapse(player);
		}
		// After three ticks the supported player must match the twin's velocity and height exactly
		// and still be moving upward.
		this.report.check(player.getDeltaMovement().distanceTo(natural.getDeltaMovement()) < 1.0E-10D
				&& Math.abs(player.getY() - natural.getY()) < 1.0E-10D && player.getDeltaMovement().y > 0.0D,
				"Ascending support preserves the vanilla rising arc, including gravity and horizontal velocity");
	}

	/**
	 * Exercises when support ends or survives: stack replacement, forward and backward weapon
	 * switches, ground contact, cancellation, creative flight and stun.
	 */
	private void verifyLifecycle(final AirPlayer player, final Vec3 origin) {
		reset(player, origin);
		final ItemStack original = player.getMainHandItem();
		PlayerAirSupport.start(player, 8);
		// An equal copy is a different stack instance; the check requires support to end when the
		// exact charging stack is replaced, even though the original is put back afterwards.
		player.setItemInHand(InteractionHand.MAIN_HAND, original.copy());
		PlayerAirSupport.elapse(player);
		player.setItemInHand(InteractionHand.MAIN_HAND, original);
		this.report.check(!PlayerAirSupport.active(player),
				"Replacing a strict charge stack clears its permission permanently, even after returning the old stack");

		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RANGA_WORKSHOP.get()));
		// A transition window of 5 ticks started while holding Ranga; the following steps count
		// its ticks.
		PlayerAirSupport.startTransition(player, 5);
		PlayerAirSupport.elapse(player);
		// Ranga to Mook counts as a forward switch, so the window must survive both the switch and
		// cancelAction.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
		PlayerAirSupport.cancelAction(player);
		this.report.check(PlayerAirSupport.active(player),
				"Confirmed Ranga support survives action cancellation and a forward switch to Mook");
		PlayerAirSupport.elapse(player);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.OLD_BOYS_WORKSHOP.get()));
		PlayerAirSupport.cancelAction(player);
		this.report.check(PlayerAirSupport.active(player),
				"The same bounded transition can bridge forward from Mook to Old Boys");
		// These three ticks plus the elapses above make 1 + 1 + 3 = 5, exactly the original
		// deadline, so support must be gone.
		for (int tick = 0; tick < 3; tick++) PlayerAirSupport.elapse(player);
		this.report.check(!PlayerAirSupport.active(player),
				"Forward weapon switches never extend the original five-tick support deadline");

		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
		// Mook to Ranga is a backward switch; the check after it requires the new window to be
		// lost.
		PlayerAirSupport.startTransition(player, 10);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RANGA_WORKSHOP.get()));
		PlayerAirSupport.cancelAction(player);
		this.report.check(!PlayerAirSupport.active(player),
				"Switching backward through the combo cannot reuse an earned transition window");
		PlayerAirSupport.startTransition(player, 10);
		// A stick is outside the weapon set, and one elapsed tick must be enough to end the
		// window.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
		PlayerAirSupport.elapse(player);
		this.report.check(!PlayerAirSupport.active(player), "An unrelated item immediately ends transition support");

		reset(player, origin);
		// The charge starts on the ground, where support must report inactive even though the
		// permission exists.
		player.setOnGround(true);
		PlayerAirSupport.start(player, 8);
		PlayerAirSupport.elapse(player);
		this.report.check(!PlayerAirSupport.active(player),
				"A grounded charge's permission causes no airborne movement effect");
		// Only leaving the ground turns the existing permission into active support, without
		// calling start again.
		player.setOnGround(false);
		this.report.check(PlayerAirSupport.active(player),
				"Leaving the ground during that same charge activates its remaining support");
		// A landing counted by elapse consumes the permission, so lifting off again must not
		// revive it.
		player.setOnGround(true);
		PlayerAirSupport.elapse(player);
		player.setOnGround(false);
		this.report.check(!PlayerAirSupport.active(player),
				"A genuine landing consumes support and a later jump cannot reactivate it");

		PlayerAirSupport.start(player, 8);
		// cancelAction before the charge completes must end strict support at once.
		PlayerAirSupport.cancelAction(player);
		this.report.check(!PlayerAirSupport.active(player),
				"Cancelling an uncompleted strict charge immediately removes support");

		PlayerAirSupport.startTransition(player, 8);
		// Flight is set only for a single elapse and then cleared; support must stay off
		// afterwards.
		player.getAbilities().flying = true;
		PlayerAirSupport.elapse(player);
		player.getAbilities().flying = false;
		this.report.check(!PlayerAirSupport.active(player),
				"Entering creative flight clears even a previously earned transition window");

		PlayerAirSupport.start(player, 8);
		// A 20-tick stun is applied for one elapse and then removed early; support must not come
		// back after the stun ends.
		player.addEffect(new MobEffectInstance(ModEffects.STUNNED, 20));
		PlayerAirSupport.elapse(player);
		player.removeEffect(ModEffects.STUNNED);
		this.report.check(!PlayerAirSupport.active(player),
				"Stun invalidates support instead of resuming it when stun ends");
	}

	/**
	 * Reproduces two distinct player objects that share one entity id, as on an integrated server.
	 */
	private void verifyIdentity(
			final AirPlayer player, final AirPlayer other, final Vec3 origin
	) {
		reset(player, origin);
		reset(other, origin.add(0.0D, 0.0D, 4.0D));
		final int oldId = other.getId();
		// Gives the second player the first one's id; the old id is saved so the finally block can
		// restore it before other scenarios use the player.
		other.setId(player.getId());
		try {
			this.report.check(player != other && player.equals(other),
					"Air support fixture reproduces equal entity ids on distinct player objects");
			// Both players get support and only other is stopped, so the support state must not be
			// told apart only by entity id.
			PlayerAirSupport.start(player, 8);
			PlayerAirSupport.start(other, 8);
			PlayerAirSupport.stop(other);
			this.report.check(PlayerAirSupport.active(player) && !PlayerAirSupport.active(other),
					"Stopping one equal-id player cannot remove the integrated-server counterpart's support");
		} finally {
			PlayerAirSupport.stop(player);
			PlayerAirSupport.stop(other);
			other.setId(oldId);
		}
	}

	/**
	 * Drives the real Mook charge-and-release action through ActionController and follows support
	 * from charge start to the end of release recovery.
	 */
	private void verifyMookRelease(final AirPlayer player, final Vec3 origin) {
		reset(player, origin);
		final double now = player.level().getGameTime();
		// Pressing USE at the current game time starts the charge; the snapshot must show the
		// charge action and support must already be active.
		ActionController.input(player, new ActionInput(ActionInput.Button.USE, true), now);
		final ActionNetwork.State charge = ActionController.snapshot(player);
		this.report.check(charge != null && charge.action().equals(MookWaveDefinition.CHARGE.id())
				&& PlayerAirSupport.active(player),
				"The real Mook preparation marker authorizes support at charge start");
		for (int tick = 0; tick < 10; tick++) PlayerAirSupport.elapse(player);
		// Releasing ten ticks after the press, with ten support ticks already elapsed, switches to
		// the release action, which must keep support active.
		ActionController.input(player, new ActionInput(ActionInput.Button.USE, false), now + 10.0D);
		final ActionNetwork.State released = ActionController.snapshot(player);
		this.report.check(released != null && released.action().equals(MookWaveDefinition.ACTION.id())
				&& PlayerAirSupport.active(player),
				"Releasing Mook at minimum charge replaces strict support with the release follow-up window");
		ActionController.cancel(player);
		// Cancelling the action and switching to the Old Boys hammer must not end the release
		// window early.
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.OLD_BOYS_WORKSHOP.get()));
		this.report.check(PlayerAirSupport.active(player),
				"Mook release support survives its action's end while switching to the hammer");
		// Converts the release time to whole ticks, rounding up: for example 0.42 seconds gives
		// ceil(8.4) = 9 ticks.
		final int ticks = (int) Math.ceil(MookWaveDefinition.INSTANCE.releaseSeconds() * 20.0D);
		for (int tick = 0; tick < ticks; tick++) PlayerAirSupport.elapse(player);
		this.report.check(!PlayerAirSupport.active(player),
				"Mook support ends at the release recovery deadline without extra weapon-switch time");
		final double height = player.getY();
		for (int tick = 0; tick < 5; tick++) player.travel(Vec3.ZERO);
		// Five unsupported ticks must fall more than 5 × 0.035 = 0.175 blocks, the most that
		// capped support would allow.
		this.report.check(height - player.getY() > 0.17500000000000002D,
				"Ordinary gravity resumes immediately after Mook recovery instead of leaving a hovering tail");
	}

	/**
	 * Runs each of four light-attack weapons through every stage of its combo against a suspended
	 * zombie, then covers rejected damage, empty swings, grounded swings and the suspension timer
	 * itself.
	 */
	private void verifyLightAttacks(final AirPlayer player, final Vec3 origin) {
		final ServerLevel level = player.level();
		// The zombie sits 1.5 blocks along +z, which is straight ahead of a player with yaw 0; it
		// has no AI and 1000 health so hits never kill it.
		final Zombie target = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
		target.setPos(origin.add(0.0D, 0.0D, 1.5D));
		target.setNoAi(true);
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
		target.setHealth(1_000.0F);
		level.getChunkAt(target.blockPosition());
		this.report.check(level.addFreshEntity(target), "Light-air target enters real entity queries");
		final ActionInput press = new ActionInput(ActionInput.Button.ATTACK, true);
		try {
			// Waits up to ten seconds for the new zombie to become visible to bounding-box
			// queries, then checks that it did rather than hanging forever.
			final long queryDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
			level.getServer().managedBlock(() -> System.nanoTime() >= queryDeadline || level
					.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox()).contains(target));
			this.report.check(level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox()).contains(target),
					"Light-air arena entity query becomes accessible");
			for (final String weapon : new String[] {"durandal", "crystal_atelier", "ranga_workshop", "zelkova_workshop"}) {
				reset(player, origin);
				player.setItemInHand(InteractionHand.MAIN_HAND,
						new ItemStack(ModItems.ROLAND_WEAPONS.get(weapon).get()));
				player.setYRot(0.0F);
				player.setXRot(0.0F);
				// Each weapon starts in a fast fall with 8 blocks of fall distance, which the
				// windup must leave untouched.
				player.setDeltaMovement(new Vec3(0.100D, -0.8D, 0.0D));
				player.fallDistance = 8.0D;
				double now = level.getGameTime();
				ActionController.input(player, press, now);
				ActionNetwork.State state = ActionController.snapshot(player);
				this.report.check(state != null && !PlayerAirSupport.active(player) && player.fallDistance == 8.0D
						&& target.getHealth() == 1_000.0F,
						weapon + " keeps natural windup gravity and accumulated fall distance");
				final ActionDefinition definition = WeaponActionRegistry.action(state.action()).definition();
				double stageStart = now;
				for (int stageIndex = 0; stageIndex < definition.stages().size(); stageIndex++) {
					final ActionDefinition.Stage stage = definition.stages().get(stageIndex);
					// Ticking the target once while grounded and then lifting it clears suspension
					// left over from the previous stage, so each stage's hit is judged on its own.
					target.setOnGround(true);
					EnemyAirSuspension.tick(target);
					target.setOnGround(false);
					target.setHealth(1_000.0F);
					target.invulnerableTime = 0;
					target.setPos(origin.add(0.0D, 0.0D, 1.5D));
					target.setDeltaMovement(new Vec3(0.200D, -0.7D, 0.100D));
					player.setPos(origin);
					player.setOnGround(false);
					player.setDeltaMovement(new Vec3(0.100D, -0.8D, 0.0D));
					// Restores full attack strength so each stage's hit deals damage.
					player.readyAttack();
					// Hit tick is the stage start plus the first marker's seconds converted to
					// ticks: a marker at 0.25 s with speed 1 lands 5 ticks after the stage start.
					final double hitTick = stageStart
							+ stage.markers().getFirst().seconds() * 20.0D / state.speed();
					double inputTick = Double.POSITIVE_INFINITY;
					if (stageIndex + 1 < definition.stages().size()) {
						final ActionDefinition.Transition link = definition.transitions().get(stageIndex);
						// Click at the middle of the transition's input window.
						inputTick = stageStart + (link.inputOpenSeconds() + link.inputCloseSeconds()) * 10.0D
								/ state.speed();
						// The click is buffered before the hit when the window opens earlier;
						// otherwise it is sent after the hit checks at the later branch.
						if (inputTick < hitTick) ActionController.input(player, press, inputTick);
					}
					ActionController.advance(player, hitTick);
					// A hit must damage and control the target while giving the player one fixed
					// upward step of exactly 0.3 and at least 0.15 forward, with no continuous
					// support and no loss of fall distance.
					this.report.check(target.getHealth() < 1_000.0F && EnemyAirSuspension.controlled(target)
							&& !PlayerAirSupport.active(player) && player.getDeltaMovement().y == 0.3D
							&& player.getDeltaMovement().z >= 0.150D && player.fallDistance >= 8.0D,
							weapon + " stage " + stageIndex + " suspends the hit enemy without granting continuous player support"
									+ " (health=" + target.getHealth() + ", controlled=" + EnemyAirSuspension.controlled(target)
									+ ", playerSupport=" + PlayerAirSupport.active(player)
									+ ", velocity=" + player.getDeltaMovement()
									+ ", fallDistance=" + player.fallDistance
									+ ", sight=" + player.hasLineOfSight(target)
									+ ", query=" + level.getEntitiesOfClass(LivingEntity.class, target.getBoundingBox())
											.contains(target) + ")");
					final Vec3 impulse = player.getDeltaMovement();
					this.report.check(Math.abs(target.getDeltaMovement().y + 0.035D) < 1.0E-8D,
							weapon + " suppresses vanilla upward knockback before either version's post-damage event");
					// Advancing to the same tick a second time must not apply the movement impulse
					// again.
					ActionController.advance(player, hitTick);
					this.report.check(player.getDeltaMovement().equals(impulse),
							weapon + " cut cannot replay its movement impulse");
					double peak = player.getY();
					// Twelve free ticks must rise above origin + 0.4, end below the origin, move
					// over half a block forward and finish falling faster than 0.3 per tick.
					for (int t = 0; t < 12; t++) {
						player.travel(Vec3.ZERO);
						peak = Math.max(peak, player.getY());
					}
					this.report.check(peak > origin.y + 0.400D && player.getY() < origin.y
							&& player.getZ() > origin.z + 0.500D && player.getDeltaMovement().y < -0.3D,
							weapon + " real travel rises briefly, moves forward and returns to natural falling");
					final double y = target.getY();
					// One travel tick of the suspended target must drop at most 0.035 and leave no
					// horizontal drift from knockback.
					target.travel(Vec3.ZERO);
					this.report.check(y - target.getY() <= 0.035D + 1.0E-8D
							&& Math.abs(target.getDeltaMovement().x) < 1.0E-8D
							&& Math.abs(target.getDeltaMovement().z) < 1.0E-8D,
							weapon + " airborne hit cancels scattering and bounds real downward travel");
					if (stageIndex + 1 < definition.stages().size()) {
						if (inputTick >= hitTick) ActionController.input(player, press, inputTick);
						state = ActionController.snapshot(player);
						// Each accepted click adds one start, so stage index i must have i + 2
						// starts once the next click is in.
						this.report.check(state.starts().size() == stageIndex + 2,
								weapon + " accepts the next distinct click");
						// The next stage's timing is measured from the start the controller
						// recorded, not from the input tick.
						stageStart = state.starts().getLast();
						ActionController.advance(player, stageStart);
					} else {
						// Full recovery lasts the stage's duration plus its continue and return
						// times; the extra 0.001 tick moves strictly past that end.
						final double end = stageStart + (stage.duration()
								+ stage.continueSeconds() + stage.returnSeconds()) * 20.0D / state.speed();
						ActionController.advance(player, end + 0.001D);
						this.report.check(!PlayerAirSupport.active(player),
								weapon + " stops support at complete recovery");
					}
				}
				reset(player, origin);
				player.setItemInHand(InteractionHand.MAIN_HAND,
						new ItemStack(ModItems.ROLAND_WEAPONS.get(weapon).get()));
				target.setOnGround(true);
				EnemyAirSuspension.tick(target);
				target.setOnGround(false);
				// With the target invulnerable the hit is rejected: the player still gets the
				// upward step, but the target must not be suspended.
				target.setInvulnerable(true);
				target.setHealth(1_000.0F);
				player.setYRot(0.0F);
				player.setXRot(0.0F);
				ActionController.input(player, press, now);
				ActionController.advance(player, now + definition.stages().getFirst().markers().getFirst()
						.seconds() * 20.0D / ActionController.snapshot(player).speed());
				this.report.check(player.getDeltaMovement().y >= 0.300D && !EnemyAirSuspension.active(target),
						weapon + " cannot suspend a target when damage is rejected");
				ActionController.cancel(player);
				this.report.check(!PlayerAirSupport.active(player),
						weapon + " cancels its airborne support immediately");
				target.setInvulnerable(false);
				target.setHealth(1_000.0F);
				// Moving the target 12 blocks away and turning to yaw 90 makes the next swing miss
				// and faces the player toward -x.
				target.setPos(origin.add(0.0D, 0.0D, 12.0D));
				player.setDeltaMovement(Vec3.ZERO);
				player.setYRot(90.0F);
				ActionController.input(player, press, now);
				this.report.check(!PlayerAirSupport.active(player)
						&& player.getDeltaMovement().equals(Vec3.ZERO),
						weapon + " empty swing windup does not move the player");
				final double emptyCut = now + definition.stages().getFirst().markers().getFirst()
						.seconds() * 20.0D / ActionController.snapshot(player).speed();
				ActionController.advance(player, emptyCut);
				// The empty cut still steps the player: x below -0.14 follows the yaw-90 facing,
				// and y is exactly 0.3.
				this.report.check(player.getDeltaMovement().x < -0.140D && player.getDeltaMovement().y == 0.300D,
						weapon + " empty cut still steps upward and forward along current yaw");
				// One elapse while grounded counts as a landing; the cut was already used, so
				// advancing later must not apply it again.
				player.setOnGround(true);
				PlayerAirSupport.elapse(player);
				player.setOnGround(false);
				player.setDeltaMovement(Vec3.ZERO);
				ActionController.advance(player, emptyCut + 1.0D);
				this.report.check(!PlayerAirSupport.active(player) && player.getDeltaMovement().equals(Vec3.ZERO),
						weapon + " landing and leaving ground cannot replay an already consumed cut");
				ActionController.cancel(player);
				// Starting the swing on the ground must produce no launch at all.
				player.setOnGround(true);
				ActionController.input(player, press, now);
				ActionController.advance(player, emptyCut);
				this.report.check(!PlayerAirSupport.active(player) && player.getDeltaMovement().equals(Vec3.ZERO),
						weapon + " grounded cut does not launch the player");
				ActionController.cancel(player);
				target.setPos(origin.add(0.0D, 0.0D, 1.5D));
			}
			target.setOnGround(false);
			// A light hit on an airborne target must install and start a goal with priority -1
			// that takes over the target's movement.
			EnemyAirSuspension.applyLightHit(target);
			target.goalSelector.tick();
			this.report.check(target.goalSelector.getAvailableGoals().stream()
					.anyMatch(goal -> goal.isRunning() && goal.getPriority() == -1),
					"Air hit installs an active high-priority movement/jump/look control goal");
			// Six ticks, a fresh hit, then nine ticks: 15 ticks in total but only 9 since the
			// refresh, so ten-tick control must still hold.
			for (int i = 0; i < 6; i++) EnemyAirSuspension.tick(target);
			EnemyAirSuspension.applyLightHit(target);
			for (int i = 0; i < 9; i++) EnemyAirSuspension.tick(target);
			this.report.check(EnemyAirSuspension.controlled(target), "Repeated light hit refreshes ten-tick control");
			// The 16-tick apply keeps descent support active, but after one tick the light-hit
			// control and its goal must already have ended.
			EnemyAirSuspension.apply(target, 16);
			EnemyAirSuspension.tick(target);
			target.goalSelector.tick();
			this.report.check(!EnemyAirSuspension.controlled(target)
					&& EnemyAirSuspension.active(target)
					&& target.goalSelector.getAvailableGoals().stream()
							.noneMatch(goal -> goal.isRunning() && goal.getPriority() == -1),
					"Gun refresh extends descent support but does not extend AI control or accumulate light-hit time");
			target.setOnGround(true);
			EnemyAirSuspension.tick(target);
			// A light hit on a target that has just ticked on the ground must not suspend it.
			EnemyAirSuspension.applyLightHit(target);
			this.report.check(!EnemyAirSuspension.active(target), "Ground targets cannot be launched by light support");
		} finally {
			ActionController.cancel(player);
			target.discard();
			EnemyAirSuspension.tick(target);
		}
	}

	/**
	 * Checks Logic atelier gun shots and burst, then the two-stage Wheels combo, against a zombie
	 * three blocks ahead.
	 */
	private void verifyGunsAndWheels(final AirPlayer player, final Vec3 origin) {
		final Zombie target = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.COMMAND);
		target.setPos(origin.add(0.0D, 0.0D, 3.0D));
		target.setNoAi(true);
		target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
		target.setHealth(1_000.0F);
		this.report.check(player.level().addFreshEntity(target), "Gun/wheels airborne target is queryable");
		final ActionInput attack = new ActionInput(ActionInput.Button.ATTACK, true);
		double now = player.level().getGameTime();
		try {
		reset(player, origin);
		player.setYRot(0.0F);
		player.setXRot(0.0F);
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LOGIC_ATELIER.get()));
		for (int shot = 0; shot < 4; shot++) {
			// Each shot starts from a fall at -0.6 with the target airborne and hittable, so the
			// shot's impulse and suspension are measured from a known state.
			player.setDeltaMovement(new Vec3(0.0D, -0.6D, 0.0D));
			target.invulnerableTime = 0;
			target.setOnGround(false);
			final float health = target.getHealth();
			ActionController.input(player, attack, now);
			final ActionNetwork.State state = ActionController.snapshot(player);
			final ActionDefinition definition = WeaponActionRegistry.action(state.action()).definition();
			final double fire = now + definition.stages().getFirst().markers().getFirst().seconds() * 20.0D
					/ state.speed();
			ActionController.advance(player, fire);
			// Facing +z, a z velocity of -0.15 or lower means backward recoil, together with
			// exactly 0.3 upward and a suspended, damaged target.
			this.report.check(player.getDeltaMovement().y == 0.300D
					&& player.getDeltaMovement().z <= -0.150D
					&& target.getHealth() < health && EnemyAirSuspension.active(target)
					&& !PlayerAirSupport.active(player),
					"Gun cycle shot " + shot + " grants one player impulse and enemy suspension");
			player.setDeltaMovement(Vec3.ZERO);
			ActionController.advance(player, fire);
			this.report.check(player.getDeltaMovement().equals(Vec3.ZERO),
					"Gun marker cannot replay its impulse");
			// Jumping 100 ticks ahead lets the shot's action finish, and the extra tick makes the
			// next input strictly later than that advance.
			now += 100.0D;
			ActionController.advance(player, now);
			now += 1.0D;
		}
		ActionController.input(player, new ActionInput(ActionInput.Button.USE, true), now);
		final ActionNetwork.State burst = ActionController.snapshot(player);
		// Every marker of the burst's first stage is treated as one shot, and each must produce
		// the same upward and recoil impulse.
		for (final ActionDefinition.Marker marker : LogicAttackDefinition.BURST.stages().getFirst().markers()) {
			ActionController.advance(player, now + marker.seconds() * 20.0D / burst.speed());
			this.report.check(player.getDeltaMovement().y == 0.300D
					&& player.getDeltaMovement().z <= -0.150D,
					"Each actual burst shot raises the player and recoils backward: " + marker.id());
			player.setDeltaMovement(Vec3.ZERO);
		}
		reset(player, origin);
		player.setYRot(0.0F);
		player.setXRot(0.0F);
		player.readyAttack();
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get()));
		target.setPos(origin.add(0.0D, 0.0D, 3.0D));
		target.setOnGround(false);
		target.invulnerableTime = 0;
		now += 100.0D;
		ActionController.input(player, attack, now);
		ActionNetwork.State state = ActionController.snapshot(player);
		ActionDefinition definition = WheelsAttackDefinition.ACTION;
		final ActionDefinition.Transition link = definition.transitions().getFirst();
		final ActionTimeMap timing = definition.stages().getFirst().timeMap();
		// Wheels stage times go through the stage's time map before the ticks conversion; the
		// buffered click targets the middle of the first transition window.
		double buffer = now + timing.elapsedSeconds((link.inputOpenSeconds() + link.inputCloseSeconds()) / 2.0D)
				* 20.0D / state.speed();
		double sweep = now + timing.elapsedSeconds(definition.stages().getFirst().markers().getFirst().seconds())
				* 20.0D / state.speed();
		// As with the light attacks, the click is sent before the first sweep only if its tick is
		// earlier; otherwise it follows the sweep check.
		if (buffer < sweep) ActionController.input(player, attack, buffer);
		ActionController.advance(player, sweep);
		this.report.check(EnemyAirSuspension.controlled(target) && player.getDeltaMovement().y == 0.300D,
				"Wheels first hit raises the player and suspends the enemy");
		if (buffer >= sweep) ActionController.input(player, attack, buffer);
		state = ActionController.snapshot(player);
		// The second stage's marker times are measured from its recorded start.
		final double second = state.starts().getLast();
		player.setDeltaMovement(Vec3.ZERO);
		target.invulnerableTime = 0;
		player.readyAttack();
		// Advances marker by marker so support can be checked at slam_support and the velocity at
		// slam_swing before the hit lands.
		for (final ActionDefinition.Marker marker : definition.stages().get(1).markers()) {
			ActionController.advance(player, second + definition.stages().get(1).timeMap()
					.elapsedSeconds(marker.seconds()) * 20.0D / state.speed());
			if (marker.id().equals("slam_support")) {
				this.report.check(PlayerAirSupport.active(player),
						"Airborne Wheels second stage supports the player during its windup");
			}
			if (marker.id().equals("slam_swing")) {
				this.report.check(player.getDeltaMovement().equals(Vec3.ZERO),
						"Wheels swing sound does not trigger an early airborne impulse");
			}
		}
		// After the second hit the player is raised by 0.3 without support, while the target loses
		// suspension and control and is driven down at 0.8 or faster.
		this.report.check(!PlayerAirSupport.active(player) && player.getDeltaMovement().y == 0.300D
				&& target.getDeltaMovement().y <= -0.800D
				&& !EnemyAirSuspension.active(target) && !EnemyAirSuspension.controlled(target),
				"Wheels second hit raises only the player and replaces enemy suspension with downward speed");
		final double y = target.getY();
		target.travel(Vec3.ZERO);
		// One travel tick must drop the target about 0.8 blocks and leave it falling faster than
		// before, because gravity keeps acting.
		this.report.check(y - target.getY() >= 0.79999999D && target.getDeltaMovement().y < -0.800D,
				"Slammed enemy really falls rapidly and vanilla gravity continues accelerating it");
		target.setOnGround(true);
		target.setDeltaMovement(Vec3.ZERO);
		// slamDown on a grounded target must leave its velocity at zero.
		EnemyAirSuspension.slamDown(target);
		this.report.check(target.getDeltaMovement().equals(Vec3.ZERO),
				"Grounded enemies receive no artificial downward impulse");
		} finally {
			ActionController.cancel(player);
			target.discard();
			EnemyAirSuspension.tick(target);
		}
	}

	private void verifyProtocol(final ServerLevel level, final AirPlayer player) {
		// The registry-aware buffer lets the codec write and read identifiers; it is reused for
		// every case and cleared between them.
		final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
		final Identifier dimension = level.dimension().identifier();
		final Identifier weapon = BuiltInRegistries.ITEM.getKey(ModItems.MOOK_WORKSHOP.get());
		try {
			// Round-trips a packet with 30 remaining ticks and one with 0; both must decode equal
			// to what was encoded.
			for (final int remaining : new int[] {30, 0}) {
				final var state = new PlayerAirSupportNetwork.State(
						dimension, player.getUUID(), 3L, remaining, weapon, true);
				PlayerAirSupportNetwork.State.CODEC.encode(buffer, state);
				this.report.check(PlayerAirSupportNetwork.State.CODEC.decode(buffer).equals(state),
						"Air support S2C round-trips owner, world, sequence, weapon and remaining lifetime: ticks=" + remaining);
				buffer.clear();
			}
			// Hand-written packet with an out-of-range remaining duration.
			buffer.writeIdentifier(dimension);
			// The fields are written by hand in the order the codec reads them, with a sequence of
			// 4 and a remaining duration of 201.
			buffer.writeUUID(player.getUUID());
			buffer.writeVarLong(4L);
			buffer.writeVarInt(201);
			buffer.writeIdentifier(weapon);
			buffer.writeBoolean(true);
			boolean rejected = false;
			// Decoding must throw IllegalArgumentException for the 201-tick value; any other
			// exception propagates and ends the scenario.
			try { PlayerAirSupportNetwork.State.CODEC.decode(buffer); }
			catch (final IllegalArgumentException expected) { rejected = true; }
			this.report.check(rejected, "The decoder rejects unbounded air support durations with IllegalArgumentException");

			PlayerAirSupport.stop(player);
			// Feeds a client-bound state to a server-side player; support must stay inactive
			// afterwards.
			PlayerAirSupport.receive(player, new PlayerAirSupportNetwork.State(
					dimension, player.getUUID(), 5L, 30, weapon, true));
			this.report.check(!PlayerAirSupport.active(player),
					"The S2C receiver cannot install movement authority on a server-side player");
		} finally {
			// Releases the pooled Netty buffer even if a check throws.
			buffer.release();
		}
	}

	/**
	 * Returns a player to a known state: no action, support, item use or effects, survival without
	 * flight, Mook in hand, airborne at the given position with no velocity, fall distance or
	 * damage cooldown, and full health.
	 */
	private static void reset(final AirPlayer player, final Vec3 position) {
		// The action is cancelled before support is stopped, so the cancellation cannot leave
		// behind support that stop would otherwise have cleared.
		ActionController.cancel(player);
		PlayerAirSupport.stop(player);
		player.stopUsingItem();
		player.removeAllEffects();
		player.setGameMode(GameType.SURVIVAL);
		player.getAbilities().flying = false;
		player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
		player.setPos(position);
		player.setOnGround(false);
		player.setDeltaMovement(Vec3.ZERO);
		player.fallDistance = 0.0D;
		player.setHealth(100.0F);
		player.invulnerableTime = 0;
	}
}
