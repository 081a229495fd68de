/*
 * Exercises the hostile-knockback policy against a live server level and reports every outcome
 * through the shared report's check calls. A fake player is hit by a red wolf attacker's
 * mob-attack source. Before each hit, reset sets health, the hurt cooldown, ground state and
 * motion, and afterwards the resulting velocity is compared with the HorizontalKnockback
 * conversion. Event-bus listeners are registered around single cases to cancel, amplify or nest
 * knockback, and each is unregistered in its own finally block. A final travel pass lays temporary
 * grass, steps real movement ticks and restores the ground, while the outer finally discards the
 * fixtures and puts the server difficulty back.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.boss.PianistWaveDamage;
import dev.carmen.boss.RedWolfEntity;
import dev.carmen.combat.HostileKnockback;
import dev.carmen.combat.OldBoysLaunch;
import dev.carmen.core.combat.HorizontalKnockback;
import dev.carmen.registry.ModBossEntities;

import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

final class RuntimeHostileKnockbackVerification {
    /**
     * Collects the outcome of every check made here; supplied by the caller.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeHostileKnockbackVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        Difficulty originalDifficulty = level.getDifficulty();
        // Overriding isInvulnerableTo to return false lets every hurtServer call reach the damage
        // and knockback path.
        FakePlayer victim = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Horizontal]")) {
            @Override
            public boolean isInvulnerableTo(ServerLevel world, DamageSource damage) {
                return false;
            }
        };
        // The attacker and the cow are never added to the level. They serve as damage-source
        // owners and, at z=-2, as the point the victim is pushed away from.
        RedWolfEntity attacker = new RedWolfEntity(ModBossEntities.BIG_BAD_WOLF.get(), level, false);
        Cow passive = new Cow(EntityType.COW, level);
        victim.setPos(0.0, level.getMaxY() - 20, 0.0);
        attacker.setPos(0.0, victim.getY(), -2.0);
        passive.setPos(0.0, victim.getY(), -2.0);
        // A 1,000-point health pool keeps the repeated one-damage hits from killing the victim,
        // and reset also refills health before each case.
        victim.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1_000.0);
        victim.setGameMode(GameType.SURVIVAL);
        DamageSource source = level.damageSources().mobAttack(attacker);

        try {
            // Forced to NORMAL for the whole run; the outer finally restores the difficulty
            // captured before the fixtures were built.
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            // Three classifications: the wolf's attack on a player applies, the same source
            // against a cow does not, and a cow's attack on the player does not.
            report.check(HostileKnockback.applies(victim, source) && !HostileKnockback.applies(passive, source)
                            && !HostileKnockback.applies(victim, level.damageSources().mobAttack(passive)),
                    "Only tagged hostile sources against players enter horizontal policy");
            // Built from the registered pianist wave damage type with no causing entity, so
            // classification has to rely on the type alone.
            DamageSource hazard = new DamageSource(level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(PianistWaveDamage.TYPE));
            report.check(hazard.getEntity() == null && HostileKnockback.applies(victim, hazard),
                    "Source-less pianist hazard is classified without assigning a fake owner");
            // Same damage type, but attributed to the victim player, and that attribution must
            // outweigh the type.
            DamageSource attributedHazard = new DamageSource(level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(PianistWaveDamage.TYPE), victim);
            report.check(!HostileKnockback.applies(victim, attributedHazard),
                    "Player attribution takes priority over hazard tags");

            // Covers three starting vertical speeds, one upward and two downward. From (0.2, y,
            // 0.1) the hook must leave y untouched, halve x to 0.1, and set z to 0.05 plus the
            // converted impulse, because the attacker at z=-2 pushes the victim toward +z.
            for (double vanillaY : new double[] {-0.0784000015258789D, 0.3D, -0.5D}) {
                reset(victim, new Vec3(0.2D, vanillaY, 0.1D));
                victim.hurtServer(level, source, 1.0F);
                Vec3 result = victim.getDeltaMovement();
                report.check(Math.abs(result.y - vanillaY) < 1.0E-12
                                && Math.abs(result.x - 0.1D) < 1.0E-8
                                && Math.abs(result.z - (0.05D + HorizontalKnockback.equivalent(0.4000000059604645D))) < 1.0E-6,
                        "Real hurt hook keeps original Y and half momentum, converting only impulse: " + result);
            }

            // From rest, half resistance must cut the pre-conversion strength from 0.4 to 0.2.
            // Applying it twice, or after conversion, would give a different horizontal speed.
            reset(victim, Vec3.ZERO);
            victim.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.5D);
            victim.hurtServer(level, source, 1.0F);
            report.check(Math.abs(victim.getDeltaMovement().horizontalDistance()
                            - HorizontalKnockback.equivalent(0.20000000298023224D)) < 1.0E-6,
                    "Resistance is applied before conversion exactly once");

            // With full resistance the motion vector must come back exactly equal, not merely
            // close.
            reset(victim, new Vec3(0.2D, 0.3D, 0.4D));
            victim.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
            victim.hurtServer(level, source, 1.0F);
            report.check(victim.getDeltaMovement().equals(new Vec3(0.2D, 0.3D, 0.4D)),
                    "Full resistance preserves all motion");
            // Cleared so the later cases see unresisted knockback.
            victim.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.0D);

            // Filters on the victim so other entities' knockback events are untouched while the
            // listener is registered.
            Consumer<LivingKnockBackEvent> cancellation = event -> {
                if (event.getEntity() == victim) event.setCanceled(true);
            };
            // HIGHEST priority makes the cancel run before other listeners, and the finally
            // unregisters it even if hurtServer throws.
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, cancellation);
            try {
                reset(victim, new Vec3(0.2D, 0.3D, 0.4D));
                victim.hurtServer(level, source, 1.0F);
                report.check(victim.getDeltaMovement().equals(new Vec3(0.2D, 0.3D, 0.4D)),
                        "Canceled event is not replaced by custom motion");
            } finally {
                NeoForge.EVENT_BUS.unregister(cancellation);
            }

            // Doubling the event strength from 0.4 to 0.8 must be the value fed into the
            // conversion, and it must be doubled only once.
            Consumer<LivingKnockBackEvent> amplifier = event -> {
                if (event.getEntity() == victim) event.setStrength(event.getStrength() * 2.0F);
            };
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, amplifier);
            try {
                reset(victim, Vec3.ZERO);
                victim.hurtServer(level, source, 1.0F);
                report.check(Math.abs(victim.getDeltaMovement().horizontalDistance()
                                - HorizontalKnockback.equivalent(0.800000011920929D)) < 1.0E-6,
                        "Event amplification precedes conversion exactly once");
            } finally {
                NeoForge.EVENT_BUS.unregister(amplifier);
            }

            // Fires a direct knockback from inside the first event only, then clears the motion.
            boolean[] nested = new boolean[1];
            Consumer<LivingKnockBackEvent> nestedVanilla = event -> {
                // The flag keeps the nested knockback call, which fires its own event, from
                // re-entering this branch.
                if (event.getEntity() != victim || nested[0]) return;
                nested[0] = true;
                victim.knockback(0.2D, 1.0D, 0.0D);
                // A positive Y shows the nested direct call got ordinary vertical knockback
                // instead of the horizontal-only conversion.
                report.check(victim.getDeltaMovement().y > 0.0D,
                        "Nested direct event knockback is outside automatic-hit scope");
                victim.setDeltaMovement(Vec3.ZERO);
            };
            NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, nestedVanilla);
            try {
                reset(victim, Vec3.ZERO);
                victim.hurtServer(level, source, 1.0F);
                // The converted hit keeps the zero Y set by reset, so a zero Y here shows the
                // outer hit was still converted after the nested call returned.
                report.check(nested[0] && victim.getDeltaMovement().y == 0.0,
                        "Outer automatic-hit scope resumes after nested call");
            } finally {
                NeoForge.EVENT_BUS.unregister(nestedVanilla);
            }

            // The cow's attack is not a hostile source, so the ordinary hurt path must add upward
            // motion.
            reset(victim, Vec3.ZERO);
            victim.hurtServer(level, level.damageSources().mobAttack(passive), 1.0F);
            report.check(victim.getDeltaMovement().y > 0.0,
                    "Non-mod source keeps ordinary upward knockback");
            reset(victim, Vec3.ZERO);
            // A bare knockback call with no surrounding damage scope.
            victim.knockback(0.4D, 1.0D, 0.0D);
            report.check(victim.getDeltaMovement().y > 0.0,
                    "Direct knockback outside damage scope stays unchanged");
            reset(victim, Vec3.ZERO);
            victim.hurtServer(level, source, 1.0F);
            // The launch is applied right after a converted hit, and its vertical velocity must
            // stay above 0.4.
            OldBoysLaunch.apply(attacker, victim, 3.0D, 2.0D);
            report.check(victim.getDeltaMovement().y > 0.4D,
                    "Explicit uppercut after damage retains authored launch");
            // Sets a large vertical speed directly and reads it back unchanged.
            victim.setDeltaMovement(0.0D, 1.2D, 0.0D);
            report.check(victim.getDeltaMovement().y == 1.2D,
                    "Explicit eruption velocity is not globally clamped");
            reset(victim, Vec3.ZERO);
            // The action throws inside the damage scope, and the exception is swallowed so the
            // plain knockback that follows can show the scope was closed on the way out.
            try {
                HostileKnockback.damageKnockback(victim, source, () -> {
                    throw new IllegalStateException("fixture");
                });
            } catch (IllegalStateException ignored) {
            }
            victim.knockback(0.4D, 1.0D, 0.0D);
            report.check(victim.getDeltaMovement().y > 0.0,
                    "Exceptional damage scope cannot leak into later knockback");

            // Runs last, while the difficulty is still NORMAL and the fixtures still exist.
            verifyTravel(level, victim, source);
        } finally {
            // Runs even when a check or hurt call throws, so fixtures are discarded and the
            // difficulty is restored.
            victim.discard();
            attacker.discard();
            passive.discard();
            level.getServer().setDifficulty(originalDifficulty, true);
        }
    }

    /**
     * Compares the horizontal travel distance of plain knockback with the same knockback inside
     * the hostile damage scope, on real ground with real movement ticks. Ground states are
     * recorded before being overwritten and written back by the finally block.
     */
    private void verifyTravel(ServerLevel level, FakePlayer victim, DamageSource source) {
        LinkedHashMap<BlockPos, BlockState> originalGround = new LinkedHashMap<>();
        // A block column center high in the world and away from the origin where the hit tests
        // ran; the ground is laid one block below it.
        Vec3 chunkCenter = new Vec3(66.5D, level.getMaxY() - 15, 66.5D);
        try {
            for (int x = -2; x <= 2; x++) {
                // The strip is five blocks wide and 48 long and reaches 45 blocks toward +z, the
                // direction knockback with ratio (0, -1) pushes the victim.
                for (int z = -2; z <= 45; z++) {
                    BlockPos ground = BlockPos.containing(chunkCenter).offset(x, -1, z);
                    // setBlockAndUpdate would drop a block entity at this position, so its absence
                    // is checked for every ground position.
                    report.check(level.getBlockEntity(ground) == null,
                            "Knockback travel fixture preserves block entities");
                    originalGround.put(ground, level.getBlockState(ground));
                    level.setBlockAndUpdate(ground, Blocks.GRASS_BLOCK.defaultBlockState());
                }
            }
            // Seven strengths from small to large, each compared between the two modes.
            for (double strength : new double[] {0.05D, 0.1D, 0.2D, 0.4D, 0.8D, 1.2D, 2.0D}) {
                double[] distances = new double[2];
                // Mode 0 is plain knockback, mode 1 runs the same knockback inside the hostile damage scope.
                for (int mode = 0; mode < 2; mode++) {
                    victim.setPos(chunkCenter);
                    // Both modes start from the same center with the same small downward speed, so
                    // they begin identically.
                    reset(victim, new Vec3(0.0D, -0.0784000015258789D, 0.0D));
                    if (mode == 0) {
                        victim.knockback(strength, 0.0D, -1.0D);
                    } else {
                        HostileKnockback.damageKnockback(victim, source,
                                () -> victim.knockback(strength, 0.0D, -1.0D));
                    }
                    // Steps the real movement logic for up to 200 ticks and stops early once the
                    // victim is grounded with exactly zero horizontal motion. If it never settles,
                    // the distance is taken where it stands after the last tick.
                    for (int tick = 0; tick < 200; tick++) {
                        victim.aiStep();
                        if (victim.onGround() && victim.getDeltaMovement().horizontalDistanceSqr() == 0.0D) break;
                    }
                    distances[mode] = victim.position().subtract(chunkCenter).horizontalDistance();
                }
                // Plain knockback must move the victim at all, and the scoped run must land within
                // 0.0031 blocks of it.
                report.check(distances[0] > 0.0D
                                && Math.abs(distances[0] - distances[1]) <= 0.0031D,
                        "Real 26.1.2 grass travel preserves reference distance at " + strength
                                + ": " + distances[0] + " / " + distances[1]);
            }
        } finally {
            // Writes the ground back in the order it was recorded, even if a check or tick throws.
            originalGround.forEach(level::setBlockAndUpdate);
        }
    }

    /**
     * Prepares the victim for the next hit with full health, ground contact and the given motion.
     */
    private static void reset(FakePlayer victim, Vec3 motion) {
        victim.setHealth(victim.getMaxHealth());
        // Clearing the hurt cooldown lets consecutive hurtServer calls in the same tick deal
        // damage and knockback instead of being absorbed by the post-hit invulnerability window.
        victim.invulnerableTime = 0;
        victim.setOnGround(true);
        victim.setDeltaMovement(motion);
    }
}
