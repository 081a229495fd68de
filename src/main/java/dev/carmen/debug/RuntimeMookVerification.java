/*
 * Runs a scripted in-world check of the Mook weapon's two-hit action, a draw cut followed by a
 * closing hit, against live server entities and records each expectation through the shared
 * report. verify spawns two fake players holding the weapon and five stationary 1000-health cows,
 * then drives ActionController with presses, releases and advances to absolute times. Those times
 * are start plus MookAttackDefinition seconds times 20 ticks, divided by the captured speed.
 * Scenarios run in sequence on the same entities, so each resets cow health and invulnerableTime
 * first. The outer finally cancels both players' actions and discards every cow.
 */
package dev.carmen.debug;

import static dev.carmen.core.combat.ActionInput.Button.ATTACK;
import static net.minecraft.world.InteractionHand.MAIN_HAND;
import static net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE;
import static net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_SPEED;
import static net.minecraft.world.entity.ai.attributes.Attributes.MAX_ABSORPTION;
import static net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.MeleeResolver;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.MookAttackDefinition;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeMookVerification {
	/**
	 * Receives the outcome of each check together with its description.
	 */
	private final FrameworkRuntimeVerification report;

	RuntimeMookVerification(FrameworkRuntimeVerification report) {
		this.report = report;
	}

	void verify(ServerLevel level) {
		// Sets the vanilla attack ticker directly, so charge state needs no real ticks. charge
		// gives full strength. halfCharge's value of 2 is confirmed below to yield a scale of
		// exactly .5 at a partial tick of .5.
		class MookPlayer extends FakePlayer {
			MookPlayer() {
				// A random UUID per instance keeps the two fake players distinct, which the
				// ownership scenario depends on.
				super(level, new GameProfile(UUID.randomUUID(), "[PM-Mook]"));
			}

			void charge() {
				attackStrengthTicker = 1_000;
			}

			void halfCharge() {
				attackStrengthTicker = 2;
			}
		}

		MookPlayer player = new MookPlayer();
		MookPlayer other = new MookPlayer();
		List<Cow> cows = new ArrayList<>();
		double y = level.getMaxY() - 20D;
		// Every ActionController time below is an absolute offset from this game time, so
		// scenarios can restart at the same start value.
		double start = level.getGameTime();
		ActionInput press = new ActionInput(ATTACK, true);
		MookAttackDefinition config = MookAttackDefinition.INSTANCE;
		try {
			// Yaw 0 faces +Z, so cows at z 2 are in front and the cow at z -2 is behind.
			for (MookPlayer p : List.of(player, other)) {
				p.setPos(40.5, y, .5);
				p.setYRot(0F);
				p.setXRot(0F);
				p.setOnGround(true);
				p.setItemInHand(MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
			}
			// Index 0 is directly ahead and index 1 is slightly offset ahead. Index 2 is behind,
			// index 3 is five blocks to the side, and index 4 is close ahead but made invulnerable
			// below. Only indexes 0 and 1 are expected to take the cut.
			for (double[] position : new double[][]{{40.5, 2}, {41.3, 2}, {40.5, -2}, {45.5, 2}, {39.7, 2}}) {
				// Loads the chunk before the cow is added, so addFreshEntity places it into a
				// loaded chunk.
				level.getChunkAt(BlockPos.containing(position[0], y, position[1]));
				Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
				cow.setPos(position[0], y + .65, position[1]);
				cow.setNoAi(true);
				cow.setNoGravity(true);
				// 1000 health keeps repeated 12 and 24 damage hits far from killing any fixture.
				cow.getAttribute(MAX_HEALTH).setBaseValue(1_000);
				cow.setHealth(1_000);
				report.check(level.addFreshEntity(cow), "Mook target enters the real server query");
				cows.add(cow);
			}
			Cow first = cows.getFirst();
			float health = first.getHealth();
			cows.get(4).setInvulnerable(true);
			player.charge();
			// With a full charge, the vanilla attack call must leave health unchanged while the
			// Mook is held.
			player.attack(first);
			report.check(first.getHealth() == health, "Mook suppresses immediate vanilla melee");
			ActionController.input(player, press, start);
			// Times just before and just after hitSeconds bracket the cut, showing damage lands
			// exactly at that moment.
			ActionController.advance(player, start + config.hitSeconds() * 20D - .001);
			report.check(first.getHealth() == health, "No damage before the draw cut");
			ActionController.advance(player, start + config.hitSeconds() * 20D + .001);
			report.check(first.getHealth() == health - 12 && cows.get(1).getHealth() == health - 12
					&& cows.subList(2, 5).stream().allMatch(c -> c.getHealth() == health),
					"Draw cut uses the existing sector and captures only successful damage");

			// Moves both victims out of the original sector and turns the player to face away.
			// Closing must still hit them because it reuses the recorded targets. Cow 4 becomes
			// vulnerable to prove closing adds no new targets.
			first.setPos(46, y + .65, 2);
			cows.get(1).setPos(46, y + .65, 3.5);
			player.setYRot(180F);
			report.check(level.getEntity(first.getUUID()) == first
					&& level.getEntity(cows.get(1).getUUID()) == cows.get(1),
					"Moved closing-hit fixtures remain loaded and addressable by UUID");
			cows.get(4).setInvulnerable(false);
			// This second press falls inside the pause window. The checks after it show it neither
			// hits early nor starts a new round.
			ActionController.input(player, press, start + config.pauseStartSeconds() * 20D);
			ActionController.advance(player, start + config.pauseEndSeconds() * 20D);
			report.check(first.getHealth() == health - 12, "Held pre-close pose adds no early second hit");
			ActionController.advance(player, start + config.closeSeconds() * 20D + .001);
			// Closing adds 24 damage, so each victim totals 12 + 24 = 36.
			report.check(first.getHealth() == health - 36 && cows.get(1).getHealth() == health - 36
					&& cows.subList(2, 5).stream().allMatch(c -> c.getHealth() == health),
					"Closing damages the original victims after movement/turning; no new or invulnerable-first targets: "
							+ cows.stream().map(cow -> cow.getHealth()).toList());
			// One tick past attackSeconds the action is over: a null snapshot means nothing is
			// running.
			ActionController.advance(player, start + config.attackSeconds() * 20D + 1D);
			report.check(ActionController.snapshot(player) == null && first.getHealth() == health - 36,
					"Closing occurs once and a busy click cannot start another round");
			for (Cow cow : cows) {
				cow.setHealth(health);
				// Clearing invulnerableTime removes the vanilla hurt cooldown left by the previous
				// hits.
				cow.invulnerableTime = 0;
			}

			first.setPos(40.5, y + .65, 2);
			player.setYRot(0F);
			player.charge();
			// Speed is captured as attribute divided by 4. An attribute of 16 gives speed 4, so
			// each second lasts 20 / 4 = 5 ticks, hence the factor 5. The snapshot must keep speed
			// 4 after the attribute drops back.
			player.getAttribute(ATTACK_SPEED).setBaseValue(16);
			ActionController.input(player, press, start);
			ActionController.advance(player, start + config.hitSeconds() * 5D + .001);
			player.getAttribute(ATTACK_SPEED).setBaseValue(4);
			report.check(ActionController.snapshot(player).speed() == 4,
					"Attack speed is fixed for the whole draw/sheathing action");
			ActionController.advance(player, start + config.closeSeconds() * 5D + .001);
			report.check(first.getHealth() == health - 36, "Fast closing deals its full 24 damage through the first 12-damage hit's normal invulnerability interval");
			// A generic hit is still refused, so closing's bypass of the hurt cooldown applies
			// only to itself.
			report.check(!first.hurtServer(level, level.damageSources().generic(), 1F),
					"Closing damage does not clear invulnerability for ordinary unrelated attacks");
			ActionController.cancel(player);

			first.setHealth(health);
			first.invulnerableTime = 0;
			player.charge();
			player.addEffect(new MobEffectInstance(ModEffects.BASIC_PHYSICAL_ENHANCEMENT, 200, 0));
			ActionController.input(player, press, start);
			ActionController.advance(player, start + config.closeSeconds() * 20D + .001);
			// The enhancement scales both hits by 1.2: 12 × 1.2 = 14.4 and 24 × 1.2 = 28.8,
			// totalling 43.2.
			report.check(Math.abs(first.getHealth() - (health - 43.2F)) < .0001,
					"Both cut and closing retain physical enhancement through the real melee pipeline");
			player.removeEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT);
			ActionController.cancel(player);

			AttributeInstance attack = player.getAttribute(ATTACK_DAMAGE);
			// A .25 total multiplier on base 4 gives 4 × 1.25 = 5, the value checked after
			// closing.
			AttributeModifier modifier = new AttributeModifier(Identifier.parse("carmen:verify_mook_damage"), .25,
					AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
			try {
				attack.setBaseValue(4);
				attack.addTransientModifier(modifier);
				first.setHealth(health);
				first.invulnerableTime = 0;
				player.halfCharge();
				report.check(player.getAttackStrengthScale(.5F) == .5F,
						"Half-charge fixture uses the real vanilla attack ticker");
				ActionController.input(player, press, start);
				ActionController.advance(player, start + config.hitSeconds() * 20D + .001);
				// Raising the base from 1 to 4 lifts the cut from 12 to 15. The multiplier makes
				// that 18.75, and vanilla's half-charge factor 0.2 + 0.8 × 0.5² = 0.4 leaves 7.5.
				report.check(Math.abs(first.getHealth() - (health - 7.5F)) < .0001,
						"Draw damage includes additive attributes, total multipliers and the vanilla half-charge factor");
				// Full charge is restored here, yet closing must still use the half charge
				// captured at the cut. 24 + 3 = 27, × 1.25 = 33.75, × 0.4 = 13.5, for a total of
				// 21.
				player.charge();
				ActionController.advance(player, start + config.closeSeconds() * 20D + .001);
				report.check(Math.abs(first.getHealth() - (health - 21F)) < .0001 && attack.getValue() == 5
						&& MeleeResolver.resolvingStrength(player) == null
						&& MeleeResolver.resolvingSource(player) == null && !MeleeResolver.resolving(player, first),
						"Closing keeps captured half-charge with its own 24 base damage, then restores attributes and damage context");
				ActionController.cancel(player);
				first.setHealth(health);
				first.invulnerableTime = 0;
				player.setItemInHand(MAIN_HAND, new ItemStack(Items.STICK));
				player.charge();
				// A stick carries no extra damage here, so a fully charged vanilla hit deals
				// exactly the attribute value of 5.
				player.attack(first);
				report.check(first.getHealth() == health - 5,
						"An ordinary attack after closing uses only the original player attributes without weapon damage leaking");
			} finally {
				// Restores the base of 1 and removes the modifier even if a check throws, since
				// later scenarios assume the defaults.
				ActionController.cancel(player);
				attack.removeModifier(modifier.id());
				attack.setBaseValue(1);
				player.setItemInHand(MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
			}

			first.setHealth(health);
			first.invulnerableTime = 0;
			// Absorption equal to the cut's 12 damage soaks the whole first hit. Health then drops
			// only by closing's 24.
			first.getAttribute(MAX_ABSORPTION).setBaseValue(12);
			first.setAbsorptionAmount(12F);
			player.charge();
			ActionController.input(player, press, start);
			ActionController.advance(player, start + config.hitSeconds() * 20D + .001);
			report.check(first.getHealth() == health && first.getAbsorptionAmount() == 0F,
					"Absorption can consume the first landed hit");
			ActionController.advance(player, start + config.closeSeconds() * 20D + .001);
			report.check(first.getHealth() == health - 24,
					"A hit absorbed by yellow hearts still records its target for closing");
			ActionController.cancel(player);

			first.setHealth(health);
			first.invulnerableTime = 0;
			player.charge();
			ActionController.input(player, press, start);
			ActionController.advance(player, start + config.hitSeconds() * 20D + .001);
			// Swapping away from the Mook between cut and closing must cancel the action, so
			// health stays at -12.
			player.setItemInHand(MAIN_HAND, new ItemStack(Items.STICK));
			ActionController.advance(player, start + config.closeSeconds() * 20D + .001);
			report.check(ActionController.snapshot(player) == null && first.getHealth() == health - 12,
					"Switching after the cut cancels and discards the pending closing hit");
			player.setItemInHand(MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
			// Turned away from the first cow, the new draw misses it. Health unchanged at -12
			// shows the canceled execution's targets were discarded.
			player.setYRot(90F);
			player.charge();
			ActionController.input(player, press, start);
			ActionController.advance(player, start + config.closeSeconds() * 20D + .001);
			report.check(first.getHealth() == health - 12,
					"A new missed execution cannot reuse the canceled execution's targets");
			ActionController.cancel(player);

			first.setHealth(health);
			first.invulnerableTime = 0;
			player.setYRot(0F);
			player.charge();
			// other faces away from the cows, so its draw records no target. Advancing it through
			// closing must not touch the first player's victim.
			other.setYRot(90F);
			other.charge();
			ActionController.input(player, press, start);
			ActionController.input(other, press, start);
			ActionController.advance(player, start + config.hitSeconds() * 20D + .001);
			ActionController.advance(other, start + config.closeSeconds() * 20D + .001);
			report.check(first.getHealth() == health - 12,
					"Another player's missed draw cannot close the first player's recorded hit");
			ActionController.advance(player, start + config.closeSeconds() * 20D + .001);
			report.check(first.getHealth() == health - 36,
					"The owning execution keeps its independent target list");
			ActionController.cancel(player);
			ActionController.cancel(other);

			ActionInput release = new ActionInput(ATTACK, false);
			// Attribute values 2, 4 and 16 give speeds .5, 1 and 4. Each speed runs once as a tap
			// and once as a hold, with all times divided by speed.
			for (double speed : new double[]{.5, 1, 4}) {
				player.getAttribute(ATTACK_SPEED).setBaseValue(4 * speed);
				for (boolean held : new boolean[]{false, true}) {
					first.setPos(40.5, y + .65, 2);
					first.setHealth(health);
					first.invulnerableTime = 0;
					// Gravity and a downward velocity make both the cow and the player airborne
					// and falling, which the suspension checks rely on.
					first.setNoGravity(false);
					first.setOnGround(false);
					first.setDeltaMovement(0, -.8, 0);
					player.setPos(40.5, y, .5);
					player.setYRot(0F);
					player.setOnGround(false);
					player.setDeltaMovement(0, -.8, 0);
					player.charge();
					ActionController.input(player, press, start);
					double cut = start + config.hitSeconds() * 20D / speed;
					double decision = start + config.followupSeconds() * 20D / speed;
					// Releasing .01 ticks after the press, before the cut, makes this run a tap.
					if (!held) ActionController.input(player, release, start + .01);
					if (!held) report.check(ActionController.snapshot(player).action().equals(MookAttackDefinition.QUICK.id()) && ActionController.snapshot(player).starts().getFirst() == start && ActionController.snapshot(player).speed() == speed,
							"Tap selects quick recovery without restarting the cut or recapturing attack speed");
					ActionController.advance(player, cut);
					// Yaw 0 faces +Z, so the impulse must push the player up at least .3 and
					// forward at least .15.
					report.check(player.getDeltaMovement().y >= .3 && player.getDeltaMovement().z >= .15
							&& EnemyAirSuspension.active(first),
							"Mook cut gives the light-weapon impulse and suspends a successfully marked airborne enemy at speed " + speed);
					report.check(!PlayerAirSupport.active(player),
							"A draw cut has an impulse but no continuous player support before the hold decision");
					// A held run releases only at the decision time, after commitment. A tap just
					// advances to that time.
					if (held) ActionController.input(player, release, decision);
					else ActionController.advance(player, decision);
					report.check(PlayerAirSupport.active(player) == held,
							"Only a held draw authorizes support; releasing after commitment does not cancel it");
					if (held) {
						// From a -1 fall, both the player and the marked cow must be clamped to
						// the same -.035 descent.
						player.setDeltaMovement(0, -1, 0);
						PlayerAirSupport.prepareMovement(player);
						Vec3 movement = EnemyAirSuspension.movement(first, MoverType.SELF, new Vec3(0, -1, 0));
						report.check(player.getDeltaMovement().y == -.035 && movement.y == -.035,
								"Committed player and marked enemy use the same descent limit");
					}
					for (int i = 0; i < 10; i++) EnemyAirSuspension.tick(first);
					// Ten suspension ticks run at every speed, but the outcome is checked only at
					// speeds .5 and 1.
					if (speed <= 1) report.check(EnemyAirSuspension.active(first) == held,
							"Held target support outlasts the ordinary ten-tick hit window without affecting a tap");
					ActionController.advance(player, start + config.closeSeconds() * 20D / speed);
					report.check(first.getHealth() == health - (held ? 36 : 12),
							"Tap has one damage event; committed hold has exactly two, at captured speed " + speed);
					ActionController.advance(player, start + config.attackSeconds() * 20D / speed);
					report.check(!PlayerAirSupport.active(player), "Mook player support ends with complete recovery");
					report.check(!EnemyAirSuspension.active(first),
							"Completed closing does not retain execution-owned enemy support");
					ActionController.cancel(player);
				}
			}
			// Final scenario at speed 1 with the button never released, so the draw commits to
			// holding at the decision time.
			player.getAttribute(ATTACK_SPEED).setBaseValue(4);
			first.setHealth(health);
			first.invulnerableTime = 0;
			first.setOnGround(false);
			player.setOnGround(false);
			player.charge();
			ActionController.input(player, press, start);
			ActionController.advance(player, start + config.followupSeconds() * 20D);
			for (int i = 0; i < 10; i++) EnemyAirSuspension.tick(first);
			report.check(EnemyAirSuspension.active(first), "Fixture retains the held target after ordinary hit control expires");
			player.setItemInHand(MAIN_HAND, new ItemStack(Items.STICK));
			// A weapon change one tick later must drop both the player's and the enemy's air
			// support at once.
			ActionController.advance(player, start + config.followupSeconds() * 20D + 1D);
			report.check(!PlayerAirSupport.active(player) && !EnemyAirSuspension.active(first),
					"Changing weapon immediately invalidates both execution-owned air supports");
		} finally {
			ActionController.cancel(player);
			ActionController.cancel(other);
			cows.forEach(Entity::discard);
		}
	}
}
