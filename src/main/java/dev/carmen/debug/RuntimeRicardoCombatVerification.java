/*
 * Runs in-server checks of Ricardo's boss encounter against real entities: arrival after the
 * brothers die, stats and effect immunity, approach and pacing movement, Revenge stacks, combo
 * hits and sounds, phase changes and the mandatory ultimate, parries, the slam hit volume, and
 * rewards and outcomes. Each scenario builds a Fixture, which enters a fresh encounter with its
 * own visitor player and can advance to the point where Ricardo has landed; closing it tears the
 * encounter down. Time moves explicitly, through advanceCombat with absolute game ticks and
 * through step for whole server ticks. Every result goes to the shared report's check calls, and
 * sound and knockback expectations come from temporary event-bus listeners that each scenario
 * removes in a finally block.
 */
package dev.carmen.debug;

import static dev.carmen.debug.RuntimeRicardoArenaVerification.step;
import static dev.carmen.debug.RuntimeRicardoArenaVerification.use;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.RicardoBattle;
import dev.carmen.boss.RicardoFighterEntity;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.RicardoCombatRules;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.HorizontalKnockback;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Combat, defeat and reward verification for Ricardo's encounter. */
final class RuntimeRicardoCombatVerification {
	/**
	 * Sink for every pass or fail result; each check call records one condition with its message.
	 */
	private final FrameworkRuntimeVerification report;

	RuntimeRicardoCombatVerification(FrameworkRuntimeVerification report) {
		this.report = report;
	}

	/**
	 * Entry point. It pins the server difficulty to Normal for the whole run so
	 * difficulty-dependent damage scaling cannot shift the exact health totals the scenarios
	 * expect. The finally block restores the previous difficulty even if a scenario throws.
	 */
	void verify(ServerLevel source) {
		ServerLevel overworld = source.getServer().overworld();
		Difficulty difficulty = overworld.getDifficulty();
		// The count must start at zero so the closing check, which expects zero again, shows that
		// each Fixture released its own encounter rather than reflecting leftovers from earlier
		// work.
		report.check(
				BossChallengeManager.activeCount() == 0,
				"Ricardo combat verification owns its isolated slots"
		);
		try {
			overworld.getServer().setDifficulty(Difficulty.NORMAL, true);
			arrival(overworld);
			statsAndImmunity(overworld);
			approachGate(overworld);
			pacingFacing(overworld);
			revenge(overworld);
			revengeAttacks(overworld);
			combos(overworld);
			attackSounds(overworld);
			phases(overworld);
			phaseTransition(overworld);
			continuousAttacks(overworld);
			parries(overworld);
			slam(overworld);
			verdicts(overworld);
		} finally {
			overworld.getServer().setDifficulty(difficulty, true);
		}
		report.check(
				BossChallengeManager.activeCount() == 0,
				"Ricardo combat verification releases every encounter"
		);
	}

	/**
	 * Runs once with Ricardo and once with the first brother. The attack gate is an inclusive
	 * six-block distance: at 6.01 the actor stays IDLE and its navigation gets a path, and one
	 * tick later at exactly 6.0 it must begin PUNCH or KICK.
	 */
	private void approachGate(ServerLevel world) {
		for (boolean bossStage : List.of(true, false)) {
			try (Fixture f = new Fixture(world, bossStage)) {
				RicardoFighterEntity actor = bossStage
						? f.boss
						: f.battle.actors().getFirst();
				f.place(actor, 6.01D);
				// The decision tick must be past the fixture's ready tick and not before the
				// scheduled attack, so the actor is due to attack and only distance decides the
				// outcome.
				long tick = Math.max(f.readyAt + 1L, actor.nextAttackAt());
				actor.advanceCombat(tick);
				report.check(
						actor.motion() == RicardoCombatRules.Motion.IDLE
								&& !actor.getNavigation().isDone(),
						"Ricardo/brother starts pursuit instead of attacking beyond the reachable stop"
				);

				f.place(actor, 6.0D);
				actor.advanceCombat(tick + 1L);
				report.check(
						actor.motion() == RicardoCombatRules.Motion.PUNCH
								|| actor.motion() == RicardoCombatRules.Motion.KICK,
						"Ricardo/brother starts its combo at the inclusive six-block approach boundary"
				);
			}
		}
	}

	/**
	 * Two encounters run side by side so the spawn check can also confirm that clearing one arena
	 * spawns nothing in the other.
	 */
	private void arrival(ServerLevel world) {
		try (
				Fixture f = new Fixture(world, false);
				Fixture other = new Fixture(world, false)
		) {
			List<RicardoFighterEntity> brothers = f.battle.actors();
			for (int i = 0; i < 3; i++) {
				// Only three of the four brothers die here, and the 80-tick wait is longer than
				// the forty-tick arrival delay, so a spawn driven by elapsed time alone would
				// appear.
				f.damage(brothers.get(i), 100_000.0F);
			}
			step(world, 80L);
			report.check(
					f.battle.boss() == null
							&& f.battle.actors().size() == 4
							&& !f.battle.complete(),
					"Ricardo cannot appear while even one brother survives, regardless of elapsed time"
			);
			f.damage(brothers.getLast(), 100_000.0F);
			// After the fourth death, 40 ticks pass with no boss and the session still FIGHTING.
			// The player is then moved, and one more tick spawns Ricardo, which shows the spawn
			// point is sampled on the spawning tick rather than at the death.
			step(world, 40L);
			report.check(
					f.battle.boss() == null
							&& BossChallengeManager.session(f.player.getUUID()).phase()
							== BossChallengeSession.Phase.FIGHTING,
					"The fourth real death starts a full forty-tick delay without declaring victory"
			);
			f.player.setPos(f.origin.add(7.0D, 1.25D, 6.0D));
			Vec3 sampled = f.player.position();
			step(world, 1L);
			RicardoFighterEntity boss = Objects.requireNonNull(f.battle.boss());
			long start = boss.actionStartedAt();
			// Expected spawn: ten blocks above the sampled player position, phase 2, 1500 health,
			// already in ARRIVAL_SLAM, with the slam target locked at the sampled x and z but at y
			// 65. The other encounter must still have no boss.
			report.check(
					boss.position().distanceTo(sampled.add(0.0D, 10.0D, 0.0D)) < 0.0000001D
							&& boss.phase() == 2
							&& boss.getHealth() == 1500.0F
							&& boss.motion() == RicardoCombatRules.Motion.ARRIVAL_SLAM
							&& Math.abs(boss.animationSeconds(start)
							- 1.9683333333333333D) < 0.000001D
							&& boss.lockedSlamTarget().equals(
							new Vec3(sampled.x, 65.0D, sampled.z)
					)
							&& other.battle.boss() == null,
					"Only the cleared encounter spawns Ricardo ten blocks over the player's latest position, already in the downstroke"
			);

			// Keeps only sound ids with the carmen:ricardo. prefix, skipping null sounds before
			// the registry lookup. The listener is removed in the finally block so it cannot
			// record cues from later scenarios.
			ArrayList<String> sounds = new ArrayList<>();
			Consumer<PlayLevelSoundEvent> listener = event -> {
				if (event.getSound() == null) {
					return;
				}
				String id = BuiltInRegistries.SOUND_EVENT.getKey(
						event.getSound().value()
				).toString();
				if (id.startsWith("carmen:ricardo.")) {
					sounds.add(id);
				}
			};
			NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
			try {
				// Moving the player four blocks sideways after the lock tests that the descent
				// keeps the locked x and z. At start+2 the boss is still above y 65 and the player
				// has taken nothing.
				f.player.setPos(sampled.add(4.0D, 0.0D, 0.0D));
				boss.advanceCombat(start + 2L);
				report.check(
						f.player.getHealth() == 1000.0F
								&& boss.getY() > 65.0D
								&& boss.getX() == sampled.x
								&& boss.getZ() == sampled.z,
						"The opening downstroke descends without retargeting and cannot hit before ground contact"
				);
				// Ticks start+3 and start+4 both run so a repeated hit on the tick after contact
				// would show. The expected result is exactly one 30-point hit (1000 to 970) and a
				// single slam_impact cue.
				boss.advanceCombat(start + 3L);
				boss.advanceCombat(start + 4L);
				report.check(
						f.player.getHealth() == 970.0F
								&& boss.getY() == 65.0D
								&& sounds.equals(List.of("carmen:ricardo.slam_impact")),
						"Arrival hits the bridge once for thirty damage and plays only the downstroke sound: health="
								+ f.player.getHealth()
								+ ", y=" + boss.getY()
								+ ", sounds=" + sounds
				);

				// At the end of the arrival, the boss must be IDLE in phase 2 with the phase-three
				// ultimate still pending, no protection, the health floor at 700, no aura, and a
				// wait of 40 to 60 ticks before its first attack.
				long end = boss.actionEndsAt();
				boss.advanceCombat(end);
				report.check(
						boss.phase() == 2
								&& boss.motion() == RicardoCombatRules.Motion.IDLE
								&& !boss.ultimateFinished()
								&& !boss.transitionProtected()
								&& boss.healthFloor() == 700.0F
								&& boss.auraSeconds(end) == -1.0D
								&& boss.nextAttackAt() - end >= 40L
								&& boss.nextAttackAt() - end <= 60L,
						"Opening recovery enters phase-two pacing without consuming the protected phase-three ultimate"
				);
				// Eighty more ticks must leave actors() at five entries, four brothers plus
				// Ricardo, with the same boss instance.
				step(world, 80L);
				report.check(
						f.battle.actors().size() == 5 && f.battle.boss() == boss,
						"The cleared wave can spawn Ricardo only once"
				);
			} finally {
				NeoForge.EVENT_BUS.unregister(listener);
			}
		}

		// Each case kills all four brothers, then removes the player from the fight in one of
		// three ways before a 42-tick wait, which is longer than the arrival delay. No boss and no
		// completion are expected. The fall case moves the player to y 58, below the y 65 landing
		// level checked above.
		for (String cancel : List.of("exit", "logout", "fall")) {
			try (Fixture f = new Fixture(world, false)) {
				for (RicardoFighterEntity actor : f.battle.actors()) {
					f.damage(actor, 100_000.0F);
				}
				if (cancel.equals("exit")) {
					BossChallengeManager.leaveRicardoArena(f.player);
				} else if (cancel.equals("logout")) {
					BossChallengeManager.logout(f.player);
				} else {
					f.player.setPos(f.player.getX(), 58.0D, f.player.getZ());
				}
				step(world, 42L);
				report.check(
						f.battle.boss() == null && !f.battle.complete(),
						"Leaving during the delay cancels Ricardo's arrival: "
								+ cancel
				);
			}
		}
	}

	/**
	 * f is a boss-stage encounter and other is a second encounter still at the brother stage.
	 * Ricardo's 1500 health is above vanilla's 1024 ceiling for the max-health attribute, so the
	 * check shows the entity holds that value anyway. Each brother must have 300.
	 */
	private void statsAndImmunity(ServerLevel world) {
		try (
				Fixture f = new Fixture(world);
				Fixture other = new Fixture(world, false)
		) {
			report.check(
					f.battle.actors().size() == 5
							&& f.boss.getHealth() == 1500.0F
							&& f.boss.getMaxHealth() == 1500.0F
							&& f.boss.getArmorValue() == 15
							&& other.battle.actors().stream()
							.allMatch(a -> a.getHealth() == 300.0F),
					"Real entities retain the confirmed Boss and four-brother stats beyond vanilla's health attribute cap"
			);
			// With armor 15, a 20-point hit must land but remove less than 20, so health ends
			// strictly between hp-20 and hp.
			float hp = f.boss.getHealth();
			f.damage(f.boss, 20.0F);
			report.check(
					f.boss.getHealth() < hp && f.boss.getHealth() > hp - 20.0F,
					"Armor mitigates actual owner damage"
			);
			// A player attack from the other encounter, made after the hurt cooldown is cleared,
			// must leave health unchanged.
			hp = f.boss.getHealth();
			f.boss.invulnerableTime = 0;
			f.boss.hurtServer(
					f.level,
					other.player.damageSources().playerAttack(other.player),
					100.0F
			);
			report.check(
					f.boss.getHealth() == hp,
					"Another encounter's player cannot damage these actors"
			);

			// Five effects must be refused and three damage-over-time effects accepted. The test
			// is addEffect's boolean return value.
			for (Holder<MobEffect> effect : List.of(
					MobEffects.SLOWNESS,
					MobEffects.POISON,
					ModEffects.STUNNED,
					MobEffects.WEAKNESS,
					ModEffects.RESONANCE
			)) {
				report.check(
						!f.boss.addEffect(new MobEffectInstance(effect, 100)),
						"Ricardo rejects harmful effect: " + effect
				);
			}
			for (DeferredHolder<MobEffect, MobEffect> effect : List.of(
					ModEffects.BURNING,
					ModEffects.BLEEDING,
					ModEffects.CORROSION
			)) {
				report.check(
						f.boss.addEffect(new MobEffectInstance(effect, 100)),
						"Ricardo accepts the specified damage-over-time effect"
				);
			}
			// Effects are cleared first so none of the accepted ones affects this test. A
			// strength-10 knockback from zero velocity must leave velocity at zero, and the shared
			// air-suspension helper must report the boss as immune.
			f.boss.removeAllEffects();
			f.boss.setDeltaMovement(Vec3.ZERO);
			f.boss.knockback(10.0D, 1.0D, 0.0D);
			report.check(
					f.boss.getDeltaMovement().equals(Vec3.ZERO)
							&& EnemyAirSuspension.controlImmune(f.boss),
					"Ricardo resists knockback and shared launch/pull controls"
			);
			report.check(
					other.battle.actors().getFirst().addEffect(
							new MobEffectInstance(MobEffects.SLOWNESS, 100)
					),
					"Brothers retain ordinary status susceptibility"
			);
		}
	}

	/**
	 * Variant 0 tests Ricardo and variant 1 the first brother. Over 24 ticks the player is
	 * repositioned relative to the actor each tick: ticks 1–8 along +z at 3 blocks, ticks 9–16 at
	 * 179 degrees and 6 blocks, and ticks 17–24 at -179 degrees and 1.5 blocks. This gives orbit,
	 * approach and retreat cases around the 3-block pacing radius.
	 */
	private void pacingFacing(ServerLevel world) {
		for (int variant = 0; variant < 2; variant++) {
			try (Fixture f = new Fixture(world, variant == 0)) {
				RicardoFighterEntity actor = variant == 1
						? f.battle.actors().getFirst()
						: f.boss;
				for (int i = 0; i < f.battle.actors().size(); i++) {
					RicardoFighterEntity other = f.battle.actors().get(i);
					if (other != actor) {
						// The other actors are moved at least 20 blocks along x, three blocks
						// apart, so they cannot block paths or act during the measurement.
						other.setPos(f.origin.add(20 + i * 3, 0.0D, 0.0D));
					}
				}
				f.place(actor, 3.0D);
				actor.setNoGravity(false);
				double radius = 3.0D;
				long start = f.readyAt;
				int movingTicks = 0;
				for (int elapsed = 1; elapsed <= 24; elapsed++) {
					double angle = Math.toRadians(
							elapsed <= 8 ? 0.0D : elapsed <= 16 ? 179.0D : -179.0D
					);
					double distance = elapsed <= 8
							? radius
							: elapsed <= 16
							? radius + 3.0D
							: radius * 0.5D;
					Vec3 before = actor.position();
					// The offset (-sin a·d, 0, cos a·d) follows Minecraft's yaw convention, where
					// yaw 0 looks along +z. At a = 179° and d = 6 the player sits at about (-0.10,
					// 0, -6.0) from the actor.
					f.player.setPos(before.add(
							-Math.sin(angle) * distance,
							0.0D,
							Math.cos(angle) * distance
					));
					// Ground state, velocity and navigation are reset on each tick, so every
					// measured tick starts from rest and the path comes only from this tick's
					// advanceCombat.
					actor.setOnGround(true);
					actor.setDeltaMovement(Vec3.ZERO);
					actor.getNavigation().stop();
					actor.advanceCombat(start + elapsed);
					// Yaw is read after advanceCombat has turned toward the player and before the
					// full tick. The error therefore checks that navigation, move control and
					// travel inside tick() do not rotate the actor away.
					float facing = actor.getYRot();
					actor.tick();
					Vec3 travel = actor.position().subtract(before)
							.multiply(1.0D, 0.0D, 1.0D);
					// The move control's wanted x and z, relative to the start position, give the
					// direction the active path asks for. Travel is flattened to the horizontal
					// plane so the two can be compared.
					Vec3 waypoint = new Vec3(
							actor.getMoveControl().getWantedX() - before.x,
							0.0D,
							actor.getMoveControl().getWantedZ() - before.z
					);
					float error = Math.abs(Mth.wrapDegrees(actor.getYRot() - facing));
					report.check(
							actor.motion() == RicardoCombatRules.Motion.IDLE
									&& error < 0.001D
									&& Math.abs(Mth.wrapDegrees(actor.yBodyRot - facing)) < 0.001D
									&& Math.abs(Mth.wrapDegrees(actor.getYHeadRot() - facing)) < 0.001D,
							"Ricardo/brother pacing keeps player facing through a complete navigation/control/travel tick: variant="
									+ variant
									+ ", tick=" + elapsed
									+ ", yaw error=" + error
					);
					boolean moving = travel.horizontalDistance() > 0.01D;
					if (moving) {
						movingTicks++;
					}
					// The ternary binds more loosely than &&, so the navigation-done, zero xxa/zza
					// and no-travel conditions form only the stationary branch. A moving actor
					// must travel within about 2.6 degrees of its waypoint, since the dot product
					// must exceed 0.999.
					report.check(
							moving
									? travel.normalize().dot(waypoint.normalize()) > 0.999D
									: actor.getNavigation().isDone()
							&& actor.xxa == 0.0F
							&& actor.zza == 0.0F
							&& travel.lengthSqr() < 0.00000001D,
							"Pacing follows its active path and clears converted sideways input on arrival: variant="
									+ variant
									+ ", tick=" + elapsed
									+ ", travel=" + travel
									+ ", waypoint=" + waypoint
					);
					// Each eight-tick segment must contain at least one tick of real travel, so an
					// actor that never moves cannot pass the direction check without being tested.
					if (elapsed % 8 == 0) {
						report.check(
								movingTicks > 0,
								"Pacing verification includes actual orbit/approach/retreat travel: variant="
										+ variant
										+ ", segment=" + (elapsed / 8)
						);
						movingTicks = 0;
					}
				}
				// f.start seeds a PUNCH. One tick later there must be no strafe or forward input,
				// and horizontal speed must be below 0.0001 (its square below 1e-8).
				f.start(actor, RicardoCombatRules.Motion.PUNCH);
				actor.tick();
				report.check(
						actor.motion() == RicardoCombatRules.Motion.PUNCH
								&& actor.xxa == 0.0F
								&& actor.zza == 0.0F
								&& actor.getDeltaMovement()
								.horizontalDistanceSqr() < 0.00000001D,
						"Entering an attack clears the pacing inputs and horizontal momentum"
				);
			}
		}
	}

	/**
	 * Runs only entity ticks, which advance effect durations and effect damage, with AI switched
	 * off so mob AI does not act during the extra ticks. The previous no-AI flag is restored in
	 * finally even if a tick throws.
	 */
	private void effectTicks(RicardoFighterEntity actor, int ticks) {
		boolean noAi = actor.isNoAi();
		actor.setNoAi(true);
		try {
			for (int i = 0; i < ticks; i++) {
				actor.tick();
			}
		} finally {
			actor.setNoAi(noAi);
		}
	}

	/**
	 * Armor is zeroed so each 5-point hit measures vulnerability directly. A hit landing with n
	 * earlier stacks removes 5·(1+0.02·n), with n capped at 8: the first hit removes 5.0 and the
	 * ninth 5·1.16 = 5.8. Every landed hit also resets the REVENGE duration to 100 ticks.
	 */
	private void revenge(ServerLevel world) {
		try (Fixture f = new Fixture(world)) {
			f.boss.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
			long origin = f.readyAt;
			long baseline = f.boss.nextAttackAt();
			for (int i = 1; i <= 9; i++) {
				float before = f.boss.getHealth();
				f.damage(f.boss, 5.0F);
				report.check(
						f.boss.revengeStacks() == Math.min(i, 8)
								&& f.boss.getEffect(ModEffects.REVENGE).getDuration() == 100
								&& Math.abs(
								before - f.boss.getHealth()
										- 5.0D * (1.0D
										+ 0.02D
										* Math.min(i - 1, 8))
						) < 0.0003D,
						"A real wound uses pre-hit vulnerability, then adds one capped stack and refreshes five seconds"
				);
			}
			// With eight stacks, the next attack time must equal origin plus revengePacingTicks
			// applied to the 40–60 tick delay at 8 stacks. The deadline is recomputed from the
			// recovery origin, not from the tick of the hit.
			report.check(
					f.boss.nextAttackAt() == origin + RicardoCombatRules
							.revengePacingTicks((int) (baseline - origin), 8)
							&& baseline - origin >= 40L
							&& baseline - origin <= 60L,
					"Eight stacks shorten phase-two pacing by forty percent from the original recovery origin"
			);
			// Duration trace: 25 effect ticks, then a hit that resets the effect to 100; 4 ticks
			// bring it to 96; an invulnerable hit returns false and leaves 96; 95 more ticks reach
			// 1 with 8 stacks still present; one more tick removes it. After that, stacks read 0
			// and advanceCombat must bring back the baseline deadline without a new random roll.
			effectTicks(f.boss, 25);
			f.damage(f.boss, 5.0F);
			report.check(
					f.boss.revengeStacks() == 8
							&& f.boss.getEffect(ModEffects.REVENGE).getDuration() == 100,
					"An additional wound at the cap refreshes the complete shared lifetime"
			);
			effectTicks(f.boss, 4);
			f.boss.setInvulnerable(true);
			boolean blocked = f.damage(f.boss, 5.0F);
			f.boss.setInvulnerable(false);
			report.check(
					!blocked
							&& f.boss.revengeStacks() == 8
							&& f.boss.getEffect(ModEffects.REVENGE).getDuration() == 96,
					"An invulnerable contact neither adds stacks nor refreshes Revenge"
			);
			effectTicks(f.boss, 95);
			report.check(
					f.boss.revengeStacks() == 8
							&& f.boss.getEffect(ModEffects.REVENGE).getDuration() == 1,
					"All eight stacks remain through the last active tick"
			);
			effectTicks(f.boss, 1);
			f.boss.advanceCombat(origin + 1L);
			report.check(
					!f.boss.hasEffect(ModEffects.REVENGE)
							&& f.boss.revengeStacks() == 0
							&& f.boss.nextAttackAt() == baseline,
					"The hundredth effect tick clears all stacks and restores the original pacing deadline without rerolling"
			);
			effectTicks(f.boss, 5);
			report.check(
					!f.boss.hasEffect(ModEffects.REVENGE),
					"Expired hidden weaker stacks cannot return"
			);
			// With 20 absorption and no armor, a 5-point hit takes only absorption (20 to 15) and
			// leaves health unchanged. It still counts as a wound and starts a new single stack.
			f.boss.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0D);
			f.boss.setAbsorptionAmount(20.0F);
			float health = f.boss.getHealth();
			f.damage(f.boss, 5.0F);
			report.check(
					f.boss.getHealth() == health
							&& f.boss.getAbsorptionAmount() == 15.0F
							&& f.boss.revengeStacks() == 1,
					"Real absorption loss after expiry starts a fresh one-stack Revenge"
			);
			f.boss.pauseForExit();
			report.check(
					!f.boss.hasEffect(ModEffects.REVENGE),
					"Encounter exit removes Revenge immediately"
			);
		}

		// A brother at 300 health hit for 5 must end at exactly 295 with no REVENGE effect, so
		// neither stacks nor extra vulnerability apply.
		try (Fixture f = new Fixture(world, false)) {
			RicardoFighterEntity brother = f.battle.actors().getFirst();
			f.damage(brother, 5.0F);
			report.check(
					!brother.hasEffect(ModEffects.REVENGE)
							&& brother.getHealth() == 295.0F,
					"Brothers do not inherit Ricardo's stack generation or vulnerability"
			);
		}

		// Burning at level 1 for 72 effect ticks must give two stacks and 1497.98 health. That
		// matches two 1-point ticks: 1500 − 1.0 − 1.0·1.02, where the first is unscaled and the
		// second is scaled by the stack the first created.
		try (Fixture f = new Fixture(world)) {
			FerventEmotions.applyBurning(f.player, f.boss, 1);
			effectTicks(f.boss, 72);
			report.check(
					f.boss.revengeStacks() == 2
							&& Math.abs(f.boss.getHealth() - 1497.98F) < 0.001D,
					"Actual burning ticks also count as wounds and use the existing vulnerability without disrupting effect iteration"
			);
		}

		// At start+2 the punch has played 0.1 seconds. One stack raises the speed to 1.08, so the
		// next tick adds 0.05 × 1.08 = 0.054 and animationSeconds(start+3) must read 0.154. The
		// player is still at 1000, so no contact was skipped past or repeated.
		try (Fixture f = new Fixture(world)) {
			long start = f.start(f.boss, RicardoCombatRules.Motion.PUNCH);
			f.boss.advanceCombat(start + 2L);
			double before = f.boss.animationSeconds(start + 2L);
			f.damage(f.boss, 1.0F);
			report.check(
					Math.abs(f.boss.animationSeconds(start + 2L) - before)
							< 0.000001D
							&& Math.abs(f.boss.animationSpeed() - 1.08D)
							< 0.000001D,
					"Gaining Revenge during a combo preserves already played animation time"
			);
			f.boss.advanceCombat(start + 3L);
			report.check(
					Math.abs(f.boss.animationSeconds(start + 3L) - 0.154D)
							< 0.000001D
							&& f.player.getHealth() == 1000.0F,
					"Only future animation time accelerates; earlier hits are not replayed or skipped"
			);
		}

		// One hit gives a stack lasting 100 ticks. The 95 + 4 effect ticks leave 1, and the fifth
		// expires it between start+4 and start+5. The value for start+5 is sampled before expiry
		// and must not move afterward, while speed returns to 1.0.
		try (Fixture f = new Fixture(world)) {
			f.damage(f.boss, 1.0F);
			effectTicks(f.boss, 95);
			long start = f.start(f.boss, RicardoCombatRules.Motion.PUNCH);
			effectTicks(f.boss, 4);
			f.boss.advanceCombat(start + 4L);
			double before = f.boss.animationSeconds(start + 5L);
			effectTicks(f.boss, 1);
			f.boss.advanceCombat(start + 5L);
			report.check(
					!f.boss.hasEffect(ModEffects.REVENGE)
							&& f.boss.animationSpeed() == 1.0F
							&& Math.abs(f.boss.animationSeconds(start + 5L) - before)
							< 0.000001D,
					"Natural expiry during an attack restores baseline speed without rewinding its synchronized clock"
			);
			// At start+7 exactly one unscaled 10-point hit must have landed.
			f.boss.advanceCombat(start + 7L);
			report.check(
					f.player.getHealth() == 990.0F,
					"The next contact after expiry uses baseline damage exactly once"
			);
		}
	}

	/**
	 * Each case gets eight 1-point hits for full stacks. Combos must then run at 1 + 0.08·8 = 1.64
	 * speed while the slam stays at 1.0. Damage is scaled in every case: the 45-point combo total
	 * becomes 63 (health 937), and the 30-point slam becomes 42 (958).
	 */
	private void revengeAttacks(ServerLevel world) {
		for (
				RicardoCombatRules.Motion motion : List.of(
						RicardoCombatRules.Motion.PUNCH,
						RicardoCombatRules.Motion.KICK,
						RicardoCombatRules.Motion.SLAM
				)
		) {
			try (Fixture f = new Fixture(world)) {
				for (int i = 0; i < 8; i++) {
					f.damage(f.boss, 1.0F);
				}
				long start;
				// The slam case uses a huge hit to start the transition at readyAt+1, then
				// advances to the transition's end to enter SLAM. The extra 100-point hit must be
				// refused and leave the REVENGE duration unchanged.
				if (motion == RicardoCombatRules.Motion.SLAM) {
					f.damage(f.boss, 100_000.0F);
					start = f.readyAt + 1L;
					f.boss.advanceCombat(start);
					start = f.boss.actionEndsAt();
					f.boss.advanceCombat(start);
					int remaining = f.boss.getEffect(ModEffects.REVENGE)
							.getDuration();
					report.check(
							!f.damage(f.boss, 100.0F)
									&& f.boss.getEffect(ModEffects.REVENGE)
									.getDuration() == remaining,
							"The protected ultimate rejects damage without refreshing Revenge"
					);
				} else {
					start = f.start(f.boss, motion);
				}
				double speed = motion == RicardoCombatRules.Motion.SLAM
						? 1.0D
						: 1.64D;
				report.check(
						Math.abs(f.boss.animationSpeed() - speed) < 0.000001D,
						"Full Revenge accelerates only the two combos; the ultimate retains baseline speed: "
								+ motion
				);
				long end = f.boss.actionEndsAt();
				ArrayList<Long> sounds = new ArrayList<>();
				// A one-element array lets the listener lambda read the current tick offset,
				// because captured locals must be effectively final.
				long[] clock = {0L};
				Consumer<PlayLevelSoundEvent> listener = event -> {
					if (event.getSound() != null
							&& BuiltInRegistries.SOUND_EVENT.getKey(
									event.getSound().value()
							).toString().startsWith("carmen:ricardo.")) {
						sounds.add(clock[0]);
					}
				};
				NeoForge.EVENT_BUS.addListener(
						PlayLevelSoundEvent.class,
						listener
				);
				try {
					// Every tick from start+1 to end runs, so each cue is recorded at its exact
					// offset from start.
					for (long tick = start + 1L; tick <= end; tick++) {
						clock[0] = tick - start;
						f.boss.advanceCombat(tick);
					}
					List<Long> expected = motion == RicardoCombatRules.Motion.PUNCH
							? List.of(4L, 9L, 14L)
							: motion == RicardoCombatRules.Motion.KICK
							? List.of(8L, 15L, 23L)
							: List.of(14L, 41L);
					report.check(
							sounds.equals(expected),
							"Combo audio accelerates while ultimate audio retains baseline cues: "
									+ motion + " " + sounds
					);
					// The duration check requires end − start = ceil(duration(true)·20 / speed).
					// After a slam the boss must already be in a new combo, while a combo must
					// return to IDLE.
					report.check(
							Math.abs(
									f.player.getHealth()
											- (motion == RicardoCombatRules.Motion.SLAM
											? 958
											: 937)
							) < 0.001D
									&& (motion == RicardoCombatRules.Motion.SLAM
									? List.of(
									RicardoCombatRules.Motion.PUNCH,
									RicardoCombatRules.Motion.KICK
							).contains(f.boss.motion())
									: f.boss.motion() == RicardoCombatRules.Motion.IDLE)
									&& end - start == (long) Math.ceil(
									motion.duration(true) * 20.0D / speed
							),
							"Full Revenge scales combo/slam damage but accelerates only combo recovery: "
									+ motion
					);
				} finally {
					NeoForge.EVENT_BUS.unregister(listener);
				}
			}
		}

		// A combo starts with full stacks and then takes a huge hit. At the combo's end the boss
		// must enter TRANSFORM at speed 1.0. SLAM must then begin with zero animation time and end
		// exactly SLAM.ticks(true) later.
		try (Fixture f = new Fixture(world)) {
			for (int i = 0; i < 8; i++) {
				f.damage(f.boss, 1.0F);
			}
			f.start(f.boss, RicardoCombatRules.Motion.PUNCH);
			f.damage(f.boss, 100_000.0F);
			long slamStart = f.boss.actionEndsAt();
			f.boss.advanceCombat(slamStart);
			report.check(
					f.boss.motion() == RicardoCombatRules.Motion.TRANSFORM
							&& f.boss.animationSpeed() == 1.0F,
					"An accelerated combo enters a fixed-speed kneeling charge"
			);
			slamStart = f.boss.actionEndsAt();
			f.boss.advanceCombat(slamStart);
			long slamEnd = slamStart + RicardoCombatRules.Motion.SLAM
					.ticks(true);
			report.check(
					f.boss.motion() == RicardoCombatRules.Motion.SLAM
							&& f.boss.animationSpeed() == 1.0F
							&& f.boss.animationSeconds(slamStart) == 0.0D
							&& f.boss.actionEndsAt() == slamEnd,
					"Transition from an accelerated combo resets the mandatory ultimate to its fixed clock"
			);
			// One hundred effect ticks expire all stacks mid-slam. Animation time must stay at
			// tick/20 (0.25 s at tick 5, 0.30 s at tick 6), and the end tick must not move.
			f.boss.advanceCombat(slamStart + 5L);
			double before = f.boss.animationSeconds(slamStart + 5L);
			effectTicks(f.boss, 100);
			f.boss.advanceCombat(slamStart + 6L);
			report.check(
					!f.boss.hasEffect(ModEffects.REVENGE)
							&& f.boss.animationSpeed() == 1.0F
							&& Math.abs(before - (5.0D / 20.0D)) < 0.000001D
							&& Math.abs(
							f.boss.animationSeconds(slamStart + 6L)
									- (6.0D / 20.0D)
					) < 0.000001D
							&& f.boss.actionEndsAt() == slamEnd,
					"Revenge expiry during the ultimate cannot change its progress or completion time"
			);
		}
	}

	/**
	 * Four cases: Ricardo and the second brother, each with PUNCH and KICK. For strike i the
	 * player stands 5, 1 or 8 blocks away, and the expected lunge is 4, 0 or 5 blocks. That keeps
	 * a one-block gap when the gap can be reached and caps travel at 5 when the target is 8 away.
	 */
	private void combos(ServerLevel world) {
		for (boolean boss : List.of(true, false)) {
			for (RicardoCombatRules.Motion motion : List.of(
					RicardoCombatRules.Motion.PUNCH,
					RicardoCombatRules.Motion.KICK
			)) {
				try (Fixture f = new Fixture(world, boss)) {
					RicardoFighterEntity actor = boss
							? f.boss
							: f.battle.actors().get(1);
					f.place(actor, 5.0D);
					ArrayList<Float> strengths = new ArrayList<>();
					// Registered at LOWEST priority so the recorded strength is the value left
					// after other listeners have run. Only knockback on the fixture's player is
					// kept.
					Consumer<LivingKnockBackEvent> listener = e -> {
						if (e.getEntity() == f.player) {
							strengths.add(e.getStrength());
						}
					};
					NeoForge.EVENT_BUS.addListener(
							EventPriority.LOWEST,
							listener
					);
					try {
						long start = f.start(actor, motion);
						float expected = 1000.0F;
						RicardoCombatRules.Strike[] strikes = RicardoCombatRules
								.strikes(motion, boss);
						double[] separations = {5.0D, 1.0D, 8.0D};
						double[] travels = {4.0D, 0.0D, 5.0D};
						for (int i = 0; i < strikes.length; i++) {
							RicardoCombatRules.Strike strike = strikes[i];
							Vec3 before = actor.position();
							f.player.setPos(
									before.add(0.0D, 0.0D, separations[i])
							);
							// The contact tick is the strike's hit time in seconds times 20,
							// rounded up. Calling advanceCombat again on the same tick checks that
							// one strike cannot land twice.
							long contact = start + (long) Math.ceil(
									strike.hit() * 20.0D
							);
							actor.advanceCombat(contact);
							expected -= strike.damage();
							report.check(
									Math.abs(
											actor.position().distanceTo(before)
													- travels[i]
									) < 0.00001D
											&& f.player.getHealth() == expected,
									"An elastic, near or capped lunge preserves the one-block stop and one authored hit: "
											+ boss + "/" + motion + "/" + i
							);
							actor.advanceCombat(contact);
							report.check(
									f.player.getHealth() == expected,
									"Repeated contact ticks cannot double hit"
							);
						}
						// The combo must still be active at end−1 and turn IDLE only at start +
						// ticks. From that end tick, the cooldown must fall within
						// [minimumCooldown, minimumCooldown + cooldownSpread] for phase 2.
						long end = start + motion.ticks(boss);
						actor.advanceCombat(end - 1L);
						report.check(
								actor.motion() == motion,
								"Final recovery remains active until the authored end"
						);
						actor.advanceCombat(end);
						long delay = actor.nextAttackAt() - end;
						report.check(
								actor.motion() == RicardoCombatRules.Motion.IDLE
										&& delay >= RicardoCombatRules.minimumCooldown(2, boss)
										&& delay <= RicardoCombatRules.minimumCooldown(2, boss)
										+ RicardoCombatRules.cooldownSpread(2, boss),
								"Cooldown starts after full combo recovery"
						);
						// There must be one knockback event per strike, each 0.80 for Ricardo and
						// 0.40 for brothers.
						report.check(
								strengths.size() == strikes.length
										&& strengths.stream().allMatch(
										s -> Math.abs(
												s - (boss ? 0.80F : 0.40F)
										) < 0.000001D
								),
								"Every Ricardo combo hit doubles actual knockback; brothers keep the baseline"
						);
					} finally {
						NeoForge.EVENT_BUS.unregister(listener);
					}
				}
			}
		}

		// The distance is the diagonal of the phase-two pacing distance and 1.2, the far edge of
		// the pacing orbit. A punch must still start from there.
		try (Fixture f = new Fixture(world)) {
			f.place(
					f.boss,
					Math.hypot(
							RicardoCombatRules.pacingDistance(2),
							1.2D
					)
			);
			f.start(f.boss, RicardoCombatRules.Motion.PUNCH);
			report.check(
					f.boss.motion() == RicardoCombatRules.Motion.PUNCH,
					"The three-block pacing orbit remains inside the real attack reach"
			);
		}

		// The kick starts 6 blocks away with the player at 8. At tick 11 the lunge is under way,
		// and the player is then moved to 2 blocks. By tick 13 the boss has passed the player,
		// with its z beyond the player's, yet one 10-point hit lands, so the swept path counts and
		// not only the end point.
		try (Fixture f = new Fixture(world)) {
			f.place(f.boss, 6.0D);
			long start = f.start(f.boss, RicardoCombatRules.Motion.KICK);
			f.player.setPos(f.origin.add(0.0D, 0.0D, 8.0D));
			f.boss.advanceCombat(start + 11L);
			f.player.setPos(f.origin.add(0.0D, 0.0D, 2.0D));
			f.boss.advanceCombat(start + 13L);
			report.check(
					f.player.getHealth() == 990.0F
							&& f.boss.getZ() > f.player.getZ(),
					"Hit detection covers the collision-resolved path behind the final position"
			);
		}
	}

	/**
	 * One captured positioned sound: id (prefix stripped or kept, depending on the listener), tick
	 * offset, category, volume, pitch and world position.
	 */
	private record Played(
			String id,
			long tick,
			SoundSource source,
			float volume,
			float pitch,
			Vec3 position
	) {
	}

	/**
	 * One listener serves the whole method and is removed in the outer finally. It keeps only
	 * positioned sounds whose id starts with carmen:ricardo., strips that prefix, and stamps each
	 * with clock[0].
	 */
	private void attackSounds(ServerLevel world) {
		ArrayList<Played> sounds = new ArrayList<>();
		long[] clock = {0L};
		Consumer<PlayLevelSoundEvent> listener = event -> {
			if (event.getSound() == null
					|| !(event
					instanceof PlayLevelSoundEvent.AtPosition at)) {
				return;
			}
			String id = BuiltInRegistries.SOUND_EVENT.getKey(
					event.getSound().value()
			).toString();
			if (id.startsWith("carmen:ricardo.")) {
				sounds.add(new Played(
						id.substring("carmen:ricardo.".length()),
						clock[0],
						event.getSource(),
						event.getNewVolume(),
						event.getNewPitch(),
						at.getPosition()
				));
			}
		};
		NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
		try {
			for (RicardoCombatRules.Motion motion : List.of(
					RicardoCombatRules.Motion.PUNCH,
					RicardoCombatRules.Motion.KICK
			)) {
				for (boolean bossStage : List.of(false, true)) {
					try (Fixture f = new Fixture(world, bossStage)) {
						// In a boss-stage fixture the list also holds the dead brothers, so
						// filtering to living actors leaves only Ricardo. In a brother-stage
						// fixture all four brothers are tested.
						for (RicardoFighterEntity actor : f.battle.actors()
								.stream()
								.filter(LivingEntity::isAlive)
								.toList()) {
							f.place(actor, 3.0D);
							long start = f.start(actor, motion);
							sounds.clear();
							// Moving the player 60 blocks away makes every strike miss, so health
							// stays 1000. canAttack must still be true, so the attack plays out in
							// full.
							f.player.setPos(f.origin.add(60.0D, 0.0D, 0.0D));
							report.check(
									actor.canAttack(f.player),
									"Empty-swing target remains inside the long bridge's active encounter"
							);
							// Each tick is advanced twice to catch duplicate cues. Every new cue
							// must sit one block above the actor's current position.
							for (
									int tick = 1;
									tick <= motion.ticks(actor.isRicardo());
									tick++
							) {
								clock[0] = tick;
								int prior = sounds.size();
								actor.advanceCombat(start + tick);
								actor.advanceCombat(start + tick);
								for (Played cue : sounds.subList(
										prior,
										sounds.size()
								)) {
									report.check(
											cue.position().distanceTo(
													actor.position().add(0.0D, 1.0D, 0.0D)
											) < 0.000001D,
											"Attack audio follows the emitting actor's actual position"
									);
								}
							}
							boolean punch = motion
									== RicardoCombatRules.Motion.PUNCH;
							// Ricardo plays three cues per combo (punch at ticks 6, 15, 23; kick
							// at 12, 25, 38) and a brother plays one (punch at 10, kick at 12).
							// All are HOSTILE with volume and pitch 1.
							List<String> expected = actor.isRicardo()
									? punch
									? List.of("punch_1", "punch_2", "punch_3")
									: List.of("kick_1", "kick_2", "kick_3")
									: List.of(
									punch ? "punch_1" : "kick_1"
							);
							List<Long> ticks = actor.isRicardo()
									? punch
									? List.of(6L, 15L, 23L)
									: List.of(12L, 25L, 38L)
									: List.of(punch ? 10L : 12L);
							report.check(
									sounds.stream().map(Played::id).toList()
											.equals(expected)
											&& sounds.stream().map(Played::tick)
											.toList()
											.equals(ticks)
											&& sounds.stream().allMatch(
											s -> s.source()
													== SoundSource.HOSTILE
													&& s.pitch() == 1.0F
													&& s.volume() == 1.0F
									)
											&& f.player.getHealth() == 1000.0F,
									"Boss/brother empty attacks emit each original once at its lead-in tick, with fixed pitch: "
											+ actor.isRicardo() + "/" + motion
											+ "; heard=" + sounds
											+ "; target health="
											+ f.player.getHealth()
							);
						}
					}
				}
			}

			// sounds is cleared before ultimate(), so the voice emitted when the helper enters
			// SLAM is captured at clock 0. The repeated advanceCombat(start) must not add a second
			// one.
			try (Fixture f = new Fixture(world)) {
				sounds.clear();
				clock[0] = 0L;
				long start = f.ultimate();
				f.boss.advanceCombat(start);
				report.check(
						sounds.size() == 1
								&& sounds.getFirst().id().equals("slam_voice")
								&& sounds.getFirst().tick() == 0L,
						"Korean ultimate track starts exactly once with the action, including its authored lead-in"
				);
				// slam_impact must sit 0.1 above the boss position and other cues 1.0 above it.
				// Cue ticks must be 0, 14 and 41, impact volume 1.5, and the player takes a single
				// 30-point hit.
				for (int tick = 1; tick <= RicardoCombatRules.Motion.SLAM
						.ticks(true); tick++) {
					clock[0] = tick;
					int prior = sounds.size();
					f.boss.advanceCombat(start + tick);
					f.boss.advanceCombat(start + tick);
					for (Played cue : sounds.subList(prior, sounds.size())) {
						report.check(
								cue.position().distanceTo(
										f.boss.position().add(
												0.0D,
												cue.id().equals("slam_impact")
														? 0.1D
														: 1.0D,
												0.0D
										)
								) < 0.000001D,
								"Ultimate charge comes from the actor and downstroke from its ground plane"
						);
					}
				}
				report.check(
						sounds.stream().map(Played::id).toList().equals(
								List.of("slam_voice", "slam_charge", "slam_impact")
						)
								&& sounds.stream().map(Played::tick).toList()
								.equals(List.of(0L, 14L, 41L))
								&& sounds.stream().allMatch(
								s -> s.source() == SoundSource.HOSTILE
										&& s.pitch() == 1.0F
						)
								&& sounds.getLast().volume() == 1.5F
								&& f.player.getHealth() == 970.0F,
						"Ultimate Korean voice, charge and downstroke share the original Timeline; impact audio covers the damage radius"
				);
			}

			// Each case starts a kick, reaches tick 12 where only kick_1 has played, interrupts
			// it, and then jumps straight to the kick's end tick. No later cue may appear.
			for (String cancel : List.of("parry", "death", "exit")) {
				try (Fixture f = new Fixture(world)) {
					long start = f.start(
							f.boss,
							RicardoCombatRules.Motion.KICK
					);
					sounds.clear();
					f.boss.advanceCombat(start + 12L);
					report.check(
							sounds.size() == 1
									&& sounds.getFirst().id().equals("kick_1"),
							"Only the first kick has begun before interruption"
					);
					// Parry setup gives the player data with kali under fixer and a DURANDAL in
					// hand. Two direct onMeleeParried calls plus a USE input make the third parry,
					// which must leave the boss in KNEEL.
					if (cancel.equals("parry")) {
						PlayerDataManager.set(
								f.player,
								new CallOfCarmenPlayerData(
										1,
										Map.of(),
										"carmen:fixer",
										Map.of("carmen:fixer", "kali"),
										Map.of("carmen:kali", Map.of()),
										true,
										true
								)
						);
						f.player.setItemInHand(
								InteractionHand.MAIN_HAND,
								new ItemStack(ModItems.DURANDAL.get())
						);
						f.boss.onMeleeParried(f.player);
						f.boss.onMeleeParried(f.player);
						ActionController.input(
								f.player,
								new ActionInput(
										ActionInput.Button.USE,
										true
								),
								f.level.getGameTime()
						);
					} else if (cancel.equals("death")) {
						f.boss.setHealth(0.0F);
					} else {
						f.boss.pauseForExit();
					}
					f.boss.advanceCombat(
							start + RicardoCombatRules.Motion.KICK.ticks(true)
					);
					report.check(
							sounds.size() == 1
									&& (!cancel.equals("parry")
									|| f.boss.motion()
									== RicardoCombatRules.Motion.KNEEL),
							"Interrupted attacks never backfill later cues, including a third parry during a skipped tick: "
									+ cancel
					);
				}
			}
		} finally {
			NeoForge.EVENT_BUS.unregister(listener);
		}
	}

	/**
	 * The first fixture hits the boss for 230 during pacing. The expected 38–57 window is the
	 * 40–60 tick delay scaled by 0.95, measured from the same origin, which fits one stack.
	 */
	private void phases(ServerLevel world) {
		try (Fixture f = new Fixture(world)) {
			f.damage(f.boss, 230.0F);
			long origin = f.readyAt;
			f.boss.advanceCombat(origin + 1L);
			report.check(
					f.boss.phase() == 2
							&& f.boss.nextAttackAt() - origin >= 38L
							&& f.boss.nextAttackAt() - origin <= 57L,
					"Damage during phase-two pacing preserves the recovery origin and shortens its delay through Revenge"
			);
		}

		// The second fixture follows the change from phase two to three. A 230 hit during a punch
		// drops health below 1300 without a phase change. A huge hit during a kick clamps health
		// at 700 and further damage is refused. The kick's end then starts TRANSFORM in phase 3,
		// followed by SLAM and a combo.
		try (Fixture f = new Fixture(world)) {
			long start = f.start(f.boss, RicardoCombatRules.Motion.PUNCH);
			f.damage(f.boss, 230.0F);
			report.check(
					f.boss.getHealth() < 1300.0F
							&& f.boss.phase() == 2,
					"The removed 1300 threshold cannot interrupt phase-two combat"
			);
			long end = f.boss.actionEndsAt();
			f.boss.advanceCombat(end);
			report.check(
					f.boss.phase() == 2
							&& f.boss.motion() == RicardoCombatRules.Motion.IDLE
							&& f.boss.nextAttackAt() - end >= 38L
							&& f.boss.nextAttackAt() - end <= 57L,
					"Phase two keeps its two-to-three-second interval after accelerated recovery"
			);
			f.place(f.boss, 3.0D);
			start = f.start(f.boss, RicardoCombatRules.Motion.KICK);
			f.damage(f.boss, 100_000.0F);
			report.check(
					f.boss.phase() == 2
							&& f.boss.motion() == RicardoCombatRules.Motion.KICK
							&& f.boss.getHealth() == 700.0F
							&& !f.damage(f.boss, 100.0F),
					"At 700 health the ongoing combo finishes with transition invulnerability"
			);
			end = f.boss.actionEndsAt();
			f.boss.advanceCombat(end);
			report.check(
					f.boss.phase() == 3
							&& f.boss.motion()
							== RicardoCombatRules.Motion.TRANSFORM
							&& !f.damage(f.boss, 100.0F),
					"Phase three starts with a protected kneeling charge"
			);
			f.boss.advanceCombat(f.boss.actionEndsAt());
			report.check(
					f.boss.motion() == RicardoCombatRules.Motion.SLAM
							&& !f.damage(f.boss, 100.0F),
					"Standing and the burst finish before the protected ultimate"
			);
			// At the slam's end a combo starts on the finish tick itself, with nextAttackAt equal
			// to it, and a 20-point hit must land again.
			long finish = f.boss.actionEndsAt();
			f.boss.advanceCombat(finish);
			report.check(
					f.boss.ultimateFinished()
							&& f.boss.nextAttackAt() == finish
							&& f.boss.actionStartedAt() == finish
							&& List.of(
							RicardoCombatRules.Motion.PUNCH,
							RicardoCombatRules.Motion.KICK
					).contains(f.boss.motion())
							&& f.damage(f.boss, 20.0F),
					"Ultimate recovery releases protection and immediately attacks, including with Revenge active"
			);
			// Finishing that combo must start another combo rather than a second TRANSFORM or
			// SLAM, even though health is below 700.
			f.place(f.boss, 3.0D);
			f.boss.advanceCombat(f.boss.actionEndsAt());
			report.check(
					List.of(
							RicardoCombatRules.Motion.PUNCH,
							RicardoCombatRules.Motion.KICK
					).contains(f.boss.motion()),
					"The mandatory ultimate is not repeated by low health"
			);
		}
	}

	/**
	 * Records the kali.change cue and the ricardo slam cues under their full ids. Across every
	 * tick of TRANSFORM plus SLAM, health is held at 700 against any hit, and the aura clock reads
	 * tick/20 across the boundary between the two.
	 */
	private void phaseTransition(ServerLevel world) {
		ArrayList<Played> sounds = new ArrayList<>();
		long[] clock = {0L};
		Consumer<PlayLevelSoundEvent> listener = event -> {
			if (event.getSound() == null
					|| !(event
					instanceof PlayLevelSoundEvent.AtPosition at)) {
				return;
			}
			String id = BuiltInRegistries.SOUND_EVENT.getKey(
					event.getSound().value()
			).toString();
			if (id.equals("carmen:kali.change")
					|| id.startsWith("carmen:ricardo.slam_")) {
				sounds.add(new Played(
						id,
						clock[0],
						event.getSource(),
						event.getNewVolume(),
						event.getNewPitch(),
						at.getPosition()
				));
			}
		};
		NeoForge.EVENT_BUS.addListener(PlayLevelSoundEvent.class, listener);
		try {
			try (Fixture f = new Fixture(world)) {
				f.damage(f.boss, 100_000.0F);
				long start = f.readyAt + 1L;
				f.boss.advanceCombat(start);
				int transition = RicardoCombatRules.Motion.TRANSFORM
						.ticks(true);
				int duration = transition
						+ RicardoCombatRules.Motion.SLAM.ticks(true);
				report.check(
						f.boss.motion() == RicardoCombatRules.Motion.TRANSFORM
								&& f.boss.animationSpeed() == 1.0F
								&& f.boss.auraSeconds(start) == 0.0D
								&& f.battle.actors().stream()
								.filter(a -> !a.isRicardo())
								.allMatch(a -> a.auraSeconds(start) == -1.0D),
						"Only Ricardo begins the synchronized kneeling aura clock"
				);
				sounds.clear();
				// The loop stops at duration − 1, the last SLAM tick; at start+duration the
				// protection and the health floor must both drop. The expected cue ticks are 47,
				// 64, 78 and 105. The last three are 64 + 0, 14 and 41, so SLAM begins 64 ticks
				// after TRANSFORM.
				for (int tick = 1; tick < duration; tick++) {
					clock[0] = tick;
					f.boss.advanceCombat(start + tick);
					f.boss.advanceCombat(start + tick);
					report.check(
							f.boss.transitionProtected()
							&& f.boss.healthFloor() == 700.0F
							&& !f.damage(f.boss, 100_000.0F)
							&& f.boss.getHealth() == 700.0F
							&& !f.boss.ultimateFinished(),
							"No health loss or invulnerability gap from kneeling through full slam recovery, tick "
									+ tick
					);
					report.check(
							f.boss.motion() == (
									tick < transition
											? RicardoCombatRules.Motion.TRANSFORM
											: RicardoCombatRules.Motion.SLAM
									)
							&& Math.abs(
									f.boss.auraSeconds(start + tick)
											- tick / 20.0D
							) < 0.0000001D,
							"The aura survives the exact stand-to-ultimate boundary without restarting"
					);
				}
				report.check(
						sounds.stream().map(Played::tick).toList()
								.equals(List.of(47L, 64L, 78L, 105L))
								&& sounds.stream().map(Played::id).toList()
								.equals(List.of(
										"carmen:kali.change",
										"carmen:ricardo.slam_voice",
										"carmen:ricardo.slam_charge",
										"carmen:ricardo.slam_impact"
								))
								&& sounds.stream().allMatch(
								s -> s.source() == SoundSource.HOSTILE
										&& s.pitch() == 1.0F
						),
						"The original Red Mist sound fires once at the burst, before the unchanged ultimate audio"
				);
				f.boss.advanceCombat(start + duration);
				report.check(
						f.boss.ultimateFinished()
								&& !f.boss.transitionProtected()
								&& f.boss.healthFloor() == 0.0F
								&& f.damage(f.boss, 20.0F)
								&& f.boss.getHealth() < 700.0F
								&& f.boss.auraSeconds(start + duration)
								> 0.0D,
						"Full recovery releases the health floor and invulnerability together while the small aura persists"
				);
				f.boss.pauseForExit();
				report.check(
						f.boss.auraSeconds(start + duration) == -1.0D,
						"Exit immediately clears the persistent aura"
				);
			}

			// A death or an exit right after TRANSFORM begins, followed by a jump to TRANSFORM's
			// end, must produce no cues and leave no aura.
			for (boolean death : List.of(false, true)) {
				try (Fixture f = new Fixture(world)) {
					f.damage(f.boss, 100_000.0F);
					long start = f.readyAt + 1L;
					f.boss.advanceCombat(start);
					sounds.clear();
					if (death) {
						f.boss.setHealth(0.0F);
					} else {
						f.boss.pauseForExit();
					}
					f.boss.advanceCombat(
							start + RicardoCombatRules.Motion.TRANSFORM
									.ticks(true)
					);
					report.check(
							sounds.isEmpty()
									&& f.boss.auraSeconds(start + 100L)
									== -1.0D,
							"Death or encounter cancellation before burst cannot leave aura or delayed transformation audio"
					);
				}
			}
		} finally {
			NeoForge.EVENT_BUS.unregister(listener);
		}
	}

	/**
	 * Runs with 0 and with 8 stacks. The ultimate plays to its end and then stacks are added. Each
	 * of four chained combos must run at 1.0 or 1.64, hold its motion until its end tick, then
	 * start the next combo on that tick, dealing 45·(1+0.05·stacks), i.e. 45 or 63.
	 */
	private void continuousAttacks(ServerLevel world) {
		for (int stacks : List.of(0, 8)) {
			try (Fixture f = new Fixture(world)) {
				f.ultimate();
				long end = f.boss.actionEndsAt();
				f.boss.advanceCombat(end);
				for (int i = 0; i < stacks; i++) {
					f.damage(f.boss, 1.0F);
				}
				ArrayList<Long> sounds = new ArrayList<>();
				// Stamps each cue with the boss's current actionStartedAt. The later check that
				// all three equal start shows the cues belong to the combo being measured.
				Consumer<PlayLevelSoundEvent> listener = event -> {
					if (event.getSound() != null
							&& BuiltInRegistries.SOUND_EVENT.getKey(
									event.getSound().value()
							).toString().startsWith("carmen:ricardo.")) {
						sounds.add(f.boss.actionStartedAt());
					}
				};
				NeoForge.EVENT_BUS.addListener(
						PlayLevelSoundEvent.class,
						listener
				);
				try {
					for (int attack = 0; attack < 4; attack++) {
						f.place(f.boss, 3.0D);
						sounds.clear();
						RicardoCombatRules.Motion motion = f.boss.motion();
						long start = f.boss.actionStartedAt();
						end = f.boss.actionEndsAt();
						float health = f.player.getHealth();
						double speed = stacks == 0
								? 1.0D
								: 1.64D;
						report.check(
								List.of(
										RicardoCombatRules.Motion.PUNCH,
										RicardoCombatRules.Motion.KICK
								).contains(motion)
										&& f.boss.phase() == 3
										&& Math.abs(f.boss.animationSpeed()
										- speed) < 0.000001D,
								"Every phase-three combo inherits the current Revenge speed: "
										+ stacks + "/" + attack
						);
						for (long tick = start + 1L; tick < end; tick++) {
							f.boss.advanceCombat(tick);
						}
						report.check(
								f.boss.motion() == motion
										&& f.boss.actionStartedAt() == start,
								"Continuous offense still plays the full authored recovery"
						);
						f.boss.advanceCombat(end);
						report.check(
								List.of(
										RicardoCombatRules.Motion.PUNCH,
										RicardoCombatRules.Motion.KICK
								).contains(f.boss.motion())
										&& f.boss.actionStartedAt() == end
										&& f.boss.nextAttackAt() == end
										&& f.boss.animationSeconds(end) == 0.0D
										&& f.boss.getNavigation().isDone(),
								"Recovery starts the next combo in the same tick without pacing or carrying over its clock"
						);
						report.check(
								Math.abs(
										health - f.player.getHealth()
												- 45.0D * (1.0D
												+ 0.05D
												* stacks)
								) < 0.001D
										&& sounds.size() == 3
										&& sounds.stream().allMatch(
										tick -> tick == start
								),
								"Each chained combo resets its hit and sound cursors and retains Revenge damage"
						);
					}
				} finally {
					NeoForge.EVENT_BUS.unregister(listener);
				}
			}
		}

		// Pursuit case: after the slam impact at tick 43 the player moves 14 blocks away. At the
		// slam's end plus one, the boss is IDLE, nextAttackAt still equals the slam's end, and
		// navigation targets the player's block.
		try (Fixture f = new Fixture(world)) {
			long start = f.ultimate();
			f.boss.advanceCombat(start + 43L);
			f.player.setPos(f.boss.position().add(14.0D, 0.0D, 0.0D));
			long end = f.boss.actionEndsAt();
			f.boss.advanceCombat(end);
			f.boss.setOnGround(true);
			f.boss.advanceCombat(end + 1L);
			report.check(
					f.boss.motion() == RicardoCombatRules.Motion.IDLE
							&& f.boss.nextAttackAt() == end
							&& f.player.blockPosition().equals(
							f.boss.getNavigation().getTargetPos()
					)
							&& !f.boss.getNavigation().isDone(),
					"Outside attack reach, phase three paths directly to the challenger instead of orbiting: target="
							+ f.boss.getNavigation().getTargetPos()
							+ ", player=" + f.player.blockPosition()
			);
			// Adding and then expiring 8 stacks during pursuit must both leave nextAttackAt at the
			// slam's end. Bringing the player back to 3 blocks then starts a combo at end+3 at
			// speed 1.0.
			for (int i = 0; i < 8; i++) {
				f.damage(f.boss, 1.0F);
			}
			report.check(
					f.boss.revengeStacks() == 8
							&& f.boss.nextAttackAt() == end,
					"Gaining full Revenge while pursuing cannot create a pacing delay"
			);
			effectTicks(f.boss, 100);
			f.boss.advanceCombat(end + 2L);
			report.check(
					f.boss.revengeStacks() == 0
							&& f.boss.nextAttackAt() == end,
					"Natural Revenge expiry while pursuing cannot restore the old phase-three delay"
			);
			f.player.setPos(f.boss.position().add(0.0D, 0.0D, 3.0D));
			f.boss.advanceCombat(end + 3L);
			start = end + 3L;
			report.check(
					List.of(
							RicardoCombatRules.Motion.PUNCH,
							RicardoCombatRules.Motion.KICK
					).contains(f.boss.motion())
							&& f.boss.actionStartedAt() == start
							&& f.boss.animationSpeed() == 1.0F,
					"Returning to reach starts a baseline-speed combo immediately after Revenge expires"
			);
			// Mid-combo, 8 stacks at start+2 keep the elapsed time and raise speed to 1.64. One
			// hundred effect ticks then expire them, and the value for start+3, sampled before
			// expiry, must not move.
			f.boss.advanceCombat(start + 2L);
			double before = f.boss.animationSeconds(start + 2L);
			for (int i = 0; i < 8; i++) {
				f.damage(f.boss, 1.0F);
			}
			report.check(
					Math.abs(f.boss.animationSeconds(start + 2L) - before)
							< 0.000001D
							&& Math.abs(
							f.boss.animationSpeed()
									- 1.64D
					) < 0.000001D,
					"Stacking Revenge during continuous offense preserves already played preparation"
			);
			before = f.boss.animationSeconds(start + 3L);
			effectTicks(f.boss, 100);
			f.boss.advanceCombat(start + 3L);
			report.check(
					Math.abs(f.boss.animationSeconds(start + 3L) - before)
							< 0.000001D
							&& f.boss.animationSpeed() == 1.0F,
					"Expiry during continuous offense changes only future animation time"
			);
			end = f.boss.actionEndsAt();
			f.boss.advanceCombat(end);
			report.check(
					List.of(
							RicardoCombatRules.Motion.PUNCH,
							RicardoCombatRules.Motion.KICK
					).contains(f.boss.motion())
							&& f.boss.actionStartedAt() == end
							&& f.boss.nextAttackAt() == end
							&& f.boss.animationSpeed() == 1.0F,
					"The next combo still chains immediately after mid-attack stack gain and natural expiry"
			);
		}
	}

	/**
	 * Four cases: phase 2 or phase 3, holding DURANDAL or MIMICRY. Phase 2 needs 3 parries within
	 * one punch. Phase 3 needs 6, so after the third the loop advances into the next chained combo
	 * and reloads its strikes.
	 */
	private void parries(ServerLevel world) {
		for (boolean phaseThree : List.of(false, true)) {
			for (boolean mimicry : List.of(false, true)) {
				try (Fixture f = new Fixture(world)) {
					long start;
					if (phaseThree) {
						f.ultimate();
						start = f.boss.actionEndsAt();
						f.boss.advanceCombat(start);
						f.place(f.boss, 3.0D);
						f.player.setHealth(1000.0F);
					} else {
						start = f.start(
								f.boss,
								RicardoCombatRules.Motion.PUNCH
						);
					}
					PlayerDataManager.set(
							f.player,
							new CallOfCarmenPlayerData(
									1,
									Map.of(),
									"carmen:fixer",
									Map.of("carmen:fixer", "kali"),
									Map.of("carmen:kali", Map.of()),
									true,
									true
							)
					);
					f.player.setItemInHand(
							InteractionHand.MAIN_HAND,
							new ItemStack(
									mimicry
											? ModItems.MIMICRY.get()
											: ModItems.DURANDAL.get()
							)
					);
					RicardoCombatRules.Strike[] strikes = RicardoCombatRules
							.strikes(
									f.boss.motion(),
									true
							);
					int requiredParries = phaseThree
							? 6
							: 3;
					for (int i = 0; i < requiredParries; i++) {
						if (i == 3) {
							start = f.boss.actionEndsAt();
							f.boss.advanceCombat(start);
							f.place(f.boss, 3.0D);
							strikes = RicardoCombatRules.strikes(
									f.boss.motion(),
									true
							);
						}
						// Any pending action is cancelled before each USE, so every strike meets a
						// fresh parry input, which must absorb the contact at the strike's hit
						// tick.
						ActionController.cancel(f.player);
						ActionController.input(
								f.player,
								new ActionInput(
										ActionInput.Button.USE,
										true
								),
								f.level.getGameTime()
						);
						f.boss.advanceCombat(start + (long) Math.ceil(
								strikes[
										i % 3
										].hit() * 20.0D
						));
						// The count rises by one per parry and resets to 0 on the last. Only the
						// last may produce KNEEL, and the player stays at 1000.
						report.check(
								f.player.getHealth() == 1000.0F
										&& f.boss.parryCount() == (
										i + 1 < requiredParries
												? i + 1
												: 0
								)
										&& (i + 1 == requiredParries
										|| f.boss.motion()
										!= RicardoCombatRules.Motion.KNEEL),
								"Real weapon parry cancels damage and accumulates until the phase threshold: "
										+ requiredParries
						);
					}
					report.check(
							f.boss.motion() == RicardoCombatRules.Motion.KNEEL
									&& f.damage(f.boss, 20.0F),
							"Only the phase's final required parry interrupts into a vulnerable kneel"
					);
					// The kneel lasts 60 ticks from its start. It is still KNEEL at tick 59; on
					// tick 60 phase 3 chains a combo while phase 2 returns to IDLE.
					long end = f.boss.actionStartedAt()
							+ 60L;
					f.boss.advanceCombat(end - 1L);
					report.check(
							f.boss.motion() == RicardoCombatRules.Motion.KNEEL,
							"Kneeling retains its final tick"
					);
					f.boss.advanceCombat(end);
					report.check(
							f.boss.parryCount() == 0
									&& (phaseThree
									? List.of(
									RicardoCombatRules.Motion.PUNCH,
									RicardoCombatRules.Motion.KICK
							).contains(f.boss.motion())
									&& f.boss.actionStartedAt() == end
									&& f.boss.nextAttackAt() == end
									: f.boss.motion()
									== RicardoCombatRules.Motion.IDLE),
							"After the full three-second kneel, parries reset and only phase three resumes attacking immediately"
					);
				}
			}
		}
	}

	/**
	 * Three moves from the locked target: up 1.25 (hit for 30), up 3.01 (above the three-block
	 * limit, no hit) and 18.4 along x (no hit).
	 */
	private void slam(ServerLevel world) {
		for (
				double[] move : new double[][]{
						{0.0D, 1.25D, 0.0D},
						{0.0D, 3.01D, 0.0D},
						{18.4D, 0.0D, 0.0D}
				}
		) {
			try (Fixture f = new Fixture(world)) {
				long start = f.ultimate();
				f.player.setPos(f.origin.add(4.0D, 1.25D, 4.0D));
				// The target stays unset through tick 39 and locks at tick 40 to the player's x
				// and z at the origin's y. Damage cannot come before tick 43.
				f.boss.advanceCombat(start + 39L);
				report.check(
						f.boss.lockedSlamTarget() == null,
						"The ultimate does not lock the player during ascent"
				);
				f.boss.advanceCombat(start + 40L);
				Vec3 target = f.boss.lockedSlamTarget();
				report.check(
						target.equals(f.origin.add(4.0D, 0.0D, 4.0D)),
						"The highest-point lock samples horizontal position at the ground plane"
				);
				f.player.setPos(target.add(move[0], move[1], move[2]));
				f.player.setDeltaMovement(Vec3.ZERO);
				f.boss.advanceCombat(start + 42L);
				report.check(
						f.player.getHealth() == 1000.0F,
						"The retimed ultimate cannot deal damage before its authored ground contact"
				);
				f.boss.advanceCombat(start + 43L);
				float health = f.player.getHealth();
				report.check(
						f.boss.lockedSlamTarget().equals(target)
								&& f.boss.position().distanceTo(target) < 0.00001D
								&& health == (move[1] == 1.25D ? 970 : 1000),
						"Locked impact neither retargets nor extends above three blocks; normal jumping is hit"
				);
				// Advancing to tick 44 must not apply the hit a second time.
				f.boss.advanceCombat(start + 44L);
				report.check(
						f.player.getHealth() == health,
						"Slam overlap resolves once"
				);
				// On a hit, horizontal speed must equal HorizontalKnockback.equivalent(0.8), twice
				// the 0.40 strength the brothers' combo hits use.
				if (move[1] == 1.25D) {
					report.check(
							Math.abs(
									f.player.getDeltaMovement()
											.horizontalDistance()
											- HorizontalKnockback.equivalent(0.8F)
							) < 0.00001D,
							"Slam doubles the input before the shared horizontal conversion"
					);
				}
			}
		}
	}

	/**
	 * Runs qualified and unqualified. The kill currency comes from the loaded catalog. Each
	 * qualified brother adds 8 and Ricardo adds 30, so four brothers plus Ricardo total 4·8 + 30 =
	 * 62; unqualified runs earn 0.
	 */
	private void verdicts(ServerLevel world) {
		for (boolean qualified : List.of(true, false)) {
			try (Fixture f = new Fixture(world, false)) {
				f.player.getInventory().clearContent();
				f.player.setData(
						ModAttachments.CARMEN_CALLED,
						qualified
				);
				f.player.setData(ModAttachments.CARMEN_PENDING, false);
				ArrayList<RicardoFighterEntity> actors =
						new ArrayList<>(f.battle.actors());
				CallOfCarmenPlayerData data = PlayerDataManager.get(
						f.player
				);
				String currency = CatalogLoader.current()
						.balance()
						.killCurrency();
				long earned = 0L;
				for (int i = 0; i < 5; i++) {
					// Before the fifth kill, 41 steps bring Ricardo in. The arrival, a huge hit,
					// TRANSFORM and SLAM are then advanced so the kill lands on an unprotected
					// boss. Inventory and flags are reset again right before it.
					if (i == 4) {
						step(world, 41L);
						RicardoFighterEntity boss = Objects.requireNonNull(
								f.battle.boss()
						);
						long end = boss.actionEndsAt();
						boss.advanceCombat(end);
						f.damage(boss, 100_000.0F);
						boss.advanceCombat(end + 1L);
						boss.advanceCombat(boss.actionEndsAt());
						boss.advanceCombat(boss.actionEndsAt());
						f.player.getInventory().clearContent();
						f.player.setData(
								ModAttachments.CARMEN_CALLED,
								qualified
						);
						f.player.setData(ModAttachments.CARMEN_PENDING, false);
						actors.add(boss);
					}
					RicardoFighterEntity actor = actors.get(i);
					// Item entities within 3 blocks of the actor are recorded by UUID before the
					// kill, so drops holds only new items. These are discarded before the next
					// step.
					AABB box = actor.getBoundingBox().inflate(3.0D);
					Set<UUID> previous = f.level.getEntitiesOfClass(
									ItemEntity.class,
									box
							)
							.stream()
							.map(Entity::getUUID)
							.collect(Collectors.toSet());
					f.damage(actor, 100_000.0F);
					earned += qualified
							? actor.isRicardo() ? 30L : 8L
							: 0L;
					report.check(
							PlayerDataManager.get(f.player)
									.balance(currency)
									== data.balance(currency) + earned,
							"Each qualified Ricardo death grants 30 fragments and each brother grants 8; qualified="
									+ qualified + ", boss=" + actor.isRicardo()
									+ ", expected=" + (
									data.balance(currency) + earned
							)
									+ ", actual=" + PlayerDataManager.get(f.player)
									.balance(currency)
					);
					List<ItemEntity> drops = f.level.getEntitiesOfClass(
							ItemEntity.class,
							box,
							item -> !previous.contains(item.getUUID())
					);
					report.check(
							actor.isRicardo()
									? drops.size() == 2
									&& drops.stream()
									.filter(
											e -> e.getItem().is(
													ModItems.BARGAIN_HAIR_COUPON
											)
									)
									.mapToInt(
											e -> e.getItem().getCount()
									)
									.sum() == 1
									&& drops.stream()
									.filter(
											e -> e.getItem().is(
													ModItems.REVENGE_BOOK
											)
									)
									.mapToInt(
											e -> e.getItem().getCount()
									)
									.sum() == 1
									: drops.isEmpty(),
							"Ricardo's real death drops exactly one coupon and one book immediately; brothers drop neither"
					);
					drops.forEach(Entity::discard);
					step(world, 1L);
					// One server step after each kill. Only after the fifth kill may the session
					// be in VICTORY_COUNTDOWN.
					report.check(
							BossChallengeManager.session(f.player.getUUID())
									.phase()
									== (i == 4
									? BossChallengeSession.Phase
									.VICTORY_COUNTDOWN
									: BossChallengeSession.Phase
									.FIGHTING),
							"Victory requires the four brothers and then Ricardo; the empty intermission is still fighting"
					);
				}
				report.check(
						earned == (
								qualified
										? 62L
										: 0L
						)
								&& PlayerDataManager.get(f.player)
								.completedBosses()
								.equals(data.completedBosses()),
						"All five kills grant 62 qualified fragments without encounter progression"
				);
				// 201 steps outlast the victory countdown. The player must be back in the starting
				// world with no saved return data.
				step(world, 201L);
				report.check(
						f.player.level() == world
								&& f.player.getData(
								ModAttachments.BOSS_RETURN
						).isEmpty(),
						"Victory safely returns after its countdown"
				);
			}
		}

		// A 1000-point mob attack at 5 health must leave the player alive at 1.0 with outcome
		// DEFEAT. No actor may still be able to attack, and 41 steps later the player must be back
		// in the starting world.
		try (Fixture f = new Fixture(world)) {
			f.player.setHealth(5.0F);
			f.player.invulnerableTime = 0;
			f.player.hurtServer(
					f.level,
					f.player.damageSources().mobAttack(f.boss),
					1_000.0F
			);
			step(world, 1L);
			report.check(
					f.player.isAlive()
							&& f.player.getHealth() == 1.0F
							&& BossChallengeManager.session(f.player.getUUID())
							.outcome()
							== BossChallengeSession.Outcome.DEFEAT,
					"A real lethal attack produces defeat without killing the challenger"
			);
			report.check(
					f.battle.actors().stream().noneMatch(
							a -> a.canAttack(f.player)
					),
					"All five stop attacking during the defeat return"
			);
			step(world, 41L);
			report.check(
					f.player.level() == world,
					"Defeat restores the saved world"
			);
		}

		// Discarding brother 2 without killing it must, after 2 steps, return the player without
		// completing the encounter.
		try (Fixture f = new Fixture(world, false)) {
			f.battle.actors().get(2).discard();
			step(world, 2L);
			report.check(
					f.player.level() == world && !f.battle.complete(),
					"An unexplained missing actor interrupts safely without awarding victory"
			);
		}
	}

	/**
	 * Each instance owns one visitor player and that player's encounter. The constructor leaves
	 * the fight either at the brother stage or, when bossStage is true, just after Ricardo's
	 * arrival has ended. close releases everything so the next fixture starts with no active
	 * encounter.
	 */
	private final class Fixture implements AutoCloseable {
		final ServerLevel source;
		final ServerLevel level;
		final RuntimeRicardoArenaVerification.Visitor player;
		final RicardoBattle battle;
		final RicardoFighterEntity boss;
		final Vec3 origin;
		/**
		 * Game tick from which a scenario may act: the end of the arrival slam at the boss stage,
		 * or the current game time at the brother stage.
		 */
		final long readyAt;

		Fixture(ServerLevel source) {
			this(source, true);
		}

		/**
		 * After use and 141 server steps, a battle must be registered for this player;
		 * requireNonNull stops the scenario otherwise. The player gets 1000 health, an empty hand
		 * and no gravity. At the boss stage, 41 steps after the four deaths spawn Ricardo, whose
		 * arrival is advanced to its end before the player's health is restored.
		 */
		Fixture(ServerLevel source, boolean bossStage) {
			this.source = source;
			this.player = new RuntimeRicardoArenaVerification.Visitor(source);
			use(player, InteractionHand.MAIN_HAND);
			step(source, 141L);
			this.level = player.level();
			this.battle = Objects.requireNonNull(
					BossChallengeManager.ricardoBattle(player.getUUID())
			);
			player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
			player.setHealth(1_000.0F);
			player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
			player.setNoGravity(true);
			player.setOnGround(true);
			if (bossStage) {
				for (RicardoFighterEntity actor : battle.actors()) {
					damage(actor, 100_000.0F);
				}
				step(source, 41L);
				this.boss = Objects.requireNonNull(battle.boss());
				this.readyAt = boss.actionEndsAt();
				boss.advanceCombat(readyAt);
				player.setHealth(1_000.0F);
				player.invulnerableTime = 0;
			} else {
				this.boss = null;
				this.readyAt = level.getGameTime();
			}
			// origin is Ricardo's position at the boss stage and the first brother's otherwise.
			// All actors lose gravity so positions set by tests stay put.
			this.origin = (bossStage ? boss : battle.actors().getFirst()).position();
			for (RicardoFighterEntity actor : battle.actors()) {
				actor.setNoGravity(true);
				actor.setOnGround(true);
			}
			place(
					bossStage ? boss : battle.actors().getFirst(),
					3.0D
			);
		}

		/**
		 * Puts the actor at origin and the player distance blocks along +z with yaw 180, facing −z
		 * toward the actor. Both start at rest, and the player's hurt cooldown is cleared.
		 */
		void place(RicardoFighterEntity actor, double distance) {
			actor.setPos(origin);
			actor.setDeltaMovement(Vec3.ZERO);
			player.setPos(origin.add(0.0D, 0.0D, distance));
			player.setDeltaMovement(Vec3.ZERO);
			player.invulnerableTime = 0;
			player.setYRot(180.0F);
			player.setYHeadRot(180.0F);
			player.yBodyRot = 180.0F;
			player.setXRot(0.0F);
		}

		/**
		 * The hurt cooldown is zeroed first so consecutive hits on one tick are all processed.
		 * Returns hurtServer's result, which is false when the hit is refused.
		 */
		boolean damage(RicardoFighterEntity actor, float damage) {
			actor.invulnerableTime = 0;
			return actor.hurtServer(
					level,
					player.damageSources().playerAttack(player),
					damage
			);
		}

		/**
		 * Tries seeds from 0 until the first nextBoolean is true for PUNCH or false for KICK, then
		 * reseeds with that seed so the draw inside advanceCombat at nextAttackAt sees the same
		 * value. The check confirms the result. Returns the start tick.
		 */
		long start(RicardoFighterEntity actor, RicardoCombatRules.Motion wanted) {
			for (long seed = 0L; ; seed++) {
				actor.getRandom().setSeed(seed);
				if (actor.getRandom().nextBoolean()
						== (wanted == RicardoCombatRules.Motion.PUNCH)) {
					actor.getRandom().setSeed(seed);
					long start = actor.nextAttackAt();
					actor.advanceCombat(start);
					report.check(
							actor.motion() == wanted,
							"Seeded real encounter chooses the requested combo"
					);
					return start;
				}
			}
		}

		/**
		 * A huge hit at the boss stage must clamp health at 700 and start TRANSFORM at readyAt+1.
		 * The REVENGE gained from that hit is removed so the ultimate and later combos begin at
		 * speed 1. Returns the SLAM start tick.
		 */
		long ultimate() {
			damage(boss, 100_000.0F);
			boss.removeEffect(ModEffects.REVENGE);
			long start = readyAt + 1L;
			boss.advanceCombat(start);
			report.check(
					boss.motion() == RicardoCombatRules.Motion.TRANSFORM
							&& boss.getHealth()
							== 700.0F,
					"Large damage starts the protected kneeling transition"
			);
			start = boss.actionEndsAt();
			boss.advanceCombat(start);
			report.check(
					boss.motion() == RicardoCombatRules.Motion.SLAM
							&& boss.getHealth()
							== 700.0F,
					"Large damage cannot skip the mandatory ultimate"
			);
			return start;
		}

		/**
		 * Cancels actions, logs the player out of the encounter, steps 2 ticks, recovers the
		 * player, steps once more, drops stored player data and discards the entity.
		 */
		@Override
		public void close() {
			ActionController.cancel(player);
			BossChallengeManager.logout(player);
			step(source, 2L);
			BossChallengeManager.recover(player);
			step(source, 1L);
			PlayerDataManager.forget(player);
			player.discard();
		}
	}
}
