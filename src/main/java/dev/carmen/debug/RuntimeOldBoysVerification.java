/*
 * Runs two scenarios against one fake player that holds the Old Boys hammer: a single press that
 * only slams, then two presses that queue the rise behind the slam. Cows stand at fixed points
 * ahead, behind and far off, and their health is compared exactly against the weapon's per-stage
 * base damage. The action's timeline is rebuilt from the controller's snapshot so that each stage
 * tick can be bracketed by 0.001 ticks. The replaced floor blocks are kept in insertion order, and
 * the finally block restores them even when a check throws.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Runs the Old Boys Workshop attack on ATTACK against no-AI cows on a stone floor: the slam alone,
 * then the slam followed by the rising launch. Times are game ticks read from the action's own
 * timeline. The floor and the cows are removed afterwards.
 */
final class RuntimeOldBoysVerification {
	/**
	 * Collects every check; each call pairs a condition with the message shown for it.
	 */
	private final FrameworkRuntimeVerification report;

	RuntimeOldBoysVerification(FrameworkRuntimeVerification report) {
		this.report = report;
	}

	void verify(ServerLevel level) {
		// A local class because its constructor needs the captured level; it exists only to reach
		// the protected attack strength ticker.
		class HammerPlayer extends FakePlayer {
			HammerPlayer() {
				// A random UUID gives each run a profile of its own.
				super(level, new GameProfile(UUID.randomUUID(), "[PM-OldBoys]"));
			}

			void charge() {
				// Sets the ticker far past any cooldown so each attack counts as fully charged,
				// standing in for the time a real player would have waited.
				this.attackStrengthTicker = 1000;
			}
		}
		HammerPlayer player = new HammerPlayer();
		List<Cow> cows = new ArrayList<>();
		// putIfAbsent keeps only the first state seen at a position, so the block that was there
		// before the run is the one restored.
		LinkedHashMap<BlockPos, BlockState> floor = new LinkedHashMap<>();
		OldBoysAttackDefinition config = OldBoysAttackDefinition.INSTANCE;
		ActionInput press = new ActionInput(ActionInput.Button.ATTACK, true);
		// The floor layer is laid one block below this height, and the player and cows all stand
		// at this height.
		double y = level.getMaxY() - 34;
		double start = level.getGameTime();
		// Stage 0 is the slam and stage 1 the rise; each check expects health to drop by exactly
		// these amounts.
		float slam = RolandWeaponDamage.base("old_boys_workshop", 0);
		float rise = RolandWeaponDamage.base("old_boys_workshop", 1);
		try {
			// The slam needs ground to land on; the original blocks are put back in finally.
			for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(84, (int) y - 1, 1), new BlockPos(92, (int) y - 1, 16))) {
				// Loads the chunk before its block is read and replaced.
				level.getChunkAt(pos);
				// betweenClosed reuses one mutable position, so each key must be copied.
				floor.putIfAbsent(pos.immutable(), level.getBlockState(pos));
				level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
			}
			// The centre of the 9 by 16 floor column at x 88.5, near its z 1 edge, so the slam and
			// the rise land on stone.
			player.setPos(88.5, y, 5.5);
			player.setYRot(0.0F);
			player.setXRot(0.0F);
			player.setOnGround(true);
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.OLD_BOYS_WORKSHOP.get()));
			// Yaw 0 faces +z, so the slam centre lies slamForwardOffset ahead at z 8. The second cow
			// stands behind the player and the third beyond both the slam circle and the rise reach.
			for (double z : new double[] {5.5 + config.slamForwardOffset(), 2.5, 13.5}) {
				Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
				cow.setPos(88.5, y, z);
				// No AI and no gravity keep the cows where they were placed, so the hit circles
				// alone decide which ones are struck.
				cow.setNoAi(true);
				cow.setNoGravity(true);
				// With 1000 health no hit kills, and the exact damage stays comparable.
				cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
				cow.setHealth(1000.0F);
				// A cow that is not added to the level would be missed by the attack's area query.
				report.check(level.addFreshEntity(cow), "Old Boys target enters the real server query");
				cows.add(cow);
			}
			Cow front = cows.get(0);
			Cow rear = cows.get(1);
			Cow far = cows.get(2);
			player.charge();
			// A full-strength vanilla attack on the front cow must leave it untouched while the
			// hammer is held.
			player.attack(front);
			report.check(front.getHealth() == 1000.0F, "Old Boys suppresses the immediate vanilla hit");

			ActionController.input(player, press, start);
			ActionNetwork.State state = ActionController.snapshot(player);
			report.check(state != null && state.action().equals(OldBoysAttackDefinition.ACTION.id()),
					"One press starts the Old Boys attack");
			// Rebuilding the timeline from the snapshot's starts and speed gives the same stage
			// ticks the controller uses.
			ActionTimeline clock = ActionTimeline.restore(OldBoysAttackDefinition.ACTION, state.starts(), state.speed());
			double slamTick = clock.stageTick(0, config.slamHitSeconds());
			// Stepping 0.001 ticks before and after the contact tick pins the hit to that exact
			// moment.
			ActionController.advance(player, slamTick - 0.001);
			report.check(front.getHealth() == 1000.0F, "No Old Boys damage before the slam lands");
			ActionController.advance(player, slamTick + 0.001);
			report.check(front.getHealth() == 1000.0F - slam && rear.getHealth() == 1000.0F && far.getHealth() == 1000.0F,
					"The slam strikes once inside its forward landing circle: "
							+ cows.stream().map(Cow::getHealth).toList());
			// The end of stage 0's duration, when a single press must have finished.
			ActionController.advance(player,
					clock.stageTick(0, OldBoysAttackDefinition.ACTION.stages().getFirst().duration()) + 0.001);
			report.check(ActionController.snapshot(player) == null && front.getHealth() == 1000.0F - slam,
					"A single press ends after its solo recovery without rising");

			for (Cow cow : cows) {
				cow.setHealth(1000.0F);
				// Clears the hurt cooldown from the first run so the cows can take the second
				// run's hits.
				cow.invulnerableTime = 0;
				cow.setDeltaMovement(Vec3.ZERO);
			}
			// Starting 100 ticks later keeps the second run clear of the first run's timings.
			double second = start + 100.0;
			player.charge();
			ActionController.input(player, press, second);
			// One tick after the first press, still inside the slam, so the controller must record
			// a second stage start.
			ActionController.input(player, press, second + 1.0);
			state = ActionController.snapshot(player);
			clock = ActionTimeline.restore(OldBoysAttackDefinition.ACTION, state.starts(), state.speed());
			report.check(state.starts().size() == 2
							&& state.starts().get(1) == clock.stageTick(0, config.transferSeconds()),
					"A second press during the slam queues the rise at the transfer point");
			ActionController.advance(player, clock.stageTick(0, config.slamHitSeconds()) + 0.001);
			report.check(front.getHealth() == 1000.0F - slam, "The queued rise keeps the slam to one hit");
			// No entity ticks run between the two contacts, so the slam's hurt cooldown is cleared
			// by hand, and the attack is recharged as the elapsed time would have.
			front.invulnerableTime = 0;
			player.charge();
			// The rise's contact tick is measured within stage 1, from its own queued start.
			double riseTick = clock.stageTick(1, config.riseHitSeconds());
			ActionController.advance(player, riseTick - 0.001);
			report.check(front.getHealth() == 1000.0F - slam, "The rise waits for its own contact");
			ActionController.advance(player, riseTick + 0.001);
			// An upward motion above 1.0 shows that the rise launched the cow.
			report.check(front.getHealth() == 1000.0F - slam - rise && front.getDeltaMovement().y > 1.0
							&& rear.getHealth() == 1000.0F && far.getHealth() == 1000.0F,
					"The rise strikes ahead and launches the surviving target: "
							+ cows.stream().map(Cow::getHealth).toList() + ", motion=" + front.getDeltaMovement());
			ActionController.advance(player,
					clock.stageTick(1, OldBoysAttackDefinition.ACTION.stages().get(1).duration()) + 0.001);
			report.check(ActionController.snapshot(player) == null && front.getHealth() == 1000.0F - slam - rise,
					"The rise completes the attack without a further hit");
		} finally {
			// Cancels first so that no action keeps running against entities that are about to be
			// discarded.
			ActionController.cancel(player);
			cows.forEach(Cow::discard);
			player.discard();
			// Puts back every saved block.
			floor.forEach(level::setBlockAndUpdate);
		}
	}
}
