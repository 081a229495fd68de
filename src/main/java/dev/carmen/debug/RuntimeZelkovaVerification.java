/*
 * Runs in-server checks of the Zelkova Workshop right-button double chop against a live
 * ServerLevel, recording each expectation through the shared FrameworkRuntimeVerification report.
 * verify first checks the USE binding, then runs each scenario group in a fixed order. Every
 * scenario builds a throwaway Fixture: a fake player holding the Zelkova Workshop and gloves, plus
 * NoAI cows and optional stone blocks. The scenario drives ActionController with explicit tick
 * timestamps relative to the fixture's game time, then closes the fixture so entities, teams and
 * blocks are undone. Times are in ticks throughout, at 20 per second, so the six-second cooldown
 * appears as 120.0.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.CrystalWeaponActions;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.ZelkovaDoubleChop;
import dev.carmen.combat.ZelkovaWeaponActions;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.ZelkovaAttackDefinition;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Runtime server checks for the Zelkova Workshop double chop. */
final class RuntimeZelkovaVerification {
	/**
	 * A USE input with true is a press and with false is a release; ATTACK is only ever pressed
	 * here.
	 */
	private static final ActionInput USE =
			new ActionInput(ActionInput.Button.USE, true);
	private static final ActionInput RELEASE =
			new ActionInput(ActionInput.Button.USE, false);
	private static final ActionInput ATTACK =
			new ActionInput(ActionInput.Button.ATTACK, true);
	/**
	 * Offset in ticks used to probe the instant just before a boundary, e.g. hit - EPSILON must
	 * still leave the contact pending while hit itself resolves it.
	 */
	private static final double EPSILON = 1.0e-4;

	/**
	 * Shared sink for every check; each check pairs a boolean with a message describing the
	 * expected behaviour.
	 */
	private final FrameworkRuntimeVerification report;

	RuntimeZelkovaVerification(FrameworkRuntimeVerification report) {
		this.report = report;
	}

	void verify(ServerLevel level) {
		// Selects the binding for a USE press at index 0 and expects the dedicated double-chop
		// binding, speed-scaled, with a 6.0-second cooldown.
		var binding = WeaponActionRegistry.weapon("zelkova_workshop")
				.select(ActionInput.Button.USE, 0);
		report.check(binding == ZelkovaDoubleChop.BINDING
						&& binding.definition() == ZelkovaWeaponActions.DOUBLE_CHOP
						&& binding.scalesWithAttackSpeed()
						&& binding.cooldownSeconds() == 6.0,
				"Zelkova binds its own scaled right action with a fixed six-second cooldown");
		// Each group opens its own fixtures, so the groups share only the level and its current
		// game time.
		verifyLifecycle(level);
		verifyLeftExclusion(level);
		verifyRangeAndAim(level);
		verifyProtections(level);
		verifySkills(level);
		verifyCancellation(level);
		verifyAirChop(level);
	}

	private void verifyAirChop(ServerLevel level) {
		try (Fixture fixture = new Fixture(level)) {
			fixture.player.setOnGround(false);
			var target = fixture.cow(0.0, 0.0, 2.0);
			// Pressing at now minus the hit delay makes the contact already due, so the tick
			// event, not advance, is what resolves it.
			ActionController.input(fixture.player, USE,
					fixture.now - hitTicks(1.0));
			NeoForge.EVENT_BUS.post(
					new PlayerTickEvent.Pre(fixture.player));
			// 986 is 1000 minus the base damage of 14; the check is made before the player is
			// moved.
			report.check(target.getHealth() == 986.0f,
					"Air chop resolves at the accepted pre-travel player position");
			// Dropping the player four blocks between Pre and Post simulates server travel; health
			// staying at 986 shows the chop is neither lost nor applied a second time.
			fixture.player.setPos(
					fixture.player.position().add(0.0, -4.0, 0.0));
			NeoForge.EVENT_BUS.post(
					new PlayerTickEvent.Post(fixture.player));
			report.check(target.getHealth() == 986.0f,
					"Temporary server travel cannot lose or duplicate the consumed chop");
		}

		try (Fixture fixture = new Fixture(level)) {
			fixture.player.setOnGround(false);
			// A zombie is used instead of a fixture cow so gravity stays on and the tagged NoAI
			// path is exercised.
			var target = EntityType.ZOMBIE.create(
					level, EntitySpawnReason.COMMAND);
			target.setPos(fixture.origin.add(0.0, 0.0, 2.0));
			target.setNoAi(true);
			target.setOnGround(false);
			target.addTag("carmen:combo_test_target");
			target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0);
			target.setHealth(1_000.0f);
			fixture.add(target);
			fixture.hit();
			var y = target.getY();
			// The check expects the Pre event to be canceled while the target still drops more
			// than 0.7 blocks with downward speed beyond 0.8.
			var pre = new EntityTickEvent.Pre(target);
			NeoForge.EVENT_BUS.post(pre);
			NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(target));
			report.check(pre.isCanceled() && target.getY() < y - 0.7
							&& target.getDeltaMovement().y < -0.8,
					"A tagged NoAI target keeps its authoritative stun fall through the complete pre/post tick hooks");
		}

		try (Fixture fixture = new Fixture(level)) {
			fixture.player.setOnGround(false);
			// A falling player at -0.4 shows whether any impulse is applied early, because the
			// velocity must still read exactly -0.4 before contact.
			fixture.player.setDeltaMovement(0.0, -0.4, 0.0);
			var target = fixture.cow(0.0, 0.0, 2.0);
			target.setNoGravity(false);
			target.setOnGround(false);
			// Puts the cow into air suspension first, so the chop must clear that suspension.
			EnemyAirSuspension.applyLightHit(target);
			ActionController.input(fixture.player, USE, fixture.now);
			var hit = fixture.now + hitTicks(1.0);
			ActionController.advance(fixture.player, hit - EPSILON);
			report.check(fixture.player.getDeltaMovement().y == -0.4
							&& target.getHealth() == 1_000.0f,
					"Airborne double chop leaves both impulses pending until contact");
			ActionController.advance(fixture.player, hit);
			// With yaw 0 the player faces +Z, so the forward part of the impulse appears as z =
			// 0.15 next to the upward y = 0.3.
			report.check(fixture.player.getDeltaMovement().y == 0.3
							&& fixture.player.getDeltaMovement().z == 0.15
							&& !PlayerAirSupport.active(fixture.player),
					"Airborne double chop gives one upward and forward player impulse without sustained support");
			report.check(target.getDeltaMovement().y == -0.8
							&& !EnemyAirSuspension.active(target)
							&& hasStatuses(target),
					"A real aerial chop clears suspension and slams down while retaining bleeding and stun");
			var y = target.getY();
			var pre = new EntityTickEvent.Pre(target);
			NeoForge.EVENT_BUS.post(pre);
			report.check(pre.isCanceled() && target.getY() < y - 0.7
							&& target.getDeltaMovement().y < -0.8
							&& hasStatuses(target),
					"Stunned targets actually travel down and accelerate under vanilla gravity without ticking AI");
			// Zeroing velocity and advancing one tick past contact makes any replayed impulse
			// visible as a non-zero vector.
			fixture.player.setDeltaMovement(Vec3.ZERO);
			ActionController.advance(fixture.player, hit + 1.0);
			report.check(fixture.player.getDeltaMovement().equals(Vec3.ZERO),
					"Consumed chop cannot replay the player impulse");

			// Stone two blocks below the target's block gives the forced fall a floor; up to eight
			// Pre ticks are posted until it lands.
			fixture.wall(BlockPos.containing(target.position()).below(2));
			for (int i = 0; i < 8 && !target.onGround(); ++i)
				NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(target));
			report.check(target.onGround()
							&& target.getDeltaMovement().horizontalDistanceSqr() == 0.0
							&& target.getDeltaMovement().y > -0.1
							&& hasStatuses(target),
					"The forced fall collides with terrain and retains ordinary grounded gravity and stun");
		}

		// An invulnerable cow is given upward speed 0.2 so an unwanted slam would show as a
		// changed y velocity.
		try (Fixture fixture = new Fixture(level)) {
			fixture.player.setOnGround(false);
			var immune = fixture.cow(0.0, 0.0, 2.0);
			immune.setNoGravity(false);
			immune.setInvulnerable(true);
			immune.setDeltaMovement(0.0, 0.2, 0.0);
			fixture.hit();
			report.check(fixture.player.getDeltaMovement().y == 0.3
							&& immune.getDeltaMovement().y == 0.2
							&& !hasStatuses(immune),
					"A rejected hit still gives the player's swing impulse but never slams its target");
		}

		// The fixture leaves the player on the ground here, so the player's velocity must stay
		// exactly zero.
		try (Fixture fixture = new Fixture(level)) {
			var target = fixture.cow(0.0, 0.0, 2.0);
			target.setNoGravity(false);
			target.setOnGround(true);
			fixture.hit();
			report.check(fixture.player.getDeltaMovement().equals(Vec3.ZERO)
							&& target.getDeltaMovement().y > -0.8,
					"Grounded players and targets receive no aerial chop impulse");
		}
	}

	private void verifyLifecycle(ServerLevel level) {
		try (Fixture fixture = new Fixture(level)) {
			// The offhand and mainhand stacks are kept by reference so later checks can compare
			// identity and query cooldowns for them.
			var target = fixture.cow(0.0, 0.0, 2.0);
			var gloves = fixture.player.getOffhandItem();
			var weapon = fixture.player.getMainHandItem();
			ActionController.input(fixture.player, USE, fixture.now);
			var state = ActionController.snapshot(fixture.player);
			// One start entry and speed 1.0 follow from the fixture's 4.0 attack speed; the check
			// also expects no damage on the press itself.
			report.check(state != null
							&& state.action().equals(
									ZelkovaAttackDefinition.ACTION.id())
							&& state.starts().size() == 1
							&& state.speed() == 1.0
							&& target.getHealth() == 1_000.0f,
					"One right press raises both weapons with one contact pending and no immediate damage");

			// hit and end are fixed from speed 1.0 here; raising attack speed afterwards must not
			// shift them.
			var hit = fixture.now + hitTicks(1.0);
			var end = fixture.now + durationTicks(1.0);
			fixture.player.getAttribute(Attributes.ATTACK_SPEED)
					.setBaseValue(8.0);
			// ATTACK, a second USE and a RELEASE after the action starts must all leave the
			// snapshot equal to the original state.
			ActionController.input(
					fixture.player, ATTACK, fixture.now + EPSILON);
			ActionController.input(fixture.player, USE, fixture.now + EPSILON);
			ActionController.input(fixture.player, RELEASE, fixture.now + 1.0);
			ActionController.advance(fixture.player, hit - EPSILON);
			report.check(state.equals(
							ActionController.snapshot(fixture.player))
							&& target.getHealth() == 1_000.0f,
					"Both buttons remain exclusive; releasing use and changing speed cannot cancel or advance the captured contact");

			ActionController.advance(fixture.player, hit);
			// Bleeding lasts 160 ticks (8 s) at amplifier 7 (eight stacks, counting from zero),
			// and stun lasts 40 ticks (2 s).
			report.check(target.getHealth() == 986.0f && hasStatuses(target)
							&& target.getEffect(ModEffects.BLEEDING).getDuration()
									== 160
							&& target.getEffect(ModEffects.BLEEDING)
									.getAmplifier() == 7
							&& target.getEffect(ModEffects.STUNNED)
									.getDuration() == 40,
					"The shared base-fourteen contact attaches eight bleeding stacks for eight seconds and two-second stun to its survivor: health="
							+ target.getHealth());
			// Clearing vanilla hurt immunity means a repeated contact would land and lower health,
			// so the next check can detect it.
			target.invulnerableTime = 0;

			// Just before the end the action must still be present and the weapon not yet on
			// cooldown, since the cooldown starts at full recovery.
			ActionController.advance(fixture.player, end - EPSILON);
			report.check(target.getHealth() == 986.0f
							&& ActionController.snapshot(fixture.player)
									!= null
							&& !fixture.player.getCooldowns().isOnCooldown(
									weapon),
					"Repeated advancement cannot double the contact; cooldown waits for full recovery");

			ActionController.advance(fixture.player, end);
			var icons = fixture.player.getCooldowns();
			// Cooldown percent 1.0 at partial tick 0 means freshly started; a new Zelkova stack
			// also reports cooldown, while the gloves do not.
			report.check(ActionController.snapshot(fixture.player) == null
							&& fixture.player.getOffhandItem() == gloves
							&& icons.getCooldownPercent(weapon, 0.0f)
									== 1.0f
							&& icons.isOnCooldown(new ItemStack(
									ModItems.ZELKOVA_WORKSHOP.get()))
							&& !icons.isOnCooldown(gloves),
					"Full recovery starts one shared weapon icon cooldown while preserving the real offhand gloves");

			// Turning to yaw 180 and recharging prepares an ordinary left attack that is not
			// blocked by the right cooldown.
			fixture.player.setYRot(180.0f);
			fixture.player.charge();
			ActionController.input(fixture.player, ATTACK, end + 1.0);
			var left = ActionController.snapshot(fixture.player);
			// Attack speed 8.0 against the fixture's 4.0 baseline gives the expected speed 2.0.
			report.check(left != null
							&& left.action().equals(
									ZelkovaWeaponActions.ACTION.id())
							&& left.speed() == 2.0
							&& icons.isOnCooldown(weapon),
					"The right cooldown permits ordinary left attacks and captures their newly changed attack speed");
			// The icon counter advances only through tick(), independent of ActionController time;
			// 60 of 120 ticks gives 0.5.
			ActionController.advance(fixture.player, end + 40.0);
			for (var i = 0; i < 60; ++i)
				icons.tick();
			report.check(icons.getCooldownPercent(weapon, 0.0f) == 0.5f,
					"The native icon reaches half after sixty of the fixed hundred-twenty ticks");

			var ready = end + 120.0;
			// One epsilon before end + 120 the press is refused, so no snapshot exists.
			ActionController.input(fixture.player, USE, ready - EPSILON);
			report.check(ActionController.snapshot(fixture.player) == null,
					"Independent right cooldown remains active until all hundred-twenty ticks after recovery elapse");
			// Another 60 icon ticks bring the icon to 120 total, so it must no longer report
			// cooldown.
			for (var i = 0; i < 60; ++i)
				icons.tick();
			ActionController.advance(fixture.player, ready);
			report.check(ActionController.snapshot(fixture.player) == null
							&& !icons.isOnCooldown(weapon),
					"An unchanged physical hold sends no new press and never repeats automatically when cooldown expires");
			// At exactly end + 120 a new press starts, using the current speed 2.0.
			ActionController.input(fixture.player, USE, ready);
			report.check(ActionController.snapshot(fixture.player) != null
							&& ActionController.snapshot(fixture.player)
									.speed() == 2.0,
					"A fresh press at the exact cooldown boundary starts a newly speed-scaled double chop");
		}
	}

	private void verifyLeftExclusion(ServerLevel level) {
		try (Fixture fixture = new Fixture(level)) {
			ActionController.input(fixture.player, ATTACK, fixture.now);
			var state = ActionController.snapshot(fixture.player);
			ActionDefinition.Stage first = ZelkovaWeaponActions.ACTION.stages().getFirst();
			// The left swing's length is the sum of the first stage's duration, continue and
			// return seconds times 20; e.g. a 0.5-second sum ends 10 ticks after now.
			var end = fixture.now + (first.duration() + first.continueSeconds()
					+ first.returnSeconds()) * 20.0;
			ActionController.input(fixture.player, USE, end - EPSILON);
			report.check(state.equals(
							ActionController.snapshot(fixture.player)),
					"Right click cannot interrupt even the final recovery instant of a normal left swing");
			ActionController.input(fixture.player, USE, end);
			report.check(ActionController.snapshot(fixture.player).action()
							.equals(ZelkovaAttackDefinition.ACTION.id()),
					"A right click at exact normal-swing completion starts without an artificial extra delay");
		}
	}

	/**
	 * Checks that the paired-weapon cut stays a 3-block, 120-degree sector before testing the
	 * double chop's own shape.
	 */
	private void verifyRangeAndAim(ServerLevel level) {
		report.check(CrystalWeaponActions.CUT.radius() == 3.0
						&& CrystalWeaponActions.CUT.arcDegrees() == 120.0,
				"The ordinary paired-weapon range remains a three-block, hundred-twenty-degree sector");

		try (Fixture fixture = new Fixture(level)) {
			// Offsets are from the player's feet with yaw 0 facing +Z: straight ahead at 2, 3.3
			// and 3.6, to the side, behind, above, below, and above with a 1.0 sideways offset.
			var targets = List.of(
					fixture.cow(0.0, 0.0, 2.0), fixture.cow(0.0, 0.0, 3.3),
					fixture.cow(0.0, 0.0, 3.6), fixture.cow(2.3, 0.0, 1.0),
					fixture.cow(2.6, 0.0, 0.6), fixture.cow(0.0, 0.0, -1.0),
					fixture.cow(0.0, 2.6, 2.0), fixture.cow(0.0, -2.0, 2.0),
					fixture.cow(1.0, 2.1, 2.0));
			fixture.hit();
			for (int i = 0; i < targets.size(); ++i) {
				// Only indices 0, 1, 6 and 7 are expected to lose 14 health: ahead at 2 and 3.3,
				// 2.6 up and 2 down; the others stay at 1000.
				var hit = List.of(0, 1, 6, 7).contains(i);
				report.check(targets.get(i).getHealth() == 1_000 - (hit ? 14 : 0),
						"Double chop uses a vertical sector with a curved end and one-block lateral thickness: fixture="
								+ i + ", health=" + targets.get(i).getHealth());
			}
		}

		// The press happens facing +Z, then the player moves, turns and pitches before contact, so
		// only the final aim should count.
		try (Fixture fixture = new Fixture(level)) {
			var original = fixture.cow(0.0, 0.0, 2.0);
			var turned = fixture.cow(-2.0, 0.0, 0.5);
			var aimed = fixture.cow(-0.52, 3.4, 0.5);
			ActionController.input(fixture.player, USE, fixture.now);
			fixture.player.setPos(fixture.origin.add(0.0, 0.0, 0.5));
			// Yaw 90 faces -X and pitch -75 looks steeply up, which puts the aimed cow, high and
			// slightly toward -X, inside the sector while level targets fall outside.
			fixture.player.setYRot(90.0f);
			fixture.player.setXRot(-75.0f);
			ActionController.advance(fixture.player, fixture.now + hitTicks(1.0));
			report.check(original.getHealth() == 1_000.0f
							&& turned.getHealth() == 1_000.0f
							&& aimed.getHealth() == 986.0f
							&& fixture.player.position().equals(
									fixture.origin.add(0.0, 0.0, 0.5)),
					"Movement, yaw and pitch before impact update the aimed sector without retaining horizontal-front hits");
		}
	}

	private void verifyProtections(ServerLevel level) {
		try (Fixture fixture = new Fixture(level)) {
			// The ally stands directly between the player and the target at 2.5, so the check also
			// shows an allied body does not block the swing.
			var ally = fixture.cow(0.0, 0.0, 1.0);
			fixture.ally(ally);
			var target = fixture.cow(0.0, 0.0, 2.5);
			var invulnerable = fixture.cow(0.6, 0.0, 2.0);
			invulnerable.setInvulnerable(true);
			var absorbed = fixture.cow(-0.7, 0.0, 2.5);
			// Absorption of exactly 14 soaks the whole 14-point chop, so health stays 1000 and
			// absorption drops to 0.
			absorbed.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(14.0);
			absorbed.setAbsorptionAmount(14.0f);
			var killed = fixture.cow(0.7, 0.0, 2.5);
			// Health 5 is below the 14 damage, so this cow dies and must get neither status.
			killed.setHealth(5.0f);
			var protectedPlayer = new ChopPlayer(level);
			protectedPlayer.setPos(fixture.origin.add(-0.6, 0.0, 2.0));
			fixture.add(protectedPlayer);
			// With PvP disabled, canHarmPlayer on the attacker returns false, which is expected to
			// exclude protectedPlayer.
			fixture.player.allowPvp = false;
			var playerHealth = protectedPlayer.getHealth();

			fixture.hit();
			report.check(ally.getHealth() == 1_000.0f
							&& target.getHealth() == 986.0f
							&& invulnerable.getHealth() == 1_000.0f
							&& protectedPlayer.getHealth() == playerHealth
							&& hasStatuses(target)
							&& !hasEitherStatus(ally)
							&& !hasEitherStatus(invulnerable)
							&& !hasEitherStatus(protectedPlayer),
					"Ordinary melee excludes allies, invulnerable and PvP-protected targets; an allied body does not block the area swing");
			report.check(absorbed.getHealth() == 1_000.0f
							&& absorbed.getAbsorptionAmount() == 0.0f
							&& hasStatuses(absorbed)
							&& !killed.isAlive()
							&& !hasEitherStatus(killed),
					"Absorption counts as a landed hit and receives both states; an already killed target receives neither");
		}

		try (Fixture fixture = new Fixture(level)) {
			var target = fixture.cow(0.0, 0.0, 2.5);
			// Three stone blocks stacked one block ahead of the player sit between it and the
			// target at 2.5.
			for (int y = 0; y < 3; ++y)
				fixture.wall(BlockPos.containing(fixture.origin).offset(0, y, 1));
			fixture.hit();
			report.check(target.getHealth() == 1_000.0f
							&& !hasEitherStatus(target),
					"A solid wall protects an otherwise in-range target from paired damage and both attached states");
		}
	}

	private void verifySkills(ServerLevel level) {
		try (Fixture fixture = new Fixture(level)) {
			var target = fixture.cow(0.0, 0.0, 2.0);
			// Both enhancements last 200 ticks, well beyond the contact time.
			fixture.player.addEffect(new MobEffectInstance(
					ModEffects.BASIC_PHYSICAL_ENHANCEMENT, 200));
			fixture.player.addEffect(new MobEffectInstance(
					ModEffects.BASIC_AGILITY_ENHANCEMENT, 200));

			ActionController.input(fixture.player, USE, fixture.now);
			var state = ActionController.snapshot(fixture.player);
			// The check expects agility to set speed to 1.0 × 1.2 = 1.2.
			report.check(Math.abs(state.speed() - 1.2) < 1.0e-8,
					"Ordinary agility multiplies the new action's base speed by one point two");
			// The contact time is recomputed from the scaled speed, e.g. hitTicks(1.2) is the base
			// hit ticks divided by 1.2.
			var hit = fixture.now + hitTicks(state.speed());
			ActionController.advance(fixture.player, hit - EPSILON);
			report.check(target.getHealth() == 1_000.0f,
					"Agility still leaves the actual contact pending until its scaled marker");
			ActionController.advance(fixture.player, hit);
			// 14 × 1.2 = 16.8, so health should read 983.2.
			report.check(Math.abs(target.getHealth() - 983.2f) < EPSILON,
					"Base fourteen passes through ordinary physical enhancement to sixteen point eight damage");
		}
	}

	private void verifyCancellation(ServerLevel level) {
		// Each reason cancels the action in its own way before contact, then checks that the
		// cooldown runs from the cancel time.
		for (var reason : List.of("switch", "replacement", "eligibility")) {
			try (Fixture fixture = new Fixture(level)) {
				var target = fixture.cow(0.0, 0.0, 2.0);
				var weapon = fixture.player.getMainHandItem();
				ActionController.input(fixture.player, USE, fixture.now);
				switch (reason) {
					// Swapping to a stick removes the weapon from the main hand.
					case "switch" -> fixture.player.setItemInHand(
							InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
					// A fresh Zelkova stack is a different stack of the same item.
					case "replacement" -> fixture.player.setItemInHand(
							InteractionHand.MAIN_HAND,
							new ItemStack(ModItems.ZELKOVA_WORKSHOP.get()));
					// Swimming is used as the condition that makes the player ineligible.
					case "eligibility" -> fixture.player.setSwimming(true);
					default -> throw new IllegalArgumentException(reason);
				}
				// Cancellation is observed one tick after the press; the fixed deadline is
				// therefore now + 1 + 120.
				var canceledAt = fixture.now + 1.0;
				ActionController.advance(fixture.player, canceledAt);
				// Restoring the original weapon and dry state ensures the later refusal comes from
				// the cooldown, not from the cancel cause.
				fixture.player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
				fixture.player.setSwimming(false);
				// Advancing past the original end confirms the canceled action does not resume or
				// deal its contact.
				ActionController.advance(fixture.player,
						fixture.now + durationTicks(1.0));
				ActionController.input(fixture.player, USE,
						canceledAt + 120.0 - EPSILON);
				report.check(ActionController.snapshot(fixture.player) == null
								&& target.getHealth() == 1_000.0f
								&& fixture.player.getCooldowns().isOnCooldown(weapon),
						"Cancellation before contact prevents damage and cannot bypass six seconds by "
								+ reason);
				ActionController.input(
						fixture.player, USE, canceledAt + 120.0);
				report.check(ActionController.snapshot(fixture.player) != null
								&& ActionController.snapshot(fixture.player)
										.action().equals(
												ZelkovaAttackDefinition.ACTION.id()),
						"A canceled double chop becomes available at its exact fixed deadline after "
								+ reason);
			}
		}

		// Observes completion five ticks late to check that the cooldown is still counted from the
		// scheduled end.
		try (Fixture fixture = new Fixture(level)) {
			ActionController.input(fixture.player, USE, fixture.now);
			var end = fixture.now + durationTicks(1.0);
			ActionController.advance(fixture.player, end + 5.0);
			// A press one epsilon before end + 120 is refused, yet one at end + 120 starts, not
			// one at end + 125.
			ActionController.input(fixture.player, USE,
					end + 120.0 - EPSILON);
			report.check(ActionController.snapshot(fixture.player) == null,
					"A late completion observation still retains the full originally scheduled cooldown");
			ActionController.input(fixture.player, USE, end + 120.0);
			report.check(ActionController.snapshot(fixture.player) != null,
					"Late server advancement does not append its delay to the action's six-second cooldown");
		}
	}

	/**
	 * Converts the definition's hit time to ticks at the given speed; e.g. a 0.5-second hit is 10
	 * ticks at speed 1.0 and 5 at speed 2.0.
	 */
	private static double hitTicks(double speed) {
		return ZelkovaAttackDefinition.INSTANCE.hitSeconds() * 20.0 / speed;
	}

	/**
	 * Same conversion for the full animation, giving the tick where recovery finishes and the
	 * cooldown is expected to begin.
	 */
	private static double durationTicks(double speed) {
		return ZelkovaAttackDefinition.INSTANCE.animationSeconds() * 20.0 / speed;
	}

	/**
	 * True only when both bleeding and stun are present.
	 */
	private static boolean hasStatuses(LivingEntity target) {
		return target.hasEffect(ModEffects.BLEEDING)
				&& target.hasEffect(ModEffects.STUNNED);
	}

	/**
	 * True when at least one of the two statuses is present, so its negation proves neither was
	 * applied.
	 */
	private static boolean hasEitherStatus(LivingEntity target) {
		return target.hasEffect(ModEffects.BLEEDING)
				|| target.hasEffect(ModEffects.STUNNED);
	}

	/**
	 * Fake player used both as the attacker and as a PvP target, with a switch over whether it may
	 * harm other players.
	 */
	private static final class ChopPlayer extends FakePlayer {
		/**
		 * Read by canHarmPlayer; only verifyProtections sets it to false.
		 */
		boolean allowPvp = true;

		ChopPlayer(ServerLevel level) {
			super(level, new GameProfile(UUID.randomUUID(), "[PM-Zelkova]"));
		}

		/**
		 * A large ticker makes the vanilla attack-strength scale read as fully charged.
		 */
		void charge() {
			attackStrengthTicker = 1_000;
		}

		@Override
		public boolean canHarmPlayer(Player other) {
			return allowPvp;
		}
	}

	/**
	 * Per-scenario world setup; close undoes what it added, so scenarios can reuse the same
	 * origin.
	 */
	private final class Fixture implements AutoCloseable {
		final ServerLevel level;
		final ChopPlayer player;
		final Vec3 origin;
		/**
		 * Game time when the fixture was built; all scenario timestamps are offsets from it.
		 */
		final double now;
		final ArrayList<Entity> entities = new ArrayList<>();
		/**
		 * Keeps the first original state per position, in insertion order, so close can restore
		 * blocks even if wall touches a position twice.
		 */
		final LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
		/**
		 * Set only by ally and removed in close when present.
		 */
		PlayerTeam team;

		Fixture(ServerLevel level) {
			this.level = level;
			player = new ChopPlayer(level);
			// Block centre at x, z = 4.5, twenty blocks below the level's top height.
			origin = new Vec3(4.5, level.getMaxY() - 20, 4.5);
			now = level.getGameTime();
			player.setPos(origin);
			player.setYRot(0.0f);
			player.setXRot(0.0f);
			player.setOnGround(true);
			// Attack speed 4.0 is the baseline at which the checks expect action speed 1.0.
			player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
			player.charge();
			player.setItemInHand(InteractionHand.MAIN_HAND,
					new ItemStack(ModItems.ZELKOVA_WORKSHOP.get()));
			player.setItemInHand(InteractionHand.OFF_HAND,
					new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
			// Loads the chunk at the player's position before entities are spawned there.
			level.getChunkAt(player.blockPosition());
		}

		Cow cow(double x, double y, double z) {
			var target = EntityType.COW.create(
					level, EntitySpawnReason.COMMAND);
			target.setPos(origin.add(x, y, z));
			target.setNoAi(true);
			// NoAI and no gravity keep each cow where it is placed, so hit checks depend only on
			// the sector geometry.
			target.setNoGravity(true);
			target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0);
			target.setHealth(1_000.0f);
			add(target);
			return target;
		}

		void add(Entity entity) {
			level.getChunkAt(entity.blockPosition());
			entities.add(entity);
			// Spawning is itself reported, and the entity must be found again by UUID in the
			// server's entity lookup.
			report.check(level.addFreshEntity(entity)
							&& level.getEntity(entity.getUUID()) == entity,
					"Zelkova fixture enters the real server entity query at "
							+ entity.position());
		}

		void ally(Entity target) {
			// A random eight-character suffix avoids clashing with other teams in the scoreboard.
			team = level.getScoreboard().addPlayerTeam(
					"PMzk" + UUID.randomUUID().toString().substring(0, 8));
			level.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team);
			level.getScoreboard().addPlayerToTeam(target.getScoreboardName(), team);
		}

		void wall(BlockPos pos) {
			saved.putIfAbsent(pos, level.getBlockState(pos));
			level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
		}

		/**
		 * Presses USE at now, then advances exactly to the scaled contact time, leaving the action
		 * in its recovery phase.
		 */
		void hit() {
			ActionController.input(player, USE, now);
			var state = ActionController.snapshot(player);
			report.check(state != null
							&& state.action().equals(
									ZelkovaAttackDefinition.ACTION.id()),
					"An authorized right press starts the dedicated double chop");
			ActionController.advance(
					player, now + hitTicks(state.speed()));
		}

		@Override
		public void close() {
			// Cancels any running action first so nothing resolves against entities that are about
			// to be discarded.
			ActionController.cancel(player);
			if (team != null)
				level.getScoreboard().removePlayerTeam(team);
			entities.forEach(Entity::discard);
			// Puts each saved original block state back, after the entities are gone.
			saved.forEach(level::setBlockAndUpdate);
			player.discard();
		}
	}
}
