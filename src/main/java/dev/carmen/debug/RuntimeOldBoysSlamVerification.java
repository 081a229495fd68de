/*
 * Runs a scripted, in-world check of the hammer slam action against a live ServerLevel and records
 * each expectation through the shared report. verify builds a fake player and a cow on a patched
 * floor 22 blocks under the level's top. It drives USE and ATTACK inputs at chosen game times,
 * advances action time through ActionController, and inspects target health, action snapshots and
 * air-support and dive state. Ground, max-hold, airborne, ledge and item-switch cases run in order
 * on the same two entities, each starting with a cancel and a health reset. A finally block undoes
 * every block and entity change.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.OldBoysSlam;
import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.OldBoysSlamDefinition;
import dev.carmen.registry.ModItems;
import dev.carmen.vfx.GroundSurface;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeOldBoysSlamVerification {
	/**
	 * Receives every pass or fail result through check(condition, message).
	 */
	private final FrameworkRuntimeVerification report;

	RuntimeOldBoysSlamVerification(FrameworkRuntimeVerification report) {
		this.report = report;
	}

	/**
	 * Fake player whose profile gets a fresh random UUID on each construction.
	 */
	private static final class HammerPlayer extends FakePlayer {
		HammerPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "[PM-Slam]"));
		}

		/**
		 * A large attackStrengthTicker makes the attack cooldown read as fully recharged; each
		 * scenario calls this before pressing.
		 */
		void ready() {
			this.attackStrengthTicker = 1000;
		}
	}

	/**
	 * USE-button press and release inputs, shared by every scenario and sent with explicit
	 * game-time stamps.
	 */
	private static final ActionInput PRESS = new ActionInput(ActionInput.Button.USE, true);
	private static final ActionInput RELEASE = new ActionInput(ActionInput.Button.USE, false);

	void verify(ServerLevel level) {
		var player = new HammerPlayer(level);
		var target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
		var slam = OldBoysSlamDefinition.INSTANCE;
		// Game time in ticks; every input and advance is stamped as start plus seconds times 20.
		var start = (double) level.getGameTime();
		var y = level.getMaxY() - 22;
		// Records the original state of each replaced block; putIfAbsent keeps the first state
		// seen, so a position touched twice is still restored to its pre-test block.
		var originals = new LinkedHashMap<BlockPos, BlockState>();
		var cleanupBounds = new AABB(24.0D, y - 2.0D, -16.0D, 57.0D, y + 4.0D, 20.0D);
		// Snapshot of item and experience-orb UUIDs already inside the box, so that cleanup
		// discards only drops created by this run.
		var originalDrops = level.getEntitiesOfClass(Entity.class, cleanupBounds, RuntimeOldBoysSlamVerification::isDrop).stream()
			.map(Entity::getUUID).collect(Collectors.toSet());
		try {
			player.setPos(40.5D, y, 0.5D);
			player.setYRot(0.0F);
			player.setOnGround(true);
			// Yaw 0 faces +Z, so the impact center lies forwardOffset blocks ahead of the player's
			// feet.
			var center = player.position().add(0.0D, 0.0D, slam.forwardOffset());
			var floor = BlockPos.containing(center).below();
			// Loads the chunk before its blocks are read or replaced.
			level.getChunkAt(floor);
			originals.put(floor, level.getBlockState(floor));
			// The obsidian block under the impact center is the shared surface; the last check
			// confirms it is still obsidian.
			level.setBlock(floor, Blocks.OBSIDIAN.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			// Clears a two-high, four-long air corridor along +Z from the player's block, covering
			// the path to the cow at z 3.5.
			for (var horizontal = 0; horizontal <= 3; horizontal++)
				for (var vertical = 0; vertical <= 1; vertical++) {
					var clearance = player.blockPosition().offset(0, vertical, horizontal);
					originals.putIfAbsent(clearance, level.getBlockState(clearance));
					level.setBlock(clearance, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
				}
			// Samples the ground at the impact center; the check expects the obsidian block and a
			// surface height equal to y, the top face of the block below.
			var resolvedSurface = GroundSurface.find(level, center.x, center.z, center.y, 0.55D, 0.75D);
			report.check(resolvedSurface != null && resolvedSurface.block().equals(floor)
					&& resolvedSurface.position().y == (double) y,
				"Charged hammer impacts sample an actual nearby surface instead of skipping their VFX event");
			// A collider ray from 0.75 above the feet to just above the surface must miss, which
			// proves that nothing in the fixture blocks the approach.
			report.check(level.clip(new ClipContext(player.position().add(0.0D, 0.75D, 0.0D),
					resolvedSurface.position().add(0.0D, 0.06D, 0.0D),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()))
				.getType() == net.minecraft.world.phys.HitResult.Type.MISS,
				"Charged hammer fixture has an unobstructed approach to the impact surface");

			player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
				new ItemStack(ModItems.OLD_BOYS_WORKSHOP.get()));
			var gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
			player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, gloves);
			// High attack speed, so that the release check can show the action speed stays at 1.0
			// regardless.
			player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(16.0D);
			target.setPos(40.5D, y, 3.5D);
			target.setNoAi(true);
			// 1000 health keeps the cow alive through each hit, so damage is read as 1000 minus
			// current health.
			target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
			target.setHealth(1000.0F);
			level.getChunkAt(BlockPos.containing(target.position()));
			report.check(level.addFreshEntity(target),
				"Charged hammer fixture enters the actual entity query");
			var visibleTargets = level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(12.0D));
			report.check(visibleTargets.contains(target) && player.hasLineOfSight(target),
				"Charged hammer target is visible to the real loaded query before advancing synthetic action time");

			// Three charge lengths. The release stage begins at max(0.5, seconds) × 20 ticks. For
			// example, 0.1 s releases its input at start+2 but the stage starts at start+10, while
			// 1.5 s starts at start+30.
			for (double seconds : new double[]{0.1D, 1.0D, 1.5D}) {
				ActionController.cancel(player);
				target.setHealth(1000.0F);
				target.invulnerableTime = 0;
				target.setDeltaMovement(Vec3.ZERO);
				player.ready();
				player.setOnGround(true);
				ActionController.input(player, PRESS, start);
				ActionController.input(player, RELEASE, start + seconds * 20.0D);
				var release = start + Math.max(0.5D, seconds) * 20.0D;
				// Stops 0.001 tick short of the release point to prove that preparation deals no
				// damage.
				ActionController.advance(player, release - 0.001D);
				report.check(target.getHealth() == 1000.0F,
					"Ground hammer cannot damage during preparation");
				ActionController.advance(player, release);
				var releaseState = ActionController.snapshot(player);
				report.check(releaseState.action().equals(OldBoysSlamDefinition.RELEASE.id())
						&& releaseState.speed() == 1.0D,
					"Ground release uses fixed game time despite high attack speed");
				// An extra ATTACK press during the release; the later health check expects only
				// one impact's worth of damage.
				ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, true), release + 0.01D);
				// The release stage's time map converts impactSeconds into elapsed seconds; ×20
				// gives ticks, and +0.001 steps just past the impact.
				ActionController.advance(player, release + OldBoysSlamDefinition.RELEASE.stages().getFirst()
					.timeMap().elapsedSeconds(slam.impactSeconds()) * 20.0D + 0.001D);
				// Grounded damage for the chosen charge; the difference must match within 0.001.
				var expected = 1000.0F - slam.damage(seconds, false);
				report.check(Math.abs(target.getHealth() - expected) < 0.001D,
					"Ground impact uses the selected charge exactly once: " + seconds
						+ ", health=" + target.getHealth());
				ActionController.advance(player, release + OldBoysSlamDefinition.RELEASE.stages().getFirst()
					.timeMap().elapsedSeconds(slam.releaseSeconds()) * 20.0D + 0.001D);
				// A null snapshot means the action finished; the offhand must still be the same
				// gloves instance.
				report.check(ActionController.snapshot(player) == null
						&& player.getOffhandItem() == gloves,
					"Complete solo recovery has no rising follow-up and preserves the actual gloves");
			}

			// Max hold: no release input is sent, and advancing to start+30 ticks (1.5 s) must
			// switch the action to RELEASE on its own.
			ActionController.cancel(player);
			target.setHealth(1000.0F);
			target.invulnerableTime = 0;
			target.setPos(40.5D, y, 3.5D);
			player.ready();
			player.setOnGround(true);
			ActionController.input(player, PRESS, start);
			ActionController.advance(player, start + 30.0D);
			report.check(ActionController.snapshot(player).action().equals(OldBoysSlamDefinition.RELEASE.id()),
				"Holding the ground charge automatically releases at one-and-a-half seconds");
			ActionController.advance(player, start + 30.0D + OldBoysSlamDefinition.RELEASE.stages().getFirst()
				.timeMap().elapsedSeconds(slam.impactSeconds()) * 20.0D + 0.001D);
			// The expected value is slam.damage for 2.0 s, an input past the 1.5 s hold limit.
			report.check(Math.abs(target.getHealth() - (1000.0F - slam.damage(2.0D, false))) < 0.001D,
				"Maximum hold completes a ten-block grounded impact through the actual VFX event path");
			ActionController.advance(player, start + 30.0D + OldBoysSlamDefinition.RELEASE.stages().getFirst()
				.timeMap().elapsedSeconds(slam.releaseSeconds()) * 20.0D + 0.001D);
			report.check(ActionController.snapshot(player) == null,
				"Maximum hold completes recovery after the automatically released impact");

			// Air charges: 0.1 and 1.0 s send a release, while 1.5 s relies on the automatic lock
			// at start+30.
			for (double lockSeconds : new double[]{0.1D, 1.0D, 1.5D}) {
				ActionController.cancel(player);
				target.setHealth(1000.0F);
				target.invulnerableTime = 0;
				target.setPos(40.5D, y, 3.5D);
				player.ready();
				player.setOnGround(false);
				player.fallDistance = 0.0D;
				// 0.42 is the vanilla jump velocity; the press must leave it untouched and enable
				// air support without starting the dive.
				player.setDeltaMovement(0.0D, 0.42D, 0.0D);
				ActionController.input(player, PRESS, start);
				report.check(OldBoysSlam.airborne(player) && !OldBoysSlamFall.active(player)
						&& PlayerAirSupport.active(player)
						&& player.getDeltaMovement().y == 0.42D,
					"An ascending air charge preserves its upward motion and supports its later descent without diving");
				if (lockSeconds < 1.5D)
					ActionController.input(player, RELEASE, start + lockSeconds * 20.0D);
				ActionController.advance(player, start + 30.0D);
				report.check(ActionController.snapshot(player).action().equals(OldBoysSlamDefinition.AIR_HOLD.id())
						&& target.getHealth() == 1000.0F && OldBoysSlam.airborne(player)
						&& OldBoysSlamFall.active(player) && !PlayerAirSupport.active(player)
						&& player.getDeltaMovement().y < 0.0D,
					"Air release/max locks power and replaces preparation support with the dive without striking early");
				// Waits 4000 ticks (200 s) before landing. land is expected to return false while
				// the target survives, yet the health check shows the locked strike was applied.
				ActionController.advance(player, start + 4000.0D);
				player.setOnGround(true);
				report.check(!OldBoysSlam.land(player, start + 4000.0D),
					"Surviving targets do not grant fall immunity");
				var expected = 1000.0F - slam.damage(lockSeconds, true);
				report.check(Math.abs(target.getHealth() - expected) < 0.001D
						&& !OldBoysSlam.airborne(player),
					"A long airborne wait preserves the locked power: " + lockSeconds
						+ ", health=" + target.getHealth());
				// A second landing one tick later must return false and leave health unchanged.
				report.check(!OldBoysSlam.land(player, start + 4001.0D)
						&& target.getHealth() == expected,
					"One fall cannot repeat its landed strike");
			}

			// The early release at start+2 ticks (0.1 s) happens on the ground. Stepping off
			// followed by one tick must convert the action into the locked air hold with the dive
			// active.
			ActionController.cancel(player);
			target.invulnerableTime = 0;
			target.setHealth(1000.0F);
			target.setPos(40.5D, y, 3.5D);
			player.ready();
			player.setOnGround(true);
			ActionController.input(player, PRESS, start);
			ActionController.input(player, RELEASE, start + 2.0D);
			player.setOnGround(false);
			OldBoysSlam.tick(player);
			report.check(ActionController.snapshot(player).action().equals(OldBoysSlamDefinition.AIR_HOLD.id())
						&& OldBoysSlamFall.active(player) && !PlayerAirSupport.active(player),
				"A ground early release stays locked when stepping off the edge before minimum charge");
			ActionController.advance(player, start + 30.0D);
			player.setOnGround(true);
			OldBoysSlam.land(player, start + 30.0D);
			// Compared against the fixed value 964, the health after an early-release landing.
			report.check(target.getHealth() == 964.0F,
				"Early release cannot gain charge while falling off a ledge");

			// 20-health target and a press while airborne; a landing one tick later must return
			// true and leave the cow dead.
			ActionController.cancel(player);
			target.invulnerableTime = 0;
			target.setHealth(20.0F);
			target.setPos(40.5D, y, 3.5D);
			player.ready();
			player.setOnGround(false);
			ActionController.input(player, PRESS, start);
			player.setOnGround(true);
			report.check(OldBoysSlam.land(player, start + 1.0D) && !target.isAlive(),
				"Landing before half a second still hits at minimum airborne power and recognizes an animal kill");

			// The charge starts grounded, and then a tick while airborne must join supported
			// airborne preparation without diving.
			ActionController.cancel(player);
			player.ready();
			player.setOnGround(true);
			ActionController.input(player, PRESS, start);
			player.setOnGround(false);
			OldBoysSlam.tick(player);
			report.check(OldBoysSlam.airborne(player) && PlayerAirSupport.active(player)
					&& !OldBoysSlamFall.active(player),
				"Leaving a ledge during a held charge joins the supported airborne preparation");
			// Replacing the hammer with a stick and advancing one tick must clear the action,
			// support and pending landing strike.
			player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
			ActionController.advance(player, start + 1.0D);
			report.check(!OldBoysSlam.airborne(player) && !OldBoysSlam.land(player, start + 2.0D)
					&& ActionController.snapshot(player) == null
					&& !PlayerAirSupport.active(player),
				"Switching the held stack cancels pending landing damage, preparation support and protection");
			report.check(level.getBlockState(floor).is(Blocks.OBSIDIAN),
				"The shared impact surface survives every ground and aerial charge boundary");
		} finally {
			// Cancels the action before discarding entities, then restores blocks in capture order
			// and removes only drops absent from the earlier snapshot.
			ActionController.cancel(player);
			target.discard();
			player.discard();
			originals.forEach((position, state) -> level.setBlock(position, state,
				Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE));
			level.getEntitiesOfClass(Entity.class, cleanupBounds,
					entity -> isDrop(entity) && !originalDrops.contains(entity.getUUID()))
				.forEach(Entity::discard);
		}
	}

	/**
	 * Item entities and experience orbs count as drops.
	 */
	private static boolean isDrop(Entity entity) {
		return entity instanceof ItemEntity || entity instanceof ExperienceOrb;
	}
}
