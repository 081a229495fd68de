/*
 * Drives the Yang sword through the real action controller on a live server level, and reports
 * each expectation to a shared verification report. A fake player and a 1000-health cow stand two
 * blocks apart. verify plays every branch length from one to four strokes and checks contact
 * timing, damage, snapshots, natural ending and weapon-switch cancel. It then checks hitbox
 * geometry, the shared defense checks and corrosion. Every check uses game-tick timestamps derived
 * from authored seconds times 20 divided by the 1.4 clock, and the finally block removes
 * controller state, player data and both entities.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.SwingRange;
import dev.carmen.combat.ThrustRange;
import dev.carmen.combat.YangSwordWeaponActions;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ActionTimeline;
import dev.carmen.core.combat.YangSwordAttackDefinition;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeYangSwordVerification {
	/**
	 * Collects every pass/fail result; this class only adds checks and never reads the report
	 * back.
	 */
	private final FrameworkRuntimeVerification report;

	RuntimeYangSwordVerification(FrameworkRuntimeVerification report) {
		this.report = report;
	}

	/**
	 * Fake player whose attack charge can be forced full, so each scripted contact deals full
	 * damage.
	 */
	private static final class YangPlayer extends FakePlayer {
		YangPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "[PM-Yang]"));
		}

		void charge() {
			// The vanilla attack-strength scale grows with this ticker, so a large value makes the
			// next contact count as fully charged.
			attackStrengthTicker = 1000;
		}

		@Override
		public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
			return false;
		}
	}

	/**
	 * Each scenario starts from ActionController.cancel, so leftover playback from an earlier one
	 * cannot shift stage timing.
	 */
	void verify(ServerLevel level) {
		YangPlayer player = new YangPlayer(level);
		Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
		ActionInput press = new ActionInput(ActionInput.Button.ATTACK, true);
		ActionInput release = new ActionInput(ActionInput.Button.ATTACK, false);
		try {
			player.setPos(120.5, level.getMaxY() - 20, 48.5);
			player.setYRot(0);
			player.setXRot(0);
			player.setOnGround(true);
			target.setPos(player.position().add(0, 0, 2));
			target.setNoAi(true);
			target.setNoGravity(true);
			target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
			target.setHealth(1000);
			// Loading the chunk first lets addFreshEntity place the target where the melee query
			// can find it.
			level.getChunkAt(target.blockPosition());
			report.check(level.addFreshEntity(target), "Yang target participates in the real melee query");
			ItemStack offhand = new ItemStack(Items.STICK);
			player.setItemInHand(InteractionHand.OFF_HAND, offhand);
			for (int count = 1; count <= 4; count++) {
				ActionController.cancel(player);
				player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
				// Attack speed becomes 2, 4, 6 and 8 across the loop while the clock must stay at
				// 1.4, which proves the attribute is ignored.
				player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(count * 2);
				target.setPos(player.position().add(0, 0, 2));
				target.setHealth(1000);
				double start = level.getGameTime();
				ActionController.input(player, press, start);
				ActionController.input(player, release, start + .01);
				double speed = YangSwordAttackDefinition.ACTION.baseSpeed();
				report.check(ActionController.snapshot(player) != null && ActionController.snapshot(player).speed() == 1.4,
						"Yang uses the 1.4x clock independently of attack-speed attributes");
				// Pressing again before each earlier stroke's contact queues the next branch, so
				// iteration count-1 ends on stroke count-1.
				for (int i = 0; i < count - 1; i++) {
					ActionController.input(player, press, start + 1);
					ActionController.input(player, release, start + 1.01);
					hit(player, target, start, i);
					// Seconds become ticks as seconds×20/speed; for example, 0.7 s at 1.4 speed is
					// 10 ticks.
					start += YangSwordAttackDefinition.BRANCH_SECONDS.get(i) * 20 / speed;
					ActionController.advance(player, start + .001);
				}
				ActionNetwork.State state = ActionController.snapshot(player);
				// Rebuilding a timeline from only the snapshot's starts and speed mirrors what an
				// observer receives. It must name the same stroke just after the last start.
				ActionTimeline remote = ActionTimeline.restore(YangSwordAttackDefinition.ACTION, state.starts(),
						state.speed());
				report.check(state.starts().size() == count
						&& remote.stageId(start + .01).equals(YangSwordAttackDefinition.STROKES.get(count - 1)),
						"Yang accepted presses and observer snapshot select the same stroke");
				hit(player, target, start, count - 1);
				float health = target.getHealth();
				// The final stage's authored duration, converted to ticks, marks where playback
				// must end. The checks at end±0.001 bracket that boundary.
				double end = start
						+ YangSwordAttackDefinition.ACTION.stages().get(count - 1).duration() * 20 / speed;
				ActionController.advance(player, end - .001);
				report.check(ActionController.snapshot(player) != null,
						"Yang retains the full stop return at the accelerated clock");
				ActionController.advance(player, end + .001);
				report.check(ActionController.snapshot(player) == null,
						"Yang naturally returns to back carry after each stop branch");
				// Comparing the offhand by identity confirms the stick put in at setup is the same
				// stack, not a copy.
				report.check(target.getHealth() == health && player.getOffhandItem() == offhand,
						"Yang recovery cannot repeat damage or replace the real offhand");
			}
			double start = level.getGameTime();
			ActionController.input(player, press, start);
			// Switching the main hand mid-playback must clear the snapshot within one tick of
			// advancing.
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
			ActionController.advance(player, start + 1);
			report.check(ActionController.snapshot(player) == null,
					"Switching away cancels Yang playback and releases the segmented attack pose");
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
			geometry(player);
			// The shared defense checks run on this same player and target, with the sword
			// re-equipped.
			new RuntimeMimicryVerification(report).verifyDefense(player, target, level.getGameTime(), false);
			verifyCorrosion(player, target);
		} finally {
			ActionController.cancel(player);
			PlayerDataManager.forget(player);
			target.discard();
			player.discard();
		}
	}

	private void verifyCorrosion(YangPlayer player, LivingEntity target) {
		// Gives the player a Yang fixer profile and the data entries the corrosion rule reads.
		PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer",
				Map.of("carmen:fixer/", "yang"),
				Map.of("carmen:index", Map.of(), "carmen:yang_bismok", Map.of())));
		// Three blessing stacks must not corrode and four must, which pins the threshold exactly.
		for (int stacks : new int[] { 3, 4 }) {
			player.removeEffect(ModEffects.PRESCRIPT_BLESSING);
			// The amplifier is stacks-1, so amplifier 2 means three stacks and 3 means four.
			player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 600, stacks - 1));
			target.removeEffect(ModEffects.CORROSION);
			ActionController.cancel(player);
			player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.YANG_SWORD.get()));
			player.setYRot(0);
			player.setXRot(0);
			player.setOnGround(true);
			double start = levelTime(player);
			ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, true), start);
			ActionController.input(player, new ActionInput(ActionInput.Button.ATTACK, false), start + .01);
			player.charge();
			// Clearing the hurt cooldown and resetting health lets each pass land fresh damage.
			target.invulnerableTime = 0;
			target.setHealth(1000);
			target.setPos(player.position().add(0, 0, 2));
			ActionController.advance(player,
					start + YangSwordAttackDefinition.HIT_SECONDS.getFirst() * 20 / 1.4 + .001);
			report.check(target.getHealth() < 1000 && target.hasEffect(ModEffects.CORROSION) == stacks > 3,
					"Real greatsword contact applies corrosion only above three blessings");
			if (stacks > 3) {
				// Amplifier 0 is the first level, meaning a single stack.
				report.check(target.getEffect(ModEffects.CORROSION).getAmplifier() == 0,
						"One authored contact applies exactly one corrosion stack");
			}
		}
		target.removeEffect(ModEffects.CORROSION);
		player.removeEffect(ModEffects.PRESCRIPT_BLESSING);
	}

	private static double levelTime(YangPlayer player) {
		return player.level().getGameTime();
	}

	private void hit(YangPlayer player, LivingEntity target, double start, int stage) {
		// Contact tick for a stage uses the fixed 1.4 clock, matching the speed checked in verify.
		double tick = start + YangSwordAttackDefinition.HIT_SECONDS.get(stage) * 20 / 1.4;
		float before = target.getHealth();
		// Stopping 0.0001 tick before contact must leave health untouched.
		ActionController.advance(player, tick - .0001);
		report.check(target.getHealth() == before, "Yang windup does not damage before its authored contact");
		player.charge();
		target.invulnerableTime = 0;
		// Re-placing the target two blocks along +z keeps it in front of the player at yaw 0, even
		// if earlier hits moved it.
		target.setPos(player.position().add(0, 0, 2));
		ActionController.advance(player, tick + .0001);
		// The health lost must equal the stage's authored damage within 0.001.
		report.check(Math.abs(before - target.getHealth()
				- YangSwordAttackDefinition.DAMAGE.get(stage)) < .001, "Yang stage " + stage
				+ " deals its requested base damage through the real pipeline");
		float after = target.getHealth();
		// Advancing past the contact again must not apply it a second time.
		ActionController.advance(player, tick + .001);
		report.check(target.getHealth() == after, "Yang cannot settle the same contact twice");
	}

	private void geometry(YangPlayer player) {
		MeleeRange sweep = YangSwordWeaponActions.SWEEP;
		SwingRange cleave = YangSwordWeaponActions.CLEAVE;
		ThrustRange thrust = YangSwordWeaponActions.THRUST;
		// Aim combinations cover yaw 0 and 67 and pitch 0 and 35, so the sectors must follow the
		// look direction.
		for (float yaw : new float[] { 0, 67 }) {
			for (float pitch : new float[] { 0, 35 }) {
				SweepVolume horizontal = SweepVolume.at(sweep, player.getEyePosition(), yaw, pitch);
				SweepVolume vertical = cleave.at(player.getEyePosition(), yaw, pitch);
				for (SweepVolume volume : List.of(horizontal, vertical)) {
					for (double[] probe : new double[][] {
							{ 3.99, 0, 1 }, { 4.02, 0, 0 }, { 3.9, 59, 1 }, { 3.9, 61, 0 } }) {
						double angle = Math.toRadians(probe[1]);
						// The point lies in the volume's own forward/right plane at the probe's
						// distance and angle.
						Vec3 point = volume.origin().add(volume.forward().scale(probe[0] * Math.cos(angle)))
								.add(volume.right().scale(probe[0] * Math.sin(angle)));
						// A degenerate box inflated by 0.001 acts as a near-point, testing the
						// boundary itself.
						report.check(volume.contains(new AABB(point, point).inflate(.001)) == (probe[2] == 1),
								"Yang horizontal and vertical sectors keep 4-block/120-degree boundaries while aiming");
					}
				}
			}
		}
		// The cylinder starts at the origin and runs 5 blocks along +z.
		ThrustRange.Volume cylinder = thrust.at(Vec3.ZERO, new Vec3(0, 0, 1), 5);
		// These boxes test the rim just inside at radius 0.69, just outside at 0.71, and the
		// capped end beyond z=5.
		report.check(cylinder.contains(new AABB(.690, 0, 4.990, .695, .005, 4.995))
				&& !cylinder.contains(new AABB(.710, 0, 2.000, .720, .010, 2.010))
				&& !cylinder.contains(new AABB(0, 0, 5.010, .010, .010, 5.020)),
				"Yang thrust has a five-block flat end and 0.7-block radial boundary");
	}
}
