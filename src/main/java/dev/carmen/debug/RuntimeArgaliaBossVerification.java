/*
 * Runs a server-side runtime check of the Argalia boss encounter inside the real overworld and
 * sends every outcome to the shared report. verify loads a chunk high above the terrain, lays a
 * temporary nether-brick floor, then calls the scenario methods one after another. Each scenario
 * builds its own Fixture, a packet-less Challenger plus a spawned boss bound to it. The scenarios
 * drive the boss deterministically: they call advanceBattle with explicit tick numbers, and they
 * seed the boss's random with seeds found by replaying the same RandomSource draws the rule
 * classes consume. Each Fixture discards its entities and player state when closed, and verify
 * restores every replaced block and releases its chunk ticket in finally blocks.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.ArgaliaCombat;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.combat.ActionController;
import dev.carmen.combat.BlackSilenceCombat;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.OldBoysLaunch;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.ability.RedMistGauge;
import dev.carmen.core.boss.ArgaliaBossRules;
import dev.carmen.core.boss.ArgaliaSecondPhaseRules;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

final class RuntimeArgaliaBossVerification {
    /**
     * Pressed use-button input shared by the parry and Mimicry guard steps, which start a weapon
     * action through ActionController.
     */
    private static final ActionInput USE = new ActionInput(
            ActionInput.Button.USE,
            true
    );

    /**
     * Receives every check outcome; a failed check is recorded here, while broken setup throws
     * IllegalStateException instead.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeArgaliaBossVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * The given level only supplies the server, so the encounter always runs in the overworld at x
     * = z = 320.5, the centre of a block, and 24 blocks below the build limit.
     */
    void verify(ServerLevel source) {
        ServerLevel level = source.getServer().overworld();
        Vec3 origin = new Vec3(320.5D, level.getMaxY() - 24, 320.5D);
        BlockPos center = BlockPos.containing(origin);
        ChunkPos chunk = ChunkPos.containing(center);
        TicketType ticket = TicketType.PLAYER_LOADING;
        LinkedHashMap<BlockPos, BlockState> ground = new LinkedHashMap<>();
        try {
            // A ticket of radius 1 around the origin chunk keeps neighbouring chunks loaded too.
            // managedBlock keeps processing server tasks until the future completes, and join then
            // rethrows any load failure.
            CompletableFuture<?> loaded = level.getChunkSource().addTicketAndLoadWithRadius(ticket, chunk, 1);
            level.getServer().managedBlock(loaded::isDone);
            loaded.join();
            // The entity section must be loaded before Fixture calls addFreshEntity, or the
            // spawned entities would not join entity queries.
            level.waitForEntities(chunk, 1);
            // Covers a 31 by 31 square one block below the origin, reaching 15 blocks each way, so
            // pursuit, pacing and eruption blows stay on a known floor.
            for (int x = -15; x <= 15; x++) {
                for (int z = -15; z <= 15; z++) {
                    BlockPos pos = center.offset(x, -1, z);
                    BlockState old = level.getBlockState(pos);
                    // Any block entity aborts the run before its block is replaced, so restoring
                    // the floor only ever resets plain block states. Blocks already recorded in
                    // ground are still restored by the finally clause.
                    if (old.hasBlockEntity()) {
                        throw new IllegalStateException("Argalia verification intersects a block entity at " + pos);
                    }
                    // The LinkedHashMap remembers each original state in insertion order, and the
                    // restore loop replays them in that order.
                    ground.put(pos, old);
                    level.setBlock(pos, Blocks.NETHER_BRICKS.defaultBlockState(), 18);
                }
            }
            // Each scenario opens its own Fixture, so boss and player state do not carry between
            // them. A thrown exception skips the remaining scenarios, but the finally clauses
            // still run.
            ordinaryHitsAndImmunity(level, origin);
            maskKeepsAggression(level, origin);
            armorAndDefenses(level, origin);
            resonanceEffects(level, origin);
            resonanceTempo(level, origin);
            parryAndRecovery(level, origin);
            hookAndStun(level, origin);
            movementAndFacing(level, origin);
            secondPhaseTransitionAndLocks(level, origin);
            secondPhaseEruptionAndRecovery(level, origin);
            secondPhaseWavesAndDefenses(level, origin);
            secondPhaseComboAndHook(level, origin);
            secondPhaseStrokeTiming(level, origin);
        } finally {
            // Nested finally blocks ensure the chunk ticket is removed even if restoring a block
            // throws.
            try {
                ground.forEach((pos, old) -> level.setBlock(pos, old, 18));
            } finally {
                level.getChunkSource().removeTicketWithRadius(ticket, chunk, 1);
            }
        }
    }

    /**
     * Hurts the boss as a player attack by the fixture's Challenger and returns whether hurtServer
     * accepted the damage. The anonymous subclass also reports the BYPASSES_COOLDOWN tag, so
     * several calls within one tick are not cut down by the vanilla hurt cooldown.
     */
    private static boolean damageBoss(Fixture fixture, float amount) {
        DamageSource source = new DamageSource(
                fixture.level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                        .getOrThrow(DamageTypes.PLAYER_ATTACK),
                fixture.player
        ) {
            @Override
            public boolean is(TagKey<DamageType> tag) {
                return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
            }
        };
        return fixture.boss.hurtServer(fixture.level, source, amount);
    }

    /// Drives only through damage and the complete transformation. The caller
    /// remains responsible for any subsequently controlled first eruption.
    private static long enterSecondPhase(Fixture fixture) {
        ArgaliaBossEntity boss = fixture.boss;
        // The huge amount overshoots on purpose: the scenarios check that the boss clamps health
        // at its 500 floor rather than carrying the excess.
        damageBoss(fixture, 100_000.0F);
        long now = fixture.level.getGameTime();
        // Advances one tick at a time from the current game time, stopping after 240 ticks or as
        // soon as phaseTwo is set. The returned value is the first tick not yet advanced, so
        // callers continue from there without repeating a tick.
        for (int guard = 0; guard < 240 && !boss.phaseTwo(); guard++) {
            boss.advanceBattle(now++);
        }
        if (!boss.phaseTwo()) {
            throw new IllegalStateException("Argalia fixture never transformed");
        }
        return now;
    }

    /**
     * Enters phase two, then keeps advancing while the health floor is still 500. The floor drops
     * to 200 on the first fire, so the loop ends there, and anything other than 200 after 240
     * ticks throws. Returns the next unused tick, with the boss in eruption recovery.
     */
    private static long finishFirstEruption(Fixture fixture) {
        long now = enterSecondPhase(fixture);
        for (int guard = 0; guard < 240 && fixture.boss.healthFloor() == 500.0F; guard++) {
            fixture.boss.advanceBattle(now++);
        }
        if (fixture.boss.healthFloor() != 200.0F) {
            throw new IllegalStateException("Argalia fixture never completed first fire");
        }
        return now;
    }

    /**
     * Walks the phase-one to phase-two handover tick by tick: clamp at 500 during a stroke, the
     * 40-tick kneel, the 20-tick transformation, then the mandatory first eruption. Each step also
     * checks health, absorption and resonance.
     */
    private void secondPhaseTransitionAndLocks(ServerLevel level, Vec3 origin) {
        try (Fixture fixture = new Fixture(level, origin)) {
            ArgaliaBossEntity boss = fixture.boss;
            Challenger player = fixture.player;
            long now = level.getGameTime();
            // The seed makes STEP_SLASH the opening stroke, so an authored attack is in progress
            // when the lethal damage arrives.
            boss.getRandom().setSeed(choiceSeed(ArgaliaBossRules.Attack.STEP_SLASH));
            boss.advanceBattle(now);
            // Records two parries directly so the kneel check can prove the transition resets
            // parryCount to zero.
            for (int index = 0; index < 2; index++) {
                boss.onMeleeParried(player);
            }
            // Amplifier 1 stands for two stacks, as setResonance shows. The kneel check expects
            // three, that is, these two plus one from the slash landing while its stroke is
            // advanced to actionEndsAt.
            player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, 120, 1));
            damageBoss(fixture, 100_000.0F);
            report.check(
                    boss.getHealth() == 500.0F && !boss.phaseTwo()
                            && boss.motion() == ArgaliaBossEntity.Motion.ATTACKING,
                    "Resolved damage locks phase one at 500 without interrupting the authored stroke"
            );
            // A second overshoot while the stroke is still running must leave health at exactly
            // 500.
            damageBoss(fixture, 100_000.0F);
            boss.advanceBattle(now + 1L);
            report.check(
                    boss.getHealth() == 500.0F
                            && boss.motion() == ArgaliaBossEntity.Motion.ATTACKING,
                    "Further damage cannot carry over the transition floor while the final attack completes"
            );
            // Advancing to the stroke's own end tick is what moves the boss into the kneel; the
            // check confirms the kneel lasts 40 ticks.
            boss.advanceBattle(boss.actionEndsAt());
            report.check(
                    boss.motion() == ArgaliaBossEntity.Motion.TRANSITION_KNEEL
                            && boss.parryCount() == 0
                            && boss.actionEndsAt() - boss.actionStartedAt() == 40L
                            && boss.resonanceStacks() == 3,
                    "The final stroke finishes before the fixed kneel, preserving resonance and clearing parries"
            );
            // damageBoss returns false when hurtServer refuses the damage, which is how
            // invulnerability is detected here.
            report.check(
                    !damageBoss(fixture, 100_000.0F) && boss.getHealth() == 500.0F,
                    "The whole forty-tick transition kneel is invulnerable"
            );
            // The transformation is a separate action of its own 20 ticks, and the boss still
            // reports phase one throughout.
            boss.advanceBattle(boss.actionEndsAt());
            report.check(
                    boss.motion() == ArgaliaBossEntity.Motion.TRANSFORMING
                            && !boss.phaseTwo()
                            && boss.actionEndsAt() - boss.actionStartedAt() == 20L
                            && !damageBoss(fixture, 100_000.0F),
                    "The original model remains during the separate twenty-tick invulnerable transformation"
            );
            // Absorption of 50 and the current resonance duration are recorded so the next check
            // can prove the transformation neither damages the player nor refreshes the effect.
            player.setAbsorptionAmount(50.0F);
            float health = player.getHealth();
            int resonanceDuration = player.getEffect(ModEffects.RESONANCE).getDuration();
            boss.advanceBattle(boss.actionEndsAt());
            report.check(
                    boss.phaseTwo()
                            && boss.motion() == ArgaliaBossEntity.Motion.ERUPTING
                            && player.getHealth() == health
                            && player.getAbsorptionAmount() == 50.0F
                            && boss.resonanceStacks() == 3
                            && player.getEffect(ModEffects.RESONANCE).getDuration() == resonanceDuration
                            && boss.healthFloor() == 500.0F,
                    "Transformation preserves health, absorption and existing resonance without refreshing it, then mandates the first locked eruption"
            );
            // transformationBurstAt must still equal the eruption start after one more tick and
            // another overshoot, which shows the burst is recorded once and not fired again.
            long start = boss.actionStartedAt();
            boss.advanceBattle(start + 1L);
            damageBoss(fixture, 100_000.0F);
            report.check(
                    boss.getHealth() == 500.0F && boss.transformationBurstAt() == start,
                    "The burst cannot repeat and the 500 floor remains throughout the first eruption preparation"
            );
        }
    }

    /**
     * Runs the full two-eruption sequence twice: with hit false the player stays at the origin,
     * and with hit true the player stands 8 blocks out where the fire connects. The expected
     * recovery length is the apex tick count the shared launch helper computes for these
     * arguments.
     */
    private void secondPhaseEruptionAndRecovery(ServerLevel level, Vec3 origin) {
        int expectedApex = OldBoysLaunch.verticalLaunch(20.0D, 0.08D).apexTicks();
        for (boolean hit : new boolean[]{false, true}) {
            try (Fixture fixture = new Fixture(level, origin)) {
                ArgaliaBossEntity boss = fixture.boss;
                Challenger player = fixture.player;
                // Full knockback resistance proves the eruption's blow moves the player regardless
                // of resistance.
                player.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
                float healthBeforeTransition = player.getHealth();
                long now = enterSecondPhase(fixture);
                long start = boss.actionStartedAt();
                // Read straight after the transition, so this is the slow applied at the eruption
                // start: amplifier 0 and 40 ticks.
                MobEffectInstance slow = player.getEffect(MobEffects.SLOWNESS);
                report.check(
                        slow != null && slow.getAmplifier() == 0 && slow.getDuration() == 40,
                        "The eruption applies two seconds of Slowness I once at the start of its blow"
                );
                Vec3 beforeBlow = player.position();
                // Advances through start+10 inclusive and ages the player's effects each tick, so
                // the blow's displacement and the slow's countdown are both applied.
                for (; now <= start + 10L; now++) {
                    boss.advanceBattle(now);
                    player.effectsTick();
                }
                // The blow must move the player between 10 and 20 blocks without damage, and the
                // boss must hover 2.7 blocks above the origin with its bounding box following its
                // position.
                double firstBlowDistance = player.position().distanceTo(beforeBlow);
                report.check(
                        firstBlowDistance >= 10.0D
                                && firstBlowDistance <= 20.0D
                                && player.getHealth() == healthBeforeTransition
                                && boss.resonanceStacks() == 0
                                && Math.abs(boss.getY() - origin.y - 2.7D) < 0.001D
                                && Math.abs(boss.getBoundingBox().minY - boss.getY()) < 0.001D,
                        "Transition and its ten-to-twenty-block blow cause no damage or resonance while raising the boss and moving a slowed, entirely resistant player"
                );
                Vec3 afterBlow = player.position();
                // Repeats an already processed tick. Slowness stays at 30, the 40-tick effect
                // after ten effect ticks, which proves it was not reapplied.
                boss.advanceBattle(start + 10L);
                report.check(
                        player.position().equals(afterBlow)
                                && player.getEffect(MobEffects.SLOWNESS).getDuration() == 30,
                        "Repeated blow ticks neither move the player again nor refresh the one-shot slowness"
                );
                // Sets the case's position: 8 blocks out for a hit, or the origin for a miss.
                // Velocity is zeroed so any impulse from the fire shows up as a nonzero delta.
                player.setPos(origin.add(hit ? 8.0D : 0.0D, 0.0D, 0.0D));
                player.setDeltaMovement(Vec3.ZERO);
                // Amplifier 1 means two stacks. Its duration is measured just before the fire so
                // the miss case can expect exactly one tick less.
                player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, 120, 1));
                int resonance = boss.resonanceStacks();
                float health = player.getHealth();
                // Runs ticks up to start+59, covering the warning window, while the check below
                // expects no fire yet.
                while (now < start + 60L) {
                    boss.advanceBattle(now++);
                    player.effectsTick();
                }
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.ERUPTING
                                && boss.healthFloor() == 500.0F
                                && boss.eruptionFiredAt() < 0L
                                && player.getHealth() == health,
                        "The first eruption remains a harmless locked warning through tick 59"
                );
                int resonanceDurationBeforeFire =
                        player.getEffect(ModEffects.RESONANCE).getDuration();
                // Tick start+60 fires. On a hit, resonance is refreshed to 140 and then aged once
                // by effectsTick, giving the expected 139.
                boss.advanceBattle(now++);
                player.effectsTick();
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.ERUPTION_RECOVERY
                                && boss.healthFloor() == 200.0F
                                && boss.eruptionFiredAt() == start + 60L
                                && boss.eruptionRecoverAt() - boss.eruptionFiredAt() == expectedApex
                                && boss.hoverOffset() < 2.7D
                                && boss.resonanceStacks() == resonance + (hit ? 1 : 0)
                                && player.getEffect(ModEffects.RESONANCE).getDuration()
                                == (hit ? 139 : resonanceDurationBeforeFire - 1)
                                && !player.hasEffect(MobEffects.SLOWNESS),
                        "Fire adds one refreshed resonance only on hit; hit and miss both unlock health, begin descent and share the ideal-apex recovery"
                );
                // The nested ternary selects the condition for this case: a hit costs exactly 40
                // health and gives upward velocity, while a miss leaves health and the zero
                // velocity unchanged.
                report.check(
                        hit
                                ? health - player.getHealth() == 40.0F
                                && player.getDeltaMovement().y > 0.0D
                                : health == player.getHealth()
                                && player.getDeltaMovement().equals(Vec3.ZERO),
                        "Only danger rings apply one forty-damage contact and an upward impulse, regardless of resistance"
                );
                long firstFire = boss.eruptionFiredAt();
                long recoveryEnd = boss.eruptionRecoverAt();
                // Amplifier 3 means four stacks. animationSeconds of 0.2 after 4 ticks equals
                // 4/20, which shows the downstroke runs at wall time despite resonance.
                player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, 140, 3));
                boss.advanceBattle(firstFire + 4L);
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.ERUPTION_RECOVERY
                                && Math.abs(boss.animationSeconds(firstFire + 4L) - 0.2D) < 1.0E-6D
                                && boss.animationSpeed() == 1.0F
                                && boss.actionEndsAt() == recoveryEnd,
                        "The single fire downstroke takes four real ticks under full resonance while the apex wait retains its independent deadline"
                );
                // Health is unlocked now, but the overshoot still stops at the next floor of 200.
                damageBoss(fixture, 100_000.0F);
                report.check(
                        boss.getHealth() == 200.0F && boss.healthFloor() == 200.0F,
                        "Health becomes damageable during recovery and the next mandatory floor still discards overflow"
                );
                // Standing 20 blocks up puts the player at distance-hook range, yet one tick
                // before recovery ends the boss must still be recovering.
                player.setPos(origin.add(0.0D, 20.0D, 0.0D));
                long recovery = boss.eruptionRecoverAt();
                boss.advanceBattle(recovery - 1L);
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.ERUPTION_RECOVERY,
                        "A distant player cannot cause a hook before the hypothetical twenty-block apex"
                );
                // In the hit case a stronger, longer slowness is placed first, so the later check
                // can show the eruption's weaker slow does not replace it.
                if (hit) {
                    player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 100, 2));
                }
                // The boss random and expectedRandom start from the same fixed seed. The blow
                // distance is predicted from expectedRandom's first double, and a later comparison
                // of both generators' next draws proves the boss consumed exactly one draw.
                long blowSeed = hit ? 713L : 419L;
                RandomSource expectedRandom = RandomSource.create(blowSeed);
                double expectedBlowDistance = ArgaliaSecondPhaseRules.blowDistance(
                        expectedRandom.nextDouble()
                );
                boss.getRandom().setSeed(blowSeed);
                float healthBeforeSecondBlow = player.getHealth();
                // With 60 absorption in the hit case, the later 40-point fire lands entirely in
                // absorption and leaves 20, so health stays unchanged.
                float absorptionBeforeSecondBlow = hit ? 60.0F : 0.0F;
                player.setAbsorptionAmount(absorptionBeforeSecondBlow);
                // At this tick the pending 200-health eruption and the distance hook are both due;
                // the check expects the eruption.
                boss.advanceBattle(recovery);
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.ERUPTING
                                && boss.actionStartedAt() == recovery,
                        "The pending 200-health eruption outranks the simultaneous distance hook at the action boundary"
                );
                // Four stacks remain from the amplifier-3 effect added after the first fire.
                report.check(
                        player.getHealth() == healthBeforeSecondBlow
                                && player.getAbsorptionAmount() == absorptionBeforeSecondBlow
                                && boss.resonanceStacks() == 4,
                        "The 200-health eruption opening preserves health, absorption and resonance"
                );
                // Miss: the new slow at amplifier 0 for 40 ticks. Hit: the earlier amplifier 2,
                // 100-tick slow is kept as it was.
                slow = player.getEffect(MobEffects.SLOWNESS);
                report.check(
                        slow != null
                                && slow.getAmplifier() == (hit ? 2 : 0)
                                && slow.getDuration() == (hit ? 100 : 40),
                        "Each eruption applies its slow once while preserving an existing stronger effect and its duration"
                );
                // Placing the player back on the origin lets the blow distance be measured from a
                // known point.
                player.setPos(origin);
                player.setDeltaMovement(Vec3.ZERO);
                now = recovery + 1L;
                while (now < recovery + 60L) {
                    // After the blow, at recovery+11, the hit case moves to the danger ring so the
                    // second fire can connect.
                    if (now == recovery + 11L) {
                        player.setPos(origin.add(hit ? 8.0D : 0.0D, 0.0D, 0.0D));
                    }
                    boss.advanceBattle(now++);
                    player.effectsTick();
                    // Checked right after processing recovery+10, the same blow tick offset used
                    // for the first eruption.
                    if (now - 1L == recovery + 10L) {
                        report.check(
                                Math.abs(player.position().distanceTo(origin) - expectedBlowDistance)
                                        < 0.001D
                                        && boss.getRandom().nextDouble() == expectedRandom.nextDouble()
                                        && player.getHealth() == healthBeforeSecondBlow
                                        && player.getAbsorptionAmount()
                                        == absorptionBeforeSecondBlow
                                        && boss.resonanceStacks() == 4,
                                "The 200-health blow moves by its single sampled distance without damage, absorption loss or resonance stacking, despite slowness and resistance"
                        );
                    }
                }
                report.check(
                        boss.healthFloor() == 200.0F
                                && boss.eruptionFiredAt() < 0L
                                && player.getHealth() == healthBeforeSecondBlow
                                && player.getAbsorptionAmount()
                                == absorptionBeforeSecondBlow
                                && boss.resonanceStacks() == 4,
                        "The second warning remains harmless without adding resonance through tick 59"
                );
                // Tick recovery+60 fires again. The floor drops to 0. In the hit case the fire
                // adds a fifth stack, which is consumed at once, so stacks read 0 and a hook is
                // queued; a miss keeps the four.
                boss.advanceBattle(now++);
                player.effectsTick();
                report.check(
                        boss.healthFloor() == 0.0F
                                && boss.eruptionFiredAt() == recovery + 60L
                                && player.getHealth() == healthBeforeSecondBlow
                                && player.getAbsorptionAmount()
                                == absorptionBeforeSecondBlow - (hit ? 40 : 0)
                                && boss.resonanceStacks() == (hit ? 0 : 4)
                                && boss.hookPending() == hit
                                && (hit
                                ? player.getDeltaMovement().y > 0.0D
                                : player.getDeltaMovement().equals(Vec3.ZERO)),
                        "The second fire deals forty into absorption and launches on hit, queues a hook at five resonance, and leaves the safe zone unaffected"
                );
                // Just before the apex the boss is still recovering, and any queued hook is still
                // waiting.
                boss.advanceBattle(boss.eruptionRecoverAt() - 1L);
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.ERUPTION_RECOVERY
                                && boss.hookPending() == hit
                                && player.getHealth() == healthBeforeSecondBlow
                                && player.getAbsorptionAmount()
                                == absorptionBeforeSecondBlow - (hit ? 40 : 0)
                                && boss.resonanceStacks() == (hit ? 0 : 4),
                        "Fire and resonance do not repeat during recovery, and an eruption's full-stack hook waits for the apex"
                );
                // With the floor at 0 the overshoot kills the boss, and its wave list must be
                // empty.
                damageBoss(fixture, 100_000.0F);
                report.check(
                        !boss.isAlive() && boss.waveSnapshots(now).isEmpty(),
                        "Final-floor death is allowed during recovery and clears independent hazards"
                );
            }
        }
    }

    /**
     * Covers the conductor's wave unit and its resonance-scaled circle speed, then checks that
     * wave and eruption contacts pass through shields and dodges.
     */
    private void secondPhaseWavesAndDefenses(ServerLevel level, Vec3 origin) {
        try (Fixture fixture = new Fixture(level, origin)) {
            ArgaliaBossEntity boss = fixture.boss;
            Challenger player = fixture.player;
            finishFirstEruption(fixture);
            player.removeEffect(ModEffects.RESONANCE);
            player.setPos(origin.add(0.0D, 0.0D, 6.0D));
            player.setDeltaMovement(Vec3.ZERO);
            long waveSeed = 0L;
            // Finds the first seed whose first four doubles give continue, no combo, continue, no
            // combo. Seeding the boss with it makes its own draws at recovery choose the wave
            // unit. The search has no upper bound.
            while (true) {
                RandomSource random = RandomSource.create(waveSeed);
                if (ArgaliaBossRules.continues(random.nextDouble())
                        && !ArgaliaSecondPhaseRules.choosesCombo(random.nextDouble())
                        && ArgaliaBossRules.continues(random.nextDouble())
                        && !ArgaliaSecondPhaseRules.choosesCombo(random.nextDouble())) {
                    break;
                }
                waveSeed++;
            }
            boss.getRandom().setSeed(waveSeed);
            boss.advanceBattle(boss.eruptionRecoverAt());
            report.check(
                    boss.motion() == ArgaliaBossEntity.Motion.CONDUCTING,
                    "The independent twenty-percent wave unit can be selected after recovery"
            );
            // Circles appear only after a 20-tick windup: none at cast+19, and at cast+20 the
            // first one has travel 0.
            long cast = boss.actionStartedAt();
            boss.advanceBattle(cast + 19L);
            report.check(boss.waveSnapshots(cast + 19L).isEmpty(),
                    "Wave casting preserves its fixed one-second windup");
            boss.advanceBattle(cast + 20L);
            ArgaliaBossEntity.WaveSnapshot first = boss.waveSnapshots(cast + 20L).getFirst();
            report.check(first.travel() < 0.0001D,
                    "The first circle starts at the feet after windup");
            // Amplifier 3 means four stacks, a speed factor of 1 + 0.2 × 4 = 1.8. After one tick
            // the existing circle's travel must equal that factor times the per-tick base speed,
            // WAVE_SPEED / 20.
            player.setPos(origin.add(0.0D, 2.0D, 6.0D));
            player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, 140, 3));
            boss.advanceBattle(cast + 21L);
            double accelerated = boss.waveSnapshots(cast + 21L).getFirst().travel();
            report.check(
                    Math.abs(accelerated
                            - ArgaliaSecondPhaseRules.WAVE_SPEED / 20.0D * 1.8D) < 0.0001D,
                    "Existing circles immediately share the current resonance speed without restarting their radius"
            );
            // At cast+21, 21 ticks / 20 = 1.05 animation seconds, with animationSpeed still 1,
            // even though the circles sped up.
            report.check(
                    Math.abs(boss.animationSeconds(cast + 21L) - 1.05D) < 1.0E-6D
                            && boss.animationSpeed() == 1.0F,
                    "The wave-release downstroke follows fixed wall time even when the circles accelerate"
            );
            // With resonance gone, the next tick must add only the base per-tick speed to the
            // distance already travelled.
            player.removeEffect(ModEffects.RESONANCE);
            boss.advanceBattle(cast + 22L);
            report.check(
                    Math.abs(boss.waveSnapshots(cast + 22L).getFirst().travel()
                            - accelerated
                            - ArgaliaSecondPhaseRules.WAVE_SPEED / 20.0D) < 0.0001D,
                    "Expired resonance restores wave speed while preserving distance already travelled"
            );
            player.setPos(origin.add(0.0D, 1.0D, 7.0D));
            double travelled = boss.waveSnapshots(cast + 22L).getFirst().travel();
            // Counts the ticks needed for the travel to reach 16 blocks, the two eight-block
            // emission gaps, at base speed. The small epsilon stops floating-point error from
            // adding a tick when the remaining distance is an exact multiple of the per-tick step.
            long impact = cast + 22L + (long) Math.ceil(
                    (16.0D - travelled)
                            / (ArgaliaSecondPhaseRules.WAVE_SPEED / 20.0D)
                            - 1.0E-9D
            );
            // One tick before impact the third circle's radius is still negative, so the same cast
            // is running.
            boss.advanceBattle(impact - 1L);
            report.check(
                    boss.motion() == ArgaliaBossEntity.Motion.CONDUCTING
                            && boss.actionStartedAt() == cast
                            && ArgaliaSecondPhaseRules.waveRadius(
                            boss.waveSnapshots(impact - 1L).getFirst().travel(), 2
                    ) < 0.0D,
                    "The conductor waits until the slower waves have crossed both eight-block emission gaps"
            );
            // On the impact tick the next cast starts at exactly that tick, and the old circle
            // remains, identified by its unchanged id.
            boss.advanceBattle(impact);
            report.check(
                    boss.motion() == ArgaliaBossEntity.Motion.CONDUCTING
                            && boss.actionStartedAt() == impact
                            && boss.waveSnapshots(impact).size() == 1
                            && boss.waveSnapshots(impact).getFirst().id() == first.id()
                            && ArgaliaSecondPhaseRules.waveRadius(
                            boss.waveSnapshots(impact).getFirst().travel(), 2
                    ) >= 0.0D,
                    "The third circle releases the old cast exactly on emission, starts the selected next cast and leaves the old circles independent"
            );
            // pauseForChallengeExit must remove the live circles and switch off the aura.
            boss.pauseForChallengeExit();
            report.check(
                    boss.waveSnapshots(impact).isEmpty() && !boss.auraActive(),
                    "Challenge stop clears live circles and blue aura for every observer"
            );
        }
        // Repeats the same defence check for both non-melee hazard types, each in a fresh fixture.
        for (ResourceKey<DamageType> type : List.of(
                ArgaliaBossEntity.WAVE_DAMAGE,
                ArgaliaBossEntity.ERUPTION_DAMAGE
        )) {
            try (Fixture fixture = new Fixture(level, origin)) {
                ArgaliaBossEntity boss = fixture.boss;
                Challenger player = fixture.player;
                // Adds the Black Silence effect, then calls ActiveDodge.input twice; the following
                // check confirms these calls open a dodge window.
                player.addEffect(new MobEffectInstance(ModEffects.BLACK_SILENCE, 200));
                ActiveDodge.input(player, 0, 0, 0, 0.0F);
                ActiveDodge.input(player, 1, 0, 0, 0.0F);
                report.check(ActiveDodge.evading(player),
                        "Argalia hazard fixture starts an active dodge window");
                // A raised shield, counted as past its block delay by shieldReady, sits on top of
                // the dodge so that both defences are present.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHIELD));
                player.startUsingItem(InteractionHand.MAIN_HAND);
                player.shieldReady();
                DamageSource source = new DamageSource(
                        level.registryAccess()
                                .lookupOrThrow(Registries.DAMAGE_TYPE)
                                .getOrThrow(type),
                        boss
                );
                float health = player.getHealth();
                // Waves add two stacks per contact and eruptions add one. The check expects the
                // full 20 damage, the BYPASSES_SHIELD tag, and no armor or invulnerability bypass
                // tags.
                int addedResonance = type.equals(ArgaliaBossEntity.WAVE_DAMAGE) ? 2 : 1;
                ArgaliaCombat.hit(boss, player, source, 20.0F, addedResonance);
                report.check(
                        health - player.getHealth() == 20.0F
                                && source.is(DamageTypeTags.BYPASSES_SHIELD)
                                && boss.resonanceStacks() == addedResonance
                                && !source.is(DamageTypeTags.BYPASSES_ARMOR)
                                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY),
                        "Non-melee Argalia contacts bypass shields and active dodge while retaining ordinary mitigation: "
                                + type.identifier()
                );
                // Closes the dodge window before the fixture is closed.
                ActiveDodge.clear(player);
            }
        }
    }

    /**
     * Covers the flying hook triggered at the eruption apex, its pull and return, and how it leads
     * into a full triple.
     */
    private void secondPhaseComboAndHook(ServerLevel level, Vec3 origin) {
        try (Fixture fixture = new Fixture(level, origin)) {
            ArgaliaBossEntity boss = fixture.boss;
            Challenger player = fixture.player;
            long now = finishFirstEruption(fixture);
            player.removeEffect(ModEffects.RESONANCE);
            // Standing 20 blocks up is the distance trigger for the hook at the apex. Velocity is
            // zeroed so only the hook moves the player.
            player.setPos(origin.add(0.0D, 20.0D, 0.0D));
            player.setDeltaMovement(Vec3.ZERO);
            long recovery = boss.eruptionRecoverAt();
            boss.advanceBattle(recovery - 1L);
            report.check(
                    boss.motion() == ArgaliaBossEntity.Motion.ERUPTION_RECOVERY,
                    "A normal eruption keeps its entire fixed ascent recovery"
            );
            boss.advanceBattle(recovery);
            report.check(
                    boss.phaseTwoAttack() == ArgaliaBossEntity.PhaseTwoAttack.HOOK
                            && boss.motion() == ArgaliaBossEntity.Motion.ATTACKING,
                    "At the expected apex, three-dimensional distance starts the new guaranteed flying hook"
            );
            player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, 140, 3));
            long hook = boss.actionStartedAt();
            now = hook + 1L;
            // Searches up to 80 ticks for the pull start, because at four stacks the hook's timing
            // is compressed.
            while (now < hook + 80L && boss.hookPullStartedAt() < 0L) {
                boss.advanceBattle(now++);
            }
            long pull = boss.hookPullStartedAt();
            report.check(
                    pull >= hook
                            && player.getEffect(ModEffects.STUNNED).getDuration() == 40,
                    "Accelerated phase-two hook starts the unchanged forty-tick stun at actual pull start"
            );
            // pull+9 is the last of the ten pull ticks, counted from pull itself, and pull+12 is
            // still the scythe's return; only at pull+13 does the triple begin.
            boss.advanceBattle(pull + 9L);
            report.check(
                    boss.phaseTwoAttack() == ArgaliaBossEntity.PhaseTwoAttack.HOOK,
                    "Accelerated animation cannot truncate the ten-tick physical pull"
            );
            boss.advanceBattle(pull + 12L);
            report.check(
                    boss.phaseTwoAttack() == ArgaliaBossEntity.PhaseTwoAttack.HOOK,
                    "The flying scythe also completes its brief return before the next combo"
            );
            boss.advanceBattle(pull + 13L);
            report.check(
                    boss.phaseTwoAttack() == ArgaliaBossEntity.PhaseTwoAttack.RIGHT_SWEEP
                            && boss.motion() == ArgaliaBossEntity.Motion.ATTACKING
                            && player.distanceTo(boss) < 3.0F,
                    "A complete hook immediately starts the full triple in right-sweep order"
            );
            // Moving the player and removing resonance before the stroke ends checks that the
            // triple continues without any pacing decision.
            player.setPos(origin.add(0.0D, 2.0D, 7.0D));
            player.removeEffect(ModEffects.RESONANCE);
            boss.advanceBattle(boss.actionEndsAt());
            report.check(
                    boss.phaseTwoAttack() == ArgaliaBossEntity.PhaseTwoAttack.LEFT_SWEEP,
                    "A triple proceeds directly from right sweep to left sweep without random pacing"
            );
            // Ages the player's effects by forty ticks, long enough for the forty-tick stun from
            // the pull to run out.
            for (int ticks = 0; ticks < 40; ticks++) {
                player.effectsTick();
            }
            // The overshoot stops at 200 and queues the second eruption, but the current left
            // sweep must keep running.
            damageBoss(fixture, 100_000.0F);
            report.check(
                    boss.getHealth() == 200.0F
                            && boss.phaseTwoAttack()
                            == ArgaliaBossEntity.PhaseTwoAttack.LEFT_SWEEP,
                    "The 200 threshold waits for the current individual stroke rather than the whole triple"
            );
            boss.advanceBattle(boss.actionEndsAt());
            report.check(
                    boss.motion() == ArgaliaBossEntity.Motion.ERUPTING,
                    "The pending second eruption replaces the remaining triple only after that stroke finishes"
            );
        }
    }

    /**
     * For zero and four stacks, plays each ordinary phase-two stroke and checks its timing. Base
     * lengths are 27 ticks (1.35 s), a lock at 16 ticks (0.8 s) and a hit at 19.2 ticks (0.96 s),
     * each divided by 1 + 0.2 per stack and rounded up. At four stacks, 27/1.8 = 15, 16/1.8 ≈ 8.9
     * → 9, and 19.2/1.8 ≈ 10.7 → 11.
     */
    private void secondPhaseStrokeTiming(ServerLevel level, Vec3 origin) {
        for (int stacks : new int[]{0, 4}) {
            for (ArgaliaBossEntity.PhaseTwoAttack attack : List.of(
                    ArgaliaBossEntity.PhaseTwoAttack.RIGHT_SWEEP,
                    ArgaliaBossEntity.PhaseTwoAttack.LEFT_SWEEP,
                    ArgaliaBossEntity.PhaseTwoAttack.OVERHEAD
            )) {
                try (Fixture fixture = new Fixture(level, origin)) {
                    ArgaliaBossEntity boss = fixture.boss;
                    Challenger player = fixture.player;
                    finishFirstEruption(fixture);
                    player.setPos(origin.add(0.0D, 3.0D, 3.0D));
                    player.setDeltaMovement(Vec3.ZERO);
                    setResonance(player, stacks);
                    long comboSeed = 0L;
                    // Finds the first seed whose first two doubles give continue and combo, so
                    // recovery starts a triple.
                    while (true) {
                        RandomSource random = RandomSource.create(comboSeed);
                        if (ArgaliaBossRules.continues(random.nextDouble())
                                && ArgaliaSecondPhaseRules.choosesCombo(random.nextDouble())) {
                            break;
                        }
                        comboSeed++;
                    }
                    boss.getRandom().setSeed(comboSeed);
                    boss.advanceBattle(boss.eruptionRecoverAt());
                    // Plays attack.ordinal() earlier strokes: each is advanced to its lock tick,
                    // the player is put 3 blocks behind the boss's look direction, and the stroke
                    // is then run to its end.
                    for (int index = 0; index < attack.ordinal(); index++) {
                        boss.advanceBattle(boss.actionStartedAt()
                                + (long) Math.ceil(
                                16.0D / (1.0D + 0.2D * stacks)
                                        - 1.0E-5D
                        ));
                        player.setPos(boss.position().subtract(
                                boss.getLookAngle().scale(3.0D)
                        ));
                        boss.advanceBattle(boss.actionEndsAt());
                    }
                    long start = boss.actionStartedAt();
                    // The subtracted 1.0E-5 keeps exact quotients such as 27/1.8 = 15 from
                    // rounding up to 16.
                    double speed = 1.0D + 0.2D * stacks;
                    report.check(
                            boss.motion() == ArgaliaBossEntity.Motion.ATTACKING
                                    && boss.phaseTwoAttack() == attack
                                    && boss.actionEndsAt() - start
                                    == (long) Math.ceil(27.0D / speed - 1.0E-5D),
                            "Each retimed ordinary stroke keeps its full 1.35-second action before resonance scaling: "
                                    + attack + ", stacks=" + stacks
                    );
                    long lock = start + (long) Math.ceil(16.0D / speed - 1.0E-5D);
                    long hit = start + (long) Math.ceil(19.2D / speed - 1.0E-5D);
                    // ground clears the no-gravity flag so navigation can move the boss. At 9
                    // blocks the boss must be navigating one tick into the stroke.
                    player.setPos(boss.position().add(0.0D, 0.0D, 9.0D));
                    ground(boss);
                    boss.advanceBattle(start + 1L);
                    report.check(
                            !boss.getNavigation().isDone()
                                    && boss.phaseTwoAttack() == attack,
                            "Every phase-two stroke pursues at nine blocks without interrupting its current segment: "
                                    + attack
                    );
                    // At exactly 8 blocks, navigation must stop and the drift planted here must be
                    // zeroed.
                    player.setPos(boss.position().add(0.0D, 0.0D, 8.0D));
                    boss.setDeltaMovement(0.1D, 0.0D, 0.1D);
                    boss.advanceBattle(start + 2L);
                    report.check(
                            boss.getNavigation().isDone()
                                    && boss.getDeltaMovement().horizontalDistanceSqr() == 0.0D
                                    && boss.phaseTwoAttack() == attack,
                            "Exactly eight blocks stops navigation and horizontal drift during every phase-two stroke: "
                                    + attack
                    );
                    float health = player.getHealth();
                    // A target 3 blocks along +x gives a yaw of -90, so yRot + 90 wraps to zero
                    // while the windup still tracks the target.
                    player.setPos(origin.add(3.0D, 0.0D, 0.0D));
                    boss.advanceBattle(lock - 1L);
                    report.check(
                            Math.abs(Mth.wrapDegrees(boss.getYRot() + 90.0F)) < 0.001D,
                            "The doubled windup continues following the target through the tick before release"
                    );
                    // The facing captured on the lock tick must hold, even after the target swaps
                    // back to +x, until one tick before the hit.
                    player.setPos(origin.add(0.0D, 0.0D, 3.0D));
                    boss.advanceBattle(lock);
                    float facing = boss.getYRot();
                    float pitch = boss.getXRot();
                    player.setPos(origin.add(3.0D, 0.0D, 0.0D));
                    boss.advanceBattle(hit - 1L);
                    report.check(
                            boss.getYRot() == facing
                                    && boss.getXRot() == pitch
                                    && player.getHealth() == health,
                            "Release locks facing at 0.8 animation seconds and no contact occurs before the retimed hit"
                    );
                    // On the hit tick the target is back in front along +z, and the loss must
                    // equal the stroke's damage exactly once.
                    player.setPos(origin.add(0.0D, 0.0D, 3.0D));
                    boss.advanceBattle(hit);
                    report.check(
                            Math.abs(health - player.getHealth() - attack.damage()) < 0.001D,
                            "The same single ordinary contact now resolves at 0.96 animation seconds: "
                                    + attack
                    );
                    // With four stacks the hit adds a fifth, which is consumed and queues a hook;
                    // the hook starts only at the stroke's end.
                    if (stacks == 4) {
                        report.check(
                                boss.resonanceStacks() == 0
                                        && boss.hookPending()
                                        && boss.phaseTwoAttack() == attack,
                                "A retimed four-stack hit consumes resonance but preserves the full stroke before its hook"
                        );
                        boss.advanceBattle(boss.actionEndsAt());
                        report.check(
                                boss.phaseTwoAttack() == ArgaliaBossEntity.PhaseTwoAttack.HOOK
                                        && !boss.hookPending(),
                                "The full-stack hook replaces any remaining triple only after the retimed current stroke ends"
                        );
                    }
                }
            }
        }
        // The hook's own timing constants must stay at 1.5, 0.35 and 0.88 seconds.
        ArgaliaBossEntity.PhaseTwoAttack hook = ArgaliaBossEntity.PhaseTwoAttack.HOOK;
        report.check(
                hook.durationSeconds() == 1.5D
                        && hook.lockSeconds() == 0.35D
                        && hook.hitSeconds() == 0.88D,
                "The windup/recovery retiming changes only the three ordinary strokes, preserving the flying hook contract"
        );
        try (Fixture fixture = new Fixture(level, origin)) {
            ArgaliaBossEntity boss = fixture.boss;
            Challenger player = fixture.player;
            finishFirstEruption(fixture);
            player.removeEffect(ModEffects.RESONANCE);
            player.setPos(origin.add(0.0D, 0.0D, 2.0D));
            player.setDeltaMovement(Vec3.ZERO);
            ground(boss);
            // The first seed whose first double fails continues makes the boss pace after
            // recovery; phase two paces at a 5-block radius.
            long pacingSeed = 0L;
            while (ArgaliaBossRules.continues(
                    RandomSource.create(pacingSeed).nextDouble()
            )) {
                pacingSeed++;
            }
            boss.getRandom().setSeed(pacingSeed);
            boss.advanceBattle(boss.eruptionRecoverAt());
            boss.advanceBattle(boss.actionStartedAt() + 1L);
            checkPacingRadius(fixture, 5.0D);
        }
    }

    /**
     * Checks two things: the pacing destination lies within 0.72 blocks of expectedRadius
     * horizontally from the player, and one real tick then moves the boss toward that destination.
     * A positive dot product shows the direction; the yaw, body and head rotations must not change
     * during that tick.
     */
    private void checkPacingRadius(Fixture fixture, double expectedRadius) {
        BlockPos destination = fixture.boss.getNavigation().getTargetPos();
        report.check(
                fixture.boss.motion() == ArgaliaBossEntity.Motion.PACING
                        && destination != null
                        && !fixture.boss.getNavigation().isDone()
                        && Math.abs(Vec3.atBottomCenterOf(destination)
                        .subtract(fixture.player.position())
                        .horizontalDistance() - expectedRadius) < 0.72D,
                "Pacing targets the phase-specific radius within block pathfinding precision: phaseTwo="
                        + fixture.boss.phaseTwo()
                        + ", expectedRadius=" + expectedRadius
                        + ", destination=" + destination
        );
        ArgaliaBossEntity boss = fixture.boss;
        float facing = boss.getYRot();
        Vec3 before = boss.position();
        boss.tick();
        Vec3 movement = boss.position().subtract(before);
        report.check(
                movement.horizontalDistance() > 0.001D
                        && movement.dot(Vec3.atBottomCenterOf(destination).subtract(before)) > 0.0D
                        && Math.abs(Mth.wrapDegrees(boss.getYRot() - facing)) < 0.001D
                        && Math.abs(Mth.wrapDegrees(boss.yBodyRot - facing)) < 0.001D
                        && Math.abs(Mth.wrapDegrees(boss.getYHeadRot() - facing)) < 0.001D,
                "Argalia follows the pacing path with body and head facing the player through a complete tick: phaseTwo="
                        + boss.phaseTwo()
        );
    }

    /**
     * Represents n stacks as a Resonance effect of amplifier n-1 lasting 140 ticks; zero only
     * removes the effect.
     */
    private static void setResonance(Challenger player, int stacks) {
        player.removeEffect(ModEffects.RESONANCE);
        if (stacks > 0) {
            player.addEffect(new MobEffectInstance(
                    ModEffects.RESONANCE,
                    140,
                    stacks - 1
            ));
        }
    }

    /**
     * Finds the first seed whose nextInt(3) equals the attack's index in the ordinary choices
     * list. An attack missing from the list gives index -1, never matches, and throws after 10,000
     * seeds.
     */
    private static long choiceSeed(ArgaliaBossRules.Attack attack) {
        int index = ArgaliaBossRules.choices(null).indexOf(attack);
        for (long seed = 0L; seed < 10_000L; seed++) {
            if (RandomSource.create(seed).nextInt(3) == index) {
                return seed;
            }
        }
        throw new IllegalStateException("No deterministic Argalia choice seed");
    }

    /**
     * Returns the first seed whose first double is below 0.5. Phase-one parries reseed with it
     * before each stroke ends; phase two replaces it with its own combo seed.
     */
    private static long continuationSeed() {
        for (long seed = 0L; seed < 10_000L; seed++) {
            if (RandomSource.create(seed).nextDouble() < 0.5D) {
                return seed;
            }
        }
        throw new IllegalStateException("No deterministic Argalia continuation seed");
    }

    /**
     * Runs twice, once with the Black Silence mask in the Curios "mask" slot and once on the head,
     * and checks that a masked challenger stays Argalia's target, is damaged and can hit back.
     */
    private void maskKeepsAggression(ServerLevel level, Vec3 origin) {
        for (boolean accessory : new boolean[]{false, true}) {
            try (Fixture fixture = new Fixture(level, origin)) {
                Challenger player = fixture.player;
                ArgaliaBossEntity boss = fixture.boss;
                // Gives the player data that includes carmen:black_silence.
                // BlackSilenceEquipment.refresh then re-evaluates the gear, and the check confirms
                // the mask counts as equipped.
                PlayerDataManager.set(player, new CallOfCarmenPlayerData(
                        1,
                        Map.of(),
                        "carmen:fixer",
                        Map.of(),
                        Map.of("carmen:black_silence", Map.of()),
                        true,
                        true
                ));
                ItemStack mask = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
                if (accessory) {
                    ICuriosItemHandler curios = CuriosApi.getCuriosInventory(player)
                            .orElseThrow();
                    // loadDatapacks runs before the "mask" handler is looked up; orElseThrow fails
                    // the setup if the inventory or the slot is absent.
                    curios.loadDatapacks();
                    curios.getStacksHandler("mask")
                            .orElseThrow()
                            .getStacks()
                            .setStackInSlot(0, mask);
                } else {
                    player.setItemSlot(EquipmentSlot.HEAD, mask);
                }
                BlackSilenceEquipment.refresh(player);
                report.check(
                        BlackSilenceEquipment.isEquipped(player),
                        "Argalia challenger has an effective mask: Curios=" + accessory
                );
                BlackSilenceCombat.tickMob(boss);
                report.check(
                        boss.getTarget() == player && boss.canAttack(player),
                        "Mask preserves Argalia's existing challenger target"
                );
                // Clearing and resetting the target tests reacquisition, not just keeping an
                // existing target.
                boss.setTarget(null);
                boss.setTarget(player);
                BlackSilenceCombat.tickMob(boss);
                report.check(
                        boss.getTarget() == player && !BlackSilenceCombat.suppresses(boss, player),
                        "Argalia can reacquire a masked challenger without requiring retaliation"
                );
                boss.getRandom().setSeed(choiceSeed(ArgaliaBossRules.Attack.STEP_SLASH));
                long start = level.getGameTime();
                boss.advanceBattle(start);
                // Resetting the hurt cooldown means the slash's damage is not reduced by an
                // earlier hit's invulnerability frames.
                player.invulnerableTime = 0;
                float health = player.getHealth();
                // Without resonance the speed is 1, so the contact tick is start plus hitSeconds ×
                // 20, rounded up.
                boss.advanceBattle(start + (long) Math.ceil(
                        ArgaliaBossRules.Attack.STEP_SLASH.hitSeconds() * 20.0D
                ));
                report.check(
                        player.getHealth() < health && boss.resonanceStacks() == 1,
                        "Argalia's authored attack damages a masked challenger and applies resonance: health="
                                + health + "->" + player.getHealth()
                                + ", resonance=" + boss.resonanceStacks()
                );
                report.check(
                        boss.hurtServer(
                                level,
                                level.damageSources().playerAttack(player),
                                1.0F
                        ),
                        "Masked challenger lands a real retaliatory hit before retreating"
                );
                // Moving 17 blocks away stands for the retreat; the boss must keep its target and
                // must not receive Silence.
                player.setPos(boss.position().add(17.0D, 0.0D, 0.0D));
                BlackSilenceCombat.tickMob(boss);
                report.check(
                        boss.getTarget() == player && !boss.hasEffect(ModEffects.SILENCE),
                        "Masked retreat preserves Argalia aggression and its existing silence immunity"
                );
            }
        }
    }

    /**
     * For each ordinary opening, checks that damage waits for the contact tick, lands once with
     * one stack, and is not repeated. It then checks the boss's immunities.
     */
    private void ordinaryHitsAndImmunity(ServerLevel level, Vec3 origin) {
        for (ArgaliaBossRules.Attack attack : ArgaliaBossRules.choices(null)) {
            try (Fixture fixture = new Fixture(level, origin)) {
                ArgaliaBossEntity boss = fixture.boss;
                long now = level.getGameTime();
                boss.getRandom().setSeed(choiceSeed(attack));
                boss.advanceBattle(now);
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.ATTACKING && boss.attack() == attack,
                        "The ordinary opening is independently selectable: " + attack
                );
                // With no resonance the contact tick is now + ceil(hitSeconds × 20); one tick
                // earlier nothing may happen.
                long contact = now + (long) Math.ceil(attack.hitSeconds() * 20.0D);
                float health = fixture.player.getHealth();
                boss.advanceBattle(contact - 1L);
                report.check(
                        fixture.player.getHealth() == health,
                        "Ordinary damage waits for its authored contact: " + attack
                );
                boss.advanceBattle(contact);
                report.check(
                        Math.abs(health - fixture.player.getHealth() - attack.damage()) < 0.001D
                                && boss.resonanceStacks() == 1,
                        "The actual ordinary marker deals its confirmed damage and one echo: "
                                + attack
                );
                health = fixture.player.getHealth();
                // Advancing the same later tick twice proves that a consumed contact cannot fire
                // again.
                boss.advanceBattle(contact + 1L);
                boss.advanceBattle(contact + 1L);
                report.check(
                        fixture.player.getHealth() == health && boss.resonanceStacks() == 1,
                        "A consumed marker cannot repeat its health loss or echo: " + attack
                );
            }
        }
        try (Fixture fixture = new Fixture(level, origin)) {
            ArgaliaBossEntity boss = fixture.boss;
            // Poison and stun are refused while bleeding is kept. Knockback and the air-suspension
            // light hit must leave velocity at zero and the boss uncontrolled.
            boss.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
            boss.addEffect(new MobEffectInstance(ModEffects.STUNNED, 40));
            boss.addEffect(new MobEffectInstance(ModEffects.BLEEDING, 200));
            boss.setDeltaMovement(Vec3.ZERO);
            boss.knockback(2.0D, 1.0D, 0.0D);
            boss.setNoGravity(false);
            boss.setOnGround(false);
            EnemyAirSuspension.applyLightHit(boss);
            report.check(
                    !boss.hasEffect(MobEffects.POISON)
                            && !boss.hasEffect(ModEffects.STUNNED)
                            && boss.hasEffect(ModEffects.BLEEDING)
                            && boss.getDeltaMovement().equals(Vec3.ZERO)
                            && !EnemyAirSuspension.controlled(boss),
                    "Argalia rejects negative control and knockback but permits Zelkova bleeding"
            );
        }
    }

    /**
     * Checks that Resonance lives on the player as a visible harmful effect and that the boss's
     * stack count is read from it. Expiry, removal, pause and recovery must each clear it.
     */
    private void resonanceEffects(ServerLevel level, Vec3 origin) {
        try (Fixture fixture = new Fixture(level, origin)) {
            ArgaliaBossEntity boss = fixture.boss;
            Challenger player = fixture.player;
            boss.advanceBattle(level.getGameTime());
            fixture.hit(1.0F);
            MobEffectInstance effect = player.getEffect(ModEffects.RESONANCE);
            report.check(
                    effect != null
                            && effect.getAmplifier() == 0
                            && effect.getDuration() == 140
                            && effect.showIcon()
                            && effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL,
                    "A real Argalia hit adds a visible harmful resonance effect to the player"
            );
            // After 80 ticks the second hit raises the amplifier to 1 and resets the duration to
            // the full 140 ticks.
            for (int tick = 0; tick < 80; tick++) {
                player.effectsTick();
            }
            fixture.hit(1.0F);
            effect = player.getEffect(ModEffects.RESONANCE);
            report.check(
                    effect != null
                            && effect.getAmplifier() == 1
                            && effect.getDuration() == 140,
                    "A later hit increments the player's effect and refreshes its whole lifetime"
            );
            // After 139 more ticks one tick of duration remains and the boss still reads two
            // stacks; the next tick expires the effect and the count drops to zero.
            for (int tick = 0; tick < 139; tick++) {
                player.effectsTick();
            }
            report.check(
                    boss.resonanceStacks() == 2,
                    "Player resonance remains through its final tick"
            );
            player.effectsTick();
            report.check(
                    !player.hasEffect(ModEffects.RESONANCE) && boss.resonanceStacks() == 0,
                    "Player effect expiry removes every stack without restoring an older hidden effect"
            );
            // A hit adds one stack, removing the effect drops them, and another hit starts again
            // from one, so the count comes from the effect alone.
            fixture.hit(1.0F);
            player.removeEffect(ModEffects.RESONANCE);
            fixture.hit(1.0F);
            report.check(
                    boss.resonanceStacks() == 1,
                    "Removing the player effect also removes the mechanical stacks"
            );
            boss.pauseForChallengeExit();
            report.check(
                    !player.hasEffect(ModEffects.RESONANCE) && !boss.hookPending(),
                    "Pausing the encounter clears the player's live effect and pending request"
            );
            // The effect is re-added after the pause so that BossChallengeManager.recover has
            // something to clear.
            player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, 100, 2));
            BossChallengeManager.recover(player);
            report.check(
                    !player.hasEffect(ModEffects.RESONANCE),
                    "Recovery clears resonance from interrupted encounters"
            );
        }
    }

    /**
     * For every attack at 0–4 stacks, checks additive tempo. Animation speed is 1 + 0.2n and
     * movement speed is 0.3 × (1 + 0.1n); at three stacks that is 1.6 and 0.39. Action and contact
     * lengths are divided by the animation speed and rounded up.
     */
    private void resonanceTempo(ServerLevel level, Vec3 origin) {
        for (int stacks = 0; stacks <= 4; stacks++) {
            for (ArgaliaBossRules.Attack attack : ArgaliaBossRules.Attack.values()) {
                try (Fixture fixture = new Fixture(level, origin)) {
                    ArgaliaBossEntity boss = fixture.boss;
                    Challenger player = fixture.player;
                    long now = level.getGameTime();
                    if (stacks > 0) {
                        player.addEffect(new MobEffectInstance(
                                ModEffects.RESONANCE,
                                140,
                                stacks - 1
                        ));
                    }
                    if (attack.ordinary()) {
                        boss.getRandom().setSeed(choiceSeed(attack));
                    } else {
                        player.setPos(origin.add(0.0D, 0.0D, 12.0D));
                    }
                    boss.advanceBattle(now);
                    double speed = 1.0D + 0.2D * stacks;
                    report.check(
                            boss.attack() == attack
                                    && Math.abs(boss.animationSpeed() - speed) < 1.0E-6D
                                    && Math.abs(boss.getAttributeValue(Attributes.MOVEMENT_SPEED)
                                    - 0.3D * (1.0D + 0.1D * stacks))
                                    < 1.0E-9D
                                    && boss.actionEndsAt() - now
                                    == (long) Math.ceil(
                                    attack.durationSeconds() * 20.0D / speed
                                            - 1.0E-6D
                            ),
                            "Every stroke uses the owner's additive resonance speed: "
                                    + attack + ", stacks=" + stacks
                    );

                    // The epsilon keeps exact quotients from rounding up a tick, so contact-1 is
                    // the last tick that must stay quiet.
                    long contact = now + (long) Math.ceil(
                            attack.hitSeconds() * 20.0D / speed
                                    - 1.0E-6D
                    );
                    float health = player.getHealth();
                    boss.advanceBattle(contact - 1L);
                    report.check(
                            player.getHealth() == health && !ZelkovaStatusEffects.isStunned(player),
                            "Accelerated markers never resolve early"
                    );
                    boss.advanceBattle(contact);
                    // An ordinary contact adds a stack at once, so the speeds step to n+1. At four
                    // stacks the fifth is consumed instead, which restores 1.0 and 0.3.
                    if (attack.ordinary()) {
                        report.check(
                                Math.abs(health - player.getHealth() - attack.damage()) < 0.001D
                                        && Math.abs(boss.getAttributeValue(Attributes.MOVEMENT_SPEED)
                                        - 0.3D
                                        * (stacks == 4
                                        ? 1.0D
                                        : 1.0D + 0.1D * (stacks + 1)))
                                        < 1.0E-9D
                                        && Math.abs(boss.animationSpeed()
                                        - (stacks == 4
                                        ? 1.0D
                                        : speed + 0.2D)) < 1.0E-6D,
                                "Contact adds resonance immediately; fifth-stack consumption restores normal speed"
                        );
                        // animationSeconds at contact is the baseline; after removing resonance
                        // the next tick must not go backwards, so elapsed progress is kept.
                        double seconds = boss.animationSeconds(contact);
                        player.removeEffect(ModEffects.RESONANCE);
                        boss.advanceBattle(contact + 1L);
                        report.check(
                                boss.animationSpeed() == 1.0F
                                        && boss.animationSeconds(contact + 1L) >= seconds
                                        && Math.abs(boss.getAttributeValue(Attributes.MOVEMENT_SPEED)
                                        - 0.3D) < 1.0E-9D
                                        && Math.abs(health - player.getHealth() - attack.damage())
                                        < 0.001D,
                                "Removing resonance preserves progress, restores speed and never repeats the hit"
                        );
                    } else {
                        report.check(
                                ZelkovaStatusEffects.isStunned(player)
                                        && player.getEffect(ModEffects.STUNNED).getDuration() == 40,
                                "Accelerated hook starts the unchanged forty-tick stun"
                        );
                        // The hook's contact tick starts the pull; the ten following ticks must
                        // leave the player 1.5 to 2.5 blocks from the boss.
                        for (int tick = 1; tick <= 10; tick++) {
                            boss.advanceBattle(contact + tick);
                        }
                        report.check(
                                player.distanceTo(boss) >= 1.5D
                                        && player.distanceTo(boss) <= 2.5D,
                                "Accelerated hook still completes its full physical pull"
                        );
                    }
                }
            }
        }

        // For each stack count, checks that pacing lasts ceil(base × (1 − 0.1n)) ticks. A 40-tick
        // base at four stacks would give ceil(24 − 1e-9) = 24. Removing resonance restores the
        // base exactly.
        for (int stacks = 0; stacks <= 4; stacks++) {
            try (Fixture fixture = new Fixture(level, origin)) {
                ArgaliaBossEntity boss = fixture.boss;
                Challenger player = fixture.player;
                long now = level.getGameTime();
                if (stacks > 0) {
                    player.addEffect(new MobEffectInstance(
                            ModEffects.RESONANCE,
                            140,
                            stacks - 1
                    ));
                }
                boss.getRandom().setSeed(choiceSeed(ArgaliaBossRules.Attack.STEP_SLASH));
                boss.advanceBattle(now);
                // The pacing check expects the movement speed for the original stack count, so the
                // player stands 7.5 blocks away at the slash's contact and the slash must not add
                // a stack.
                player.setPos(origin.add(0.0D, 0.0D, 7.5D));
                boss.advanceBattle(now + (long) Math.ceil(
                        ArgaliaBossRules.Attack.STEP_SLASH.hitSeconds() * 20.0D
                                / (1.0D + 0.2D * stacks)
                ));
                player.setPos(origin.add(0.0D, 0.0D, 2.0D));
                // The first seed whose first double fails continues makes the boss pace. Its
                // second double, replayed here, is the base that pacingTicks draws.
                long seed = 0L;
                while (ArgaliaBossRules.continues(RandomSource.create(seed).nextDouble())) {
                    seed++;
                }
                RandomSource random = RandomSource.create(seed);
                random.nextDouble();
                int base = ArgaliaBossRules.pacingTicks(random.nextDouble());
                boss.getRandom().setSeed(seed);
                boss.advanceBattle(boss.actionEndsAt());
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.PACING
                                && Math.abs(boss.getAttributeValue(Attributes.MOVEMENT_SPEED)
                                - 0.3D * (1.0D + 0.1D * stacks))
                                < 1.0E-9D
                                && boss.actionEndsAt() - boss.actionStartedAt()
                                == (long) Math.ceil(
                                base * (1.0D - 0.1D * stacks) - 1.0E-9D
                        ),
                        "Pacing subtracts ten percent of its base interval per stack: stacks="
                                + stacks + ", motion=" + boss.motion()
                                + ", movement=" + boss
                                .getAttributeValue(Attributes.MOVEMENT_SPEED)
                                + ", duration=" + (boss.actionEndsAt() - boss.actionStartedAt())
                                + ", base=" + base
                );
                // Only the zero-stack run grounds the boss and checks the 3-block phase-one pacing
                // radius.
                if (stacks == 0) {
                    ground(boss);
                }
                player.removeEffect(ModEffects.RESONANCE);
                boss.advanceBattle(boss.actionStartedAt() + 1L);
                if (stacks == 0) {
                    checkPacingRadius(fixture, 3.0D);
                }
                report.check(
                        boss.actionEndsAt() - boss.actionStartedAt() == base,
                        "Removing resonance restores the original pacing interval without rerolling"
                );
                // Four stacks are re-added just before the pause so the check can show the exit
                // removes the movement modifier.
                player.addEffect(new MobEffectInstance(ModEffects.RESONANCE, 140, 3));
                boss.advanceBattle(boss.actionStartedAt() + 2L);
                boss.pauseForChallengeExit();
                report.check(
                        Math.abs(boss.getAttributeValue(Attributes.MOVEMENT_SPEED)
                                - 0.3D) < 1.0E-9D,
                        "Challenge exit removes the resonance movement modifier"
                );
            }
        }
    }

    /**
     * Covers Argalia's reduced armor mitigation, absorption, the weapon guards, the vanilla shield
     * and the active dodge, and how each affects damage and stacks.
     */
    private void armorAndDefenses(ServerLevel level, Vec3 origin) {
        try (Fixture fixture = new Fixture(level, origin)) {
            fixture.boss.advanceBattle(level.getGameTime());
            Challenger player = fixture.player;
            player.getAttribute(Attributes.ARMOR).setBaseValue(20.0D);
            player.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(8.0D);
            // The vanilla result for 30 damage against 20 armor and 8 toughness is the baseline.
            // Argalia keeps only 80 % of the vanilla reduction: if vanilla left 10, the reduction
            // of 20 shrinks to 16 and the player loses 14.
            float vanilla = CombatRules.getDamageAfterAbsorb(
                    player,
                    30.0F,
                    fixture.contact(),
                    20.0F,
                    8.0F
            );
            float health = player.getHealth();
            fixture.hit(30.0F);
            report.check(
                    Math.abs(health - player.getHealth()
                            - (30.0D - (30.0F - vanilla) * 0.8D)) < 0.001D
                            && player.getAttributeValue(Attributes.ARMOR) == 20.0D,
                    "Argalia modifies only this hit's armor reduction by twenty percent"
            );
            player.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
            player.getAttribute(Attributes.ARMOR_TOUGHNESS).setBaseValue(0.0D);
            // With armor removed, 30 damage against 40 absorption leaves 10 absorption, and the
            // stack count reaches two.
            player.setAbsorptionAmount(40.0F);
            health = player.getHealth();
            fixture.hit(30.0F);
            report.check(
                    player.getHealth() == health
                            && player.getAbsorptionAmount() == 10.0F
                            && fixture.boss.resonanceStacks() == 2,
                    "A successful hit absorbed by extra hearts still adds one echo"
            );
        }

        // Raises a real guard, either Mimicry through ActionController advanced to its parry
        // active time or Wheels Industry by using the item. The guard takes part of 30 damage: 12
        // gets through with Mimicry and 6 with Wheels, and no stack is added.
        for (boolean mimicry : new boolean[]{false, true}) {
            try (Fixture fixture = new Fixture(level, origin)) {
                Challenger player = fixture.player;
                fixture.boss.advanceBattle(level.getGameTime());
                player.setItemInHand(
                        InteractionHand.MAIN_HAND,
                        new ItemStack(mimicry ? ModItems.MIMICRY.get() : ModItems.WHEELS_INDUSTRY.get())
                );
                if (mimicry) {
                    ActionController.input(player, USE, level.getGameTime());
                    ActionController.advance(
                            player,
                            level.getGameTime() + DurandalParryDefinition.INSTANCE.activeSeconds() * 20.0D
                    );
                } else {
                    player.startUsingItem(InteractionHand.MAIN_HAND);
                }
                report.check(
                        WheelsGuard.isGuarding(player),
                        "Actual guard is active: mimicry=" + mimicry
                );
                float health = player.getHealth();
                fixture.hit(30.0F);
                report.check(
                        Math.abs(health - player.getHealth() - (mimicry ? 12 : 6)) < 0.001D
                                && fixture.boss.resonanceStacks() == 0,
                        "A successful partial weapon guard still loses health but never adds an echo: mimicry="
                                + mimicry
                );
            }
        }

        try (Fixture fixture = new Fixture(level, origin)) {
            Challenger player = fixture.player;
            fixture.boss.advanceBattle(level.getGameTime());
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHIELD));
            player.startUsingItem(InteractionHand.MAIN_HAND);
            // Yaw 180 faces −Z, toward the boss at the origin. shieldReady counts ten ticks of use
            // as elapsed, so vanilla treats the shield as blocking.
            player.shieldReady();
            report.check(
                    player.isBlocking() && player.getYHeadRot() == 180.0F,
                    "The vanilla shield fixture has passed its block delay and faces the incoming source with its head"
            );
            float health = player.getHealth();
            fixture.hit(30.0F);
            report.check(
                    player.getHealth() == health && fixture.boss.resonanceStacks() == 0,
                    "Vanilla shield blocking prevents both damage and echo stacking: before="
                            + health + ", after=" + player.getHealth()
                            + ", echoes=" + fixture.boss.resonanceStacks()
                            + ", blocking=" + player.isBlocking()
                            + ", headYaw=" + player.getYHeadRot()
            );
            // After the shield is lowered, an unblocked hit must add exactly one stack.
            player.stopUsingItem();
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            fixture.hit(30.0F);
            report.check(
                    fixture.boss.resonanceStacks() == 1,
                    "A previous shield contact cannot suppress a later unblocked contact"
            );
        }

        try (Fixture fixture = new Fixture(level, origin)) {
            Challenger player = fixture.player;
            fixture.boss.advanceBattle(level.getGameTime());
            player.addEffect(new MobEffectInstance(
                    ModEffects.PERCEPTION_ENHANCEMENT,
                    100
            ));
            // Perception Enhancement is added, then two ActiveDodge inputs open the window the
            // check relies on; a hit inside it must change neither health nor stacks.
            ActiveDodge.input(player, 0, 0, 0, 0.0F);
            ActiveDodge.input(player, 1, 0, 0, 0.0F);
            float health = player.getHealth();
            fixture.hit(30.0F);
            report.check(
                    player.getHealth() == health && fixture.boss.resonanceStacks() == 0,
                    "The real active dodge cancels damage and echo stacking together"
            );
            ActiveDodge.clear(player);
        }
    }

    /**
     * For each phase and weapon, lands the required parries, 3 in phase one and 6 in phase two.
     * Only the last one staggers the boss, for exactly 60 ticks, after which the boss resumes.
     */
    private void parryAndRecovery(ServerLevel level, Vec3 origin) {
        for (boolean phaseTwo : new boolean[]{false, true}) {
        for (boolean mimicry : new boolean[]{false, true}) {
            try (Fixture fixture = new Fixture(level, origin)) {
                ArgaliaBossEntity boss = fixture.boss;
                Challenger player = fixture.player;
                long now = level.getGameTime();
                player.setItemInHand(
                        InteractionHand.MAIN_HAND,
                        new ItemStack(mimicry ? ModItems.MIMICRY.get() : ModItems.DURANDAL.get())
                );
                long nextComboSeed = continuationSeed();
                if (phaseTwo) {
                    // Phase two is prepared by finishing the first eruption and finding a seed
                    // that starts a triple at recovery, so each parried action is a stroke.
                    finishFirstEruption(fixture);
                    player.setPos(origin.add(0.0D, 0.0D, 2.0D));
                    player.setDeltaMovement(Vec3.ZERO);
                    setResonance(player, 0);
                    nextComboSeed = 0L;
                    while (true) {
                        RandomSource random = RandomSource.create(nextComboSeed);
                        if (ArgaliaBossRules.continues(random.nextDouble())
                                && ArgaliaSecondPhaseRules.choosesCombo(random.nextDouble())) {
                            break;
                        }
                        nextComboSeed++;
                    }
                    boss.getRandom().setSeed(nextComboSeed);
                    boss.advanceBattle(boss.eruptionRecoverAt());
                } else {
                    boss.advanceBattle(now);
                }
                float health = player.getHealth();
                int requiredParries = phaseTwo ? 6 : 3;
                for (int index = 0; index < requiredParries; index++) {
                    // Each round cancels the previous weapon action and starts a fresh parry input
                    // at the same game time, before the stroke's contact tick is advanced.
                    ActionController.cancel(player);
                    ActionController.input(player, USE, now);
                    double hitSeconds = phaseTwo
                            ? boss.phaseTwoAttack().hitSeconds()
                            : boss.attack().hitSeconds();
                    long contact = boss.actionStartedAt() + (long) Math.ceil(
                            hitSeconds * 20.0D
                    );
                    boss.advanceBattle(contact);
                    if (index + 1 < requiredParries) {
                        report.check(
                                boss.parryCount() == index + 1
                                        && boss.resonanceStacks() == 0
                                        && boss.motion() == ArgaliaBossEntity.Motion.ATTACKING,
                                "A real melee parry records its cumulative count without echoes: mimicry="
                                        + mimicry
                        );
                        // Between parries the boss is reseeded so that the decision at the
                        // stroke's end yields another stroke, not pacing.
                        boss.getRandom().setSeed(nextComboSeed);
                        boss.advanceBattle(boss.actionEndsAt());
                    }
                }
                report.check(
                        player.getHealth() == health
                                && boss.motion() == ArgaliaBossEntity.Motion.STAGGERED
                                && boss.parryCount() == 0
                                && boss.actionEndsAt() - boss.actionStartedAt() == 60L,
                        "Only the phase's final required parry interrupts for exactly three seconds: required="
                                + requiredParries + ", mimicry=" + mimicry
                );
                long end = boss.actionEndsAt();
                boss.advanceBattle(end - 1L);
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.STAGGERED,
                        "The mechanic stagger retains its final tick"
                );
                boss.advanceBattle(end);
                report.check(
                        boss.motion() == ArgaliaBossEntity.Motion.PURSUING
                                || boss.motion() == ArgaliaBossEntity.Motion.ATTACKING,
                        "Argalia resumes pursuit and may attack an in-range target at the stagger deadline"
                );
            }
        }
        }
    }

    /**
     * Checks the hook queued by a fifth stack and its stun and pull, then the stun-only rules for
     * movement, packets, events and collision.
     */
    private void hookAndStun(ServerLevel level, Vec3 origin) {
        try (Fixture fixture = new Fixture(level, origin)) {
            ArgaliaBossEntity boss = fixture.boss;
            Challenger player = fixture.player;
            long now = level.getGameTime();
            boss.advanceBattle(now);
            // Five direct hits fill and consume the stacks, but the hook waits for the current
            // ordinary attack to end.
            for (int index = 0; index < 5; index++) {
                fixture.hit(1.0F);
            }
            report.check(
                    boss.resonanceStacks() == 0
                            && boss.hookPending()
                            && boss.attack().ordinary(),
                    "The fifth real unblocked hit consumes echoes but retains a hook request until the full attack ends"
            );
            // At 12 blocks the distance trigger coincides with the queued hook. Shield and
            // Perception Enhancement are added so the check can show the hook ignores them.
            player.setPos(origin.add(0.0D, 0.0D, 12.0D));
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.SHIELD));
            player.startUsingItem(InteractionHand.MAIN_HAND);
            player.shieldReady();
            player.addEffect(new MobEffectInstance(ModEffects.PERCEPTION_ENHANCEMENT, 100));
            boss.advanceBattle(boss.actionEndsAt());
            report.check(
                    boss.attack() == ArgaliaBossRules.Attack.REACH_HOOK
                            && !boss.hookPending(),
                    "Simultaneous distance and full-stack requests begin only one prioritized hook"
            );
            long pull = boss.actionStartedAt() + (long) Math.ceil(
                    ArgaliaBossRules.Attack.REACH_HOOK.hitSeconds() * 20.0D
            );
            float health = player.getHealth();
            boss.advanceBattle(pull);
            report.check(
                    ZelkovaStatusEffects.isStunned(player)
                            && player.getEffect(ModEffects.STUNNED).getDuration() == 40
                            && !player.hasEffect(ModEffects.BLEEDING)
                            && player.getHealth() == health
                            && !player.isUsingItem(),
                    "Hook ignores shield and dodge, cancels use and starts only the existing two-second stun without damage or bleeding"
            );
            // Ages effects and advances ten pull ticks together, so the stun falls to 30 and the
            // player ends 1.5 to 2.5 blocks from the boss.
            for (int tick = 1; tick <= 10; tick++) {
                player.effectsTick();
                boss.advanceBattle(pull + tick);
            }
            report.check(
                    player.distanceTo(boss) >= 1.5D
                            && player.distanceTo(boss) <= 2.5D
                            && player.getEffect(ModEffects.STUNNED).getDuration() == 30
                            && player.getHealth() == health,
                    "The forced pull reaches the front position within ten ticks without restarting the stun clock"
            );
            boss.pauseForChallengeExit();
            report.check(
                    player.getEffect(ModEffects.STUNNED).getDuration() == 30
                            && boss.resonanceStacks() == 0
                            && !boss.hookPending(),
                    "Challenge exit clears pull and echoes while preserving the timed effect under the shared return rules"
            );
            Vec3 position = player.position();
            // Long after the pause, advancing the boss must not move or damage the player.
            boss.advanceBattle(pull + 100L);
            report.check(
                    player.position().equals(position)
                            && player.getHealth() == health
                            && player.getEffect(ModEffects.STUNNED).getDuration() == 30,
                    "A paused encounter cannot resume delayed hook movement or damage"
            );
        }

        try (Fixture fixture = new Fixture(level, origin)) {
            Challenger player = fixture.player;
            ActionController.input(player, USE, level.getGameTime());
            report.check(
                    ActionController.snapshot(player) != null,
                    "A live weapon action exists before forced stun"
            );
            // stunFor must report success, clear the live action snapshot and stop item use.
            report.check(
                    ZelkovaStatusEffects.stunFor(player, fixture.boss, 40)
                            && ActionController.snapshot(player) == null
                            && !player.isUsingItem(),
                    "Stun-only application immediately cancels weapon actions and use"
            );
            Vec3 start = player.position();
            player.move(MoverType.PLAYER, new Vec3(1.0D, 0.0D, 0.0D));
            player.jumpFromGround();
            report.check(
                    player.position().equals(start)
                            && player.getDeltaMovement().equals(Vec3.ZERO),
                    "Stun continues to reject ordinary movement and jumping"
            );
            // forcedMove is the one displacement allowed under stun; in open space the full
            // 1-block request must be returned.
            Vec3 moved = ZelkovaStatusEffects.forcedMove(player, new Vec3(1.0D, 0.0D, 0.0D));
            report.check(
                    moved.distanceTo(new Vec3(1.0D, 0.0D, 0.0D)) < 1.0E-6D,
                    "The authorized server displacement traverses real collision-aware movement"
            );
            start = player.position();
            // A SELF move and a client move packet follow; the player must keep its position but
            // take the packet's yaw and pitch.
            player.move(MoverType.SELF, new Vec3(1.0D, 0.0D, 0.0D));
            player.connection.resetPosition();
            player.connection.handleMovePlayer(new ServerboundMovePlayerPacket.PosRot(
                    start.add(1.0D, 0.5D, 1.0D), 45.0F, 10.0F, false, false));
            report.check(
                    player.position().equals(start)
                            && player.getYRot() == 45.0F
                            && player.getXRot() == 10.0F,
                    "The forced-move bypass closes immediately; movement packets retain position and permit view rotation"
            );
            AttackEntityEvent attack = new AttackEntityEvent(player, fixture.boss);
            PlayerInteractEvent.EntityInteract interact = new PlayerInteractEvent.EntityInteract(
                    player,
                    InteractionHand.MAIN_HAND,
                    fixture.boss
            );
            // Both events are posted on the real bus, and the stun handlers must cancel them.
            NeoForge.EVENT_BUS.post(attack);
            NeoForge.EVENT_BUS.post(interact);
            report.check(
                    attack.isCanceled() && interact.isCanceled(),
                    "Stun rejects attacks and entity interactions during the forced pull"
            );

            // Two stone blocks one block along +x form a wall; a 2-block forced move must stop
            // short of it. The original states are restored in finally.
            BlockPos wall = BlockPos.containing(player.position().add(1.0D, 0.0D, 0.0D));
            BlockState below = level.getBlockState(wall);
            BlockState above = level.getBlockState(wall.above());
            if (below.hasBlockEntity() || above.hasBlockEntity()) {
                throw new IllegalStateException("Forced-pull wall intersects a block entity");
            }
            try {
                level.setBlock(wall, Blocks.STONE.defaultBlockState(), 18);
                level.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 18);
                moved = ZelkovaStatusEffects.forcedMove(player, new Vec3(2.0D, 0.0D, 0.0D));
                report.check(
                        moved.x < 0.3D && moved.x >= 0.0D,
                        "The narrow stun bypass preserves real solid-block collision during a forced move"
                );
            } finally {
                level.setBlock(wall, below, 18);
                level.setBlock(wall.above(), above, 18);
            }

            // Forty effect ticks match the 40-tick stun, after which the player is free.
            for (int tick = 0; tick < 40; tick++) {
                player.effectsTick();
            }
            report.check(
                    !ZelkovaStatusEffects.isStunned(player),
                    "Stun-only application ends after exactly forty effect ticks"
            );
        }
    }

    /**
     * Measures one tick of plain pursuit as a baseline, then checks that attack navigation moves
     * at the same speed, follows the target until lock, and keeps the locked yaw while changing
     * travel direction.
     */
    private void movementAndFacing(ServerLevel level, Vec3 origin) {
        double pursuit;
        try (Fixture fixture = new Fixture(level, origin)) {
            fixture.player.setPos(origin.add(0.0D, 0.0D, 7.5D));
            ground(fixture.boss);
            fixture.boss.advanceBattle(level.getGameTime());
            Vec3 before = fixture.boss.position();
            fixture.boss.tick();
            pursuit = fixture.boss.position().subtract(before).horizontalDistance();
            report.check(
                    pursuit > 0.0D
                            && fixture.boss.motion() == ArgaliaBossEntity.Motion.PURSUING,
                    "Argalia pursuit uses real ground navigation below the distance-hook threshold"
            );
        }

        try (Fixture fixture = new Fixture(level, origin)) {
            ArgaliaBossEntity boss = fixture.boss;
            long now = level.getGameTime();
            boss.advanceBattle(now);
            // The attack began with the player at the default 2 blocks; moving it to 7.5 makes the
            // boss walk during the stroke so the step can be compared with pursuit.
            fixture.player.setPos(origin.add(0.0D, 0.0D, 7.5D));
            ground(boss);
            boss.advanceBattle(now + 1L);
            Vec3 before = boss.position();
            boss.tick();
            double attacking = boss.position().subtract(before).horizontalDistance();
            report.check(
                    Math.abs(attacking / pursuit - 1.0D) < 0.001D,
                    "Attack navigation retains full pursuit speed: pursuit=" + pursuit
                            + ", attack=" + attacking
            );
            long lock = boss.actionStartedAt() + (long) Math.ceil(
                    boss.attack().lockSeconds() * 20.0D
            );
            fixture.player.setPos(origin.add(7.5D, 0.0D, 0.0D));
            ground(boss);
            boss.advanceBattle(lock - 1L);
            float facing = boss.getYRot();
            boss.tick();
            // A target along +x gives a yaw near −90, so below −80, and the boss's own tick must
            // not rotate it away.
            report.check(
                    facing < -80.0F && Math.abs(Mth.wrapDegrees(boss.getYRot() - facing)) < 0.001D,
                    "Windup follows the player without navigation overwriting the attack's facing"
            );
            boss.advanceBattle(lock);
            facing = boss.getYRot();
            fixture.player.setPos(origin.add(-7.5D, 0.0D, 0.0D));
            ground(boss);
            boss.advanceBattle(lock + 1L);
            before = boss.position();
            boss.tick();
            // After the lock a target along −x must pull the movement toward it while the yaw
            // stays at its locked value.
            report.check(
                    boss.position().subtract(before)
                            .dot(fixture.player.position().subtract(before)) > 0.0D
                            && Math.abs(Mth.wrapDegrees(boss.getYRot() - facing)) < 0.001D,
                    "After release, pursuit changes travel direction while preserving the locked attack direction"
            );
        }
    }

    /**
     * Undoes the fixture's no-gravity flag and clears velocity so that navigation and real ticks
     * start from rest on the floor.
     */
    private static void ground(ArgaliaBossEntity boss) {
        boss.setNoGravity(false);
        boss.setOnGround(true);
        boss.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * A fake player with a real game packet listener whose two send methods drop every packet, so
     * movement handling and resetPosition run without a network. Each instance gets a random UUID,
     * survival mode, 1,000 health and room for up to 100 absorption, so 40-point contacts cannot
     * kill it.
     */
    private static final class Challenger extends FakePlayer {
        Challenger(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[Carmen-Argalia]"));
            connection = new ServerGamePacketListenerImpl(
                    level.getServer(),
                    new Connection(PacketFlow.SERVERBOUND),
                    this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)
            ) {
                @Override
                public void send(Packet<?> packet) {
                }

                public void send(Packet<?> packet, ChannelFutureListener listener) {
                }
            };
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            getAbilities().invulnerable = false;
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0D);
            getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(100.0D);
            setHealth(1_000.0F);
            setOnGround(true);
            // No gravity keeps the player where setPos places it between ticks.
            setNoGravity(true);
            setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
            // The default player data differs from the masked scenario's, which replaces it.
            PlayerDataManager.set(this, new CallOfCarmenPlayerData(
                    1,
                    Map.of(),
                    "carmen:fixer",
                    Map.of("carmen:fixer", "kali"),
                    Map.of("carmen:kali", Map.of()),
                    true,
                    true
            ));
        }

        /**
         * Exposes tickEffects so the scenarios can age effects one tick at a time without a full
         * player tick.
         */
        void effectsTick() {
            tickEffects();
        }

        void shieldReady() {
            // Counts ten ticks of the held item's use as elapsed, so a shield raised by
            // startUsingItem blocks at once.
            useItemRemaining = getUseItem().getUseDuration(this) - 10;
        }

        @Override
        public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
            // Forces every damage source to reach this player, so hits are actually resolved.
            return false;
        }
    }

    /**
     * Pairs a Challenger with a newly spawned boss bound to it. It is an inner class so it can
     * write checks to report; close discards both entities and clears the player's stored state.
     */
    private final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final Challenger player;
        final ArgaliaBossEntity boss;
        final Vec3 origin;

        Fixture(ServerLevel level, Vec3 origin) {
            this.level = level;
            this.origin = origin;
            player = new Challenger(level);
            // The player stands 2 blocks along +z facing yaw 180, which points back at the boss on
            // the origin.
            player.setPos(origin.add(0.0D, 0.0D, 2.0D));
            player.setYRot(180.0F);
            player.setYHeadRot(180.0F);
            player.yBodyRot = 180.0F;
            player.setXRot(0.0F);
            boss = ModBossEntities.ARGALIA.get().create(level, EntitySpawnReason.COMMAND);
            // A failed create releases the player before throwing, since nothing else would close
            // it.
            if (boss == null) {
                PlayerDataManager.forget(player);
                player.discard();
                throw new IllegalStateException("Argalia fixture could not be created");
            }
            try {
                boss.bindOwner(player.getUUID());
                boss.setTarget(player);
                boss.setPos(origin);
                boss.setNoGravity(true);
                // Loading the chunk first lets addFreshEntity place the boss in a loaded section.
                level.getChunkAt(boss.blockPosition());
                report.check(
                        level.addFreshEntity(player) && level.addFreshEntity(boss),
                        "Argalia and its owner join real server entity queries"
                );
                // Waits up to ten seconds, while still processing server tasks, for the boss to
                // show up in a collision query.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
                level.getServer().managedBlock(() ->
                        System.nanoTime() >= deadline
                                || level.getEntitiesOfClass(ArgaliaBossEntity.class, boss.getBoundingBox())
                                .contains(boss));
                report.check(
                        level.getEntitiesOfClass(ArgaliaBossEntity.class, boss.getBoundingBox())
                                .contains(boss),
                        "Argalia fixture becomes visible to the collision query"
                );
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        }

        /**
         * Builds a melee damage source attributed to the boss. Like damageBoss, it also reports
         * BYPASSES_COOLDOWN, so consecutive hit calls are not reduced by the player's hurt
         * cooldown.
         */
        DamageSource contact() {
            DamageSource source = new DamageSource(
                    level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                            .getOrThrow(ArgaliaBossEntity.MELEE_DAMAGE),
                    boss
            ) {
                @Override
                public boolean is(TagKey<DamageType> tag) {
                    return tag.equals(DamageTypeTags.BYPASSES_COOLDOWN) || super.is(tag);
                }
            };
            return source;
        }

        boolean hit(float amount) {
            // Sends the amount through ArgaliaCombat.hit, the path authored strokes use, so
            // defences and stacks apply as they would in play.
            return ArgaliaCombat.hit(boss, player, contact(), amount);
        }

        @Override
        public void close() {
            // Cancels the weapon action and item use before the player's stored data and gauge are
            // cleared; both entities are then discarded.
            ActionController.cancel(player);
            player.stopUsingItem();
            BlackSilenceCombat.clearPlayer(player);
            PlayerDataManager.forget(player);
            RedMistGauge.clear(player);
            boss.discard();
            player.discard();
        }
    }

}
