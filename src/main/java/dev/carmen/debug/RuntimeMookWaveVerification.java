/*
 * Runs an in-world check of the Mook wave charge-and-release skill on a live server level and
 * reports each expectation through the shared report's check call. It spawns seven frozen,
 * high-health cows at fixed offsets from a point twenty blocks under the level's maximum height.
 * It then drives a fake player through ActionController inputs and advances at chosen game-time
 * values, advances MookWave, and compares cow health against MookWaveDefinition values. reset puts
 * the player and cows back before each scenario, and the running time is pushed forward 200 ticks
 * after most scenarios. The finally block cancels actions, clears waves, removes any team,
 * discards entities and restores replaced blocks.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.MookWave;
import dev.carmen.combat.MookWaveFrame;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WeaponActionSet;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.MookAttackDefinition;
import dev.carmen.core.combat.MookWaveDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.MookWaveNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.util.FakePlayer;

/**
 * Holds one report sink and runs every scenario from verify; nothing else keeps state between
 * calls.
 */
final class RuntimeMookWaveVerification {
    /**
     * Held right-click press; it starts a charge when the Mook weapon is idle.
     */
    private static final ActionInput USE = new ActionInput(ActionInput.Button.USE, true);
    /**
     * Right-click release; depending on timing it either queues a release or launches the charged
     * wave.
     */
    private static final ActionInput RELEASE = new ActionInput(ActionInput.Button.USE, false);
    /**
     * Left-click press, used to show that busy states reject it.
     */
    private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
    /**
     * Short alias for the single wave definition instance whose timing and damage values the
     * checks compute expectations from.
     */
    private static final MookWaveDefinition D = MookWaveDefinition.INSTANCE;
    private final FrameworkRuntimeVerification report;

    RuntimeMookWaveVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Each instance gets a random UUID, so two instances act as separate wave owners in the
     * isolation scenario.
     */
    private static final class WavePlayer extends FakePlayer {
        WavePlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-MookWave]"));
        }

        /**
         * Zeroes the melee charge ticker so the player starts each scenario with an empty attack
         * cooldown, which shows that wave damage ignores melee charge.
         */
        void spendMeleeCharge() {
            attackStrengthTicker = 0;
        }
    }

    void verify(ServerLevel level) {
        WavePlayer player = new WavePlayer(level);
        ArrayList<Cow> targets = new ArrayList<>();
        // Insertion-ordered record of blocks replaced by the wall scenario; the finally block
        // restores it if that scenario throws.
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        Vec3 origin = new Vec3(120.5D, level.getMaxY() - 20.0D, 32.5D);
        // Offsets indexed by position in later checks: 0 near front, 1 mid front at 16, 2 beyond
        // range at 26, 3 lateral, 4 behind, 5 above, 6 far endpoint at 25.2. Their order must
        // match the targets list.
        List<Vec3> positions = List.of(
                new Vec3(0.0D, 0.0D, 2.0D),
                new Vec3(0.0D, 0.0D, 16.0D),
                new Vec3(0.0D, 0.0D, 26.0D),
                new Vec3(2.0D, 0.0D, 5.0D),
                new Vec3(0.0D, 0.0D, -3.0D),
                new Vec3(0.0D, 3.0D, 6.0D),
                new Vec3(0.0D, 0.0D, 25.2D)
        );
        // Stays null until the ally scenario creates a team, so the finally block removes a team
        // only if one exists.
        PlayerTeam team = null;
        // Inputs and advances take tick times as doubles, and charge seconds are converted with a
        // factor of 20.
        double now = level.getGameTime();
        try {
            // The stack identity is compared later to prove that the release leaves the same
            // offhand item in place.
            ItemStack gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
            player.setItemInHand(InteractionHand.OFF_HAND, gloves);
            for (Vec3 position : positions) {
                Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
                target.setPos(origin.add(position));
                target.setNoAi(true);
                target.setNoGravity(true);
                // A 1000 maximum health lets every wave hit be read as an exact drop from 1000.
                target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0D);
                target.setHealth(1000.0F);
                // Loads the chunk before adding the cow, so addFreshEntity succeeds and the cow is
                // visible to the entity queries the wave uses.
                level.getChunkAt(target.blockPosition());
                report.check(level.addFreshEntity(target), "Wave fixture enters the actual loaded entity query");
                targets.add(target);
            }
            // Looks up the real right-click binding in slot 0. It must be the charge definition
            // and must not scale with attack speed.
            WeaponActionSet.Binding use = WeaponActionRegistry.weapon("mook_workshop")
                    .select(ActionInput.Button.USE, 0);
            report.check(use != null
                            && use.definition().id().equals(MookWaveDefinition.CHARGE.id())
                            && !use.scalesWithAttackSpeed(),
                    "Mook exposes its dedicated fixed-clock charge through the real right-click binding");
            verifyOwnerIsolation(level, player, origin, targets, positions, now);

            // Charge durations covering an early release (0.1), the minimum (0.5), a middle value
            // (1.0) and the maximum (1.5) seconds.
            for (double seconds : new double[]{0.1D, 0.5D, 1.0D, 1.5D}) {
                reset(player, origin, targets, positions);
                // Fast or very fast attack speed must leave the charge clock unchanged, which is
                // checked through speed() equal to 1.0.
                player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(seconds < 1.0D ? 2.0D : 16.0D);
                // A large attack damage and an active enhancement effect must not change damage;
                // only D.damage(seconds) counts.
                player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(80.0D);
                player.addEffect(new MobEffectInstance(ModEffects.BASIC_PHYSICAL_ENHANCEMENT, 200));
                // The snapshot taken right after the press is the baseline. The attack press at +1
                // tick and the repeat press at +1.5 ticks must leave it unchanged.
                ActionController.input(player, USE, now);
                ActionNetwork.State charge = ActionController.snapshot(player);
                ActionController.input(player, ATTACK, now + 1.0D);
                ActionController.input(player, USE, now + 1.5D);
                // Launch tick is the charge length clamped to at least 0.5 seconds. For example,
                // 0.1 s launches at now+10 and 1.5 s at now+30.
                double launch = now + Math.max(0.5D, seconds) * 20.0D;
                // Only the 0.1 s case releases early (at now+2). That release must be held until
                // the 0.5 s boundary instead of launching at once.
                if (seconds < 0.5D) {
                    ActionController.input(player, RELEASE, now + seconds * 20.0D);
                }
                // Just before launch the state must still equal the baseline snapshot and no cow
                // may be hurt.
                ActionController.advance(player, launch - 0.001D);
                report.check(charge.speed() == 1.0D
                                && charge.equals(ActionController.snapshot(player))
                                && pristine(targets),
                        "Held and early-released charge waits for its fixed boundary and rejects busy inputs");
                // At 0.5 and 1.0 s a release at the boundary starts the cut. The 0.1 s case relies
                // on its queued release and the 1.5 s case on automatic release at maximum, so
                // both only advance.
                if (seconds >= 0.5D && seconds < 1.5D) {
                    ActionController.input(player, RELEASE, launch);
                } else {
                    ActionController.advance(player, launch);
                }
                report.check(ActionController.snapshot(player).action().equals(MookWaveDefinition.ACTION.id())
                                && ActionController.snapshot(player).speed() == 1.0D
                                && pristine(targets),
                        "Release, queued minimum and automatic maximum enter the fixed-clock outward cut");
                // Emission is a fixed delay after launch, taken from emissionSeconds converted to
                // ticks.
                double emission = launch + D.emissionSeconds() * 20.0D;
                ActionController.advance(player, emission - 0.001D);
                // Both controllers are advanced to just before emission to prove the preparation
                // phase deals no damage.
                MookWave.advance(player, emission - 0.001D);
                report.check(pristine(targets), "The release preparation cannot emit or damage before its cut marker");
                ActionController.advance(player, emission);
                // A quarter tick after emission the wave is still too close to the player to reach
                // even the cow 2 blocks ahead.
                MookWave.advance(player, emission + 0.25D);
                report.check(pristine(targets), "Emission begins at the player and cannot instantly hit its eventual range");
                MookWave.advance(player, emission + 2.0D);
                // Expected health for every hit target in this iteration, from the fixed charge
                // damage alone.
                float expected = 1000.0F - (float) D.damage(seconds);
                report.check(targets.getFirst().getHealth() == expected
                                && targets.get(1).getHealth() == 1000.0F,
                        "The near target is reached first with fixed charge damage despite melee attributes, cooldown and skill: "
                                + seconds + " / " + targets.getFirst().getHealth());
                // Moves the owner 30 blocks forward, past every cow, and turns its aim. The wave
                // must keep its emission origin and direction.
                player.setPos(origin.add(0.0D, 0.0D, 30.0D));
                player.setYRot(90.0F);
                player.setXRot(-80.0F);
                // Attack and use presses during the release must not replace the running wave
                // action.
                ActionController.input(player, ATTACK, emission + 2.0D);
                ActionController.input(player, USE, emission + 2.1D);
                report.check(ActionController.snapshot(player).action().equals(MookWaveDefinition.ACTION.id())
                                && player.getOffhandItem() == gloves,
                        "Wave release remains exclusive and preserves the real offhand gloves");
                // Clearing hurt immunity lets a second hit from the same wave lower health
                // further, so the following equality checks detect repeat hits.
                for (Cow target : targets) {
                    target.invulnerableTime = 0;
                }
                MookWave.advance(player, emission + D.travelTicks(seconds));
                // Target 1 is hit only when the charge range reaches 16. Targets 2 (beyond), 4
                // (behind) and 5 (above) stay untouched; lateral target 3 stays untouched up to
                // 0.5 s. At maximum charge both target 3 and the partially reached endpoint target
                // 6 take damage.
                report.check(targets.getFirst().getHealth() == expected
                                && targets.get(1).getHealth() == (D.distance(seconds) >= 16.0D ? expected : 1000.0F)
                                && targets.get(2).getHealth() == 1000.0F
                                && targets.get(4).getHealth() == 1000.0F
                                && targets.get(5).getHealth() == 1000.0F
                                && (seconds > 0.5D || targets.get(3).getHealth() == 1000.0F)
                                && (seconds != D.maximumChargeSeconds() || (targets.get(3).getHealth() == expected && targets.get(6).getHealth() == expected)),
                        "The travelling sector reaches only its charge range and height, respects partial endpoint contact and hits each target once: "
                                + seconds + " / " + targets.stream().map(LivingEntity::getHealth).toList());
                // The source position must be the emission eye point, origin plus one block, even
                // though the owner has since moved.
                DamageSource actualSource = targets.getFirst().getLastDamageSource();
                report.check(actualSource != null
                                && actualSource.getEntity() == player
                                && actualSource.getDirectEntity() == null
                                && actualSource.getSourcePosition().equals(origin.add(0.0D, 1.0D, 0.0D))
                                && actualSource.sourcePositionRaw().equals(origin.add(0.0D, 1.0D, 0.0D)),
                        "The actual damage retains player attribution and guard direction at emission even after the owner moves behind targets");
                // Health is snapshotted and immunity cleared again, so any damage from the
                // finished wave would show up as a difference.
                List<Float> finishedHealth = targets.stream().map(LivingEntity::getHealth).toList();
                targets.forEach(target -> target.invulnerableTime = 0);
                MookWave.advance(player, emission + 100.0D);
                // The release action must end by itself at launch plus releaseSeconds, leaving no
                // snapshot.
                ActionController.advance(player, launch + D.releaseSeconds() * 20.0D);
                report.check(finishedHealth.equals(targets.stream().map(LivingEntity::getHealth).toList())
                                && ActionController.snapshot(player) == null,
                        "A completed wave never repeats damage and release occupation ends on its own fixed clock");
                now += 200.0D;
            }

            reset(player, origin, targets, positions);
            // Aim from straight up to straight down, so inclined and vertical waves are covered.
            for (float pitch : new float[]{-90.0F, -45.0F, 45.0F, 90.0F}) {
                reset(player, origin, targets, positions);
                // Starting airborne and falling at 0.3 per tick lets the check see the air support
                // slow the descent.
                player.setOnGround(false);
                player.setDeltaMovement(0.0D, -0.3D, 0.0D);
                player.setYRot(37.0F);
                player.setXRot(pitch);
                // The eye point used here is one block above the feet, the same offset the
                // damage-source check expects.
                Vec3 eye = player.position().add(0.0D, 1.0D, 0.0D);
                Vec3 direction = player.getLookAngle().normalize();
                // Round-trips a burst through the codec to prove that direction and timing survive
                // encoding. The buffer is released even if decoding throws.
                RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
                try {
                    MookWaveNetwork.Burst burst = new MookWaveNetwork.Burst(
                            level.dimension().identifier(), UUID.randomUUID(), eye, direction,
                            D.maximumChargeSeconds(), level.getGameTime()
                    );
                    MookWaveNetwork.Burst.CODEC.encode(buffer, burst);
                    report.check(burst.equals(MookWaveNetwork.Burst.CODEC.decode(buffer)),
                            "Wave payload preserves full three-dimensional aim: " + pitch);
                } finally {
                    buffer.release();
                }
                // Puts target 0 five blocks along the aim, half a block low, so it lies in the
                // wave plane.
                targets.getFirst().setPos(eye.add(direction.scale(5.0D)).add(0.0D, -0.5D, 0.0D));
                MookWaveFrame frame = MookWaveFrame.of(direction);
                Vec3 local = new Vec3(1.2D, 0.3D, 4.7D);
                // Converting local to world and back must return the same point within 1e-7. The
                // frame must have no origin offset, and its local z axis must map onto the aim
                // direction.
                report.check(frame.local(frame.world(local.x, local.y, local.z)).distanceTo(local) < 1.0E-7D
                                && frame.world(0.0D, 0.0D, 0.0D).lengthSqr() == 0.0D
                                && frame.world(0.0D, 0.0D, 5.0D).distanceTo(direction.scale(5.0D)) < 1.0E-7D,
                        "Fixed aim orientation preserves the artwork without adding an initial position offset: " + pitch);
                // Target 1 is lifted three blocks along the frame's up axis, off the wave plane,
                // so it must not be hit.
                targets.get(1).setPos(eye.add(direction.scale(5.0D)).add(frame.up().scale(3.0D)).add(0.0D, -0.5D, 0.0D));
                emitMaximum(player, now);
                // Vertical speed no lower than -0.035 after starting at -0.3 shows that the air
                // support slowed the fall during charge and release.
                report.check(ActionController.snapshot(player) != null
                                && !player.onGround()
                                && PlayerAirSupport.active(player)
                                && player.getDeltaMovement().y >= -0.035D,
                        "Airborne charge and release support the player while preserving full aiming freedom: " + pitch);
                MookWave.advance(player, now + 38.0D);
                // 965 means a 35-point hit, the full-charge damage this file expects from
                // emitMaximum.
                report.check(targets.getFirst().getHealth() == 965.0F
                                && targets.get(1).getHealth() == 1000.0F,
                        "Inclined and vertical waves hit aimed targets and exclude off-plane targets: " + pitch);
                now += 200.0D;
            }

            reset(player, origin, targets, positions);
            // With attack speed 4 the left attack is still running one tick later, when the charge
            // press arrives.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0D);
            ActionController.input(player, ATTACK, now);
            ActionController.input(player, USE, now + 1.0D);
            report.check(ActionController.snapshot(player).action().equals(MookAttackDefinition.ACTION.id()),
                    "The existing draw-and-sheath left attack cannot be interrupted by charge");

            // Covers cancellation both while charging and after an early release at +10 ticks,
            // before emission.
            for (boolean afterRelease : new boolean[]{false, true}) {
                reset(player, origin, targets, positions);
                ActionController.input(player, USE, now);
                if (afterRelease) {
                    ActionController.input(player, RELEASE, now + 10.0D);
                }
                // A fresh stack of the same item counts as a replacement, and the action and any
                // pending wave must be dropped.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
                ActionController.advance(player, now + 14.0D);
                MookWave.advance(player, now + 100.0D);
                report.check(ActionController.snapshot(player) == null && pristine(targets),
                        "Replacing the same weapon stack cancels charge or pre-emission recovery without spawning damage");
                now += 200.0D;
            }

            reset(player, origin, targets, positions);
            emitMaximum(player, now);
            // Emptying the main hand after emission must end the action while the wave already in
            // flight keeps travelling.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            ActionController.advance(player, now + 35.0D);
            // By now+54 the flight reaches target 1 at 16 blocks.
            MookWave.advance(player, now + 54.0D);
            report.check(ActionController.snapshot(player) == null
                            && targets.get(1).getHealth() == 965.0F,
                    "An already emitted wave completes its flight independently after the weapon is switched");
            now += 200.0D;

            reset(player, origin, targets, positions);
            Cow edgeTarget = targets.get(3);
            // The cow's centre is moved off the sector while its widened box still overlaps the
            // sector, so only a true box contact can register the hit.
            edgeTarget.setPos(origin.add(4.4D, 0.0D, 3.9D));
            edgeTarget.setBoundingBox(new AABB(origin.add(3.4D, 0.0D, 3.0D), origin.add(5.4D, 1.8D, 4.8D)));
            emitMaximum(player, now);
            MookWave.advance(player, now + 38.0D);
            report.check(edgeTarget.getHealth() == 965.0F,
                    "The actual sector contact inside a large box remains hittable when every corner/midpoint visibility sample is outside the radius or angle");
            now += 200.0D;

            reset(player, origin, targets, positions);
            // Builds a stone wall four blocks ahead of the origin block, eleven wide and five
            // tall. Target 0 at 2 blocks stays in front; every other cow is behind the wall or off
            // the sector.
            for (int x = -5; x <= 5; x++) {
                for (int y = -1; y <= 3; y++) {
                    BlockPos pos = BlockPos.containing(origin).offset(x, y, 4);
                    level.getChunkAt(pos);
                    BlockState original = level.getBlockState(pos);
                    // Refusing block entities keeps setBlockAndUpdate from destroying data that
                    // the saved states could not restore.
                    if (original.hasBlockEntity()) {
                        throw new IllegalStateException("Wave fixture intersects a block entity at " + pos);
                    }
                    // putIfAbsent keeps the first original state for each position.
                    saved.putIfAbsent(pos, original);
                    level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
                }
            }
            emitMaximum(player, now);
            MookWave.advance(player, now + 54.0D);
            report.check(targets.getFirst().getHealth() == 965.0F
                            && targets.subList(1, targets.size()).stream().allMatch(target -> target.getHealth() == 1000.0F),
                    "Opaque blocks protect targets behind the advancing crescent while its nearer contact still deals damage");
            // Restores the blocks at once and clears the record, so the finally block has nothing
            // left to restore unless a later step throws.
            saved.forEach(level::setBlockAndUpdate);
            saved.clear();
            now += 200.0D;

            reset(player, origin, targets, positions);
            // A random suffix keeps the team name from colliding with existing teams.
            team = level.getScoreboard().addPlayerTeam("PMwave" + UUID.randomUUID().toString().substring(0, 8));
            level.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team);
            level.getScoreboard().addPlayerToTeam(targets.get(1).getScoreboardName(), team);
            targets.getFirst().getAttribute(Attributes.ARMOR).setBaseValue(20.0D);
            targets.get(3).setInvulnerable(true);
            emitMaximum(player, now);
            MookWave.advance(player, now + 54.0D);
            // Armor 20 must reduce target 0's hit below 35 but not to zero. Ally target 1 and
            // invulnerable target 3 must stay at full health.
            report.check(targets.getFirst().getHealth() > 965.0F
                            && targets.getFirst().getHealth() < 1000.0F
                            && targets.get(1).getHealth() == 1000.0F
                            && targets.get(3).getHealth() == 1000.0F,
                    "Wave damage retains normal armor and invulnerability and excludes allied targets");
            // The last source must carry the wave damage type and its tags: projectile, bypasses
            // hurt cooldown, and does not bypass armor, invulnerability or shields.
            DamageSource source = targets.getFirst().getLastDamageSource();
            report.check(source != null
                            && source.is(MookWave.DAMAGE)
                            && source.is(DamageTypeTags.IS_PROJECTILE)
                            && source.getEntity() == player
                            && source.is(DamageTypeTags.BYPASSES_COOLDOWN)
                            && !source.is(DamageTypeTags.BYPASSES_ARMOR)
                            && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                            && !source.is(DamageTypeTags.BYPASSES_SHIELD),
                    "The dedicated wave type bypasses hurt cooldown while retaining ranged protections and player kill attribution");
        } finally {
            // Runs on success or failure so later checks in the same level do not inherit actions,
            // waves, effects, teams, cows or altered blocks.
            ActionController.cancel(player);
            MookWave.clear(player);
            player.removeEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT);
            if (team != null) {
                level.getScoreboard().removePlayerTeam(team);
            }
            targets.forEach(Entity::discard);
            saved.forEach(level::setBlockAndUpdate);
            player.discard();
        }
    }

    private static boolean pristine(List<Cow> targets) {
        // Exact float comparison holds because every cow is set to exactly 1000 and any hit lowers
        // it.
        return targets.stream().allMatch(target -> target.getHealth() == 1000.0F);
    }

    /**
     * Emits waves from two owners at once, clears only the first, and checks that advancing one
     * owner's clock never advances the other's wave.
     */
    private void verifyOwnerIsolation(ServerLevel level, WavePlayer player, Vec3 origin,
            List<Cow> targets, List<Vec3> positions, double now) {
        WavePlayer other = new WavePlayer(level);
        Cow otherTarget = targets.get(4);
        try {
            reset(player, origin, targets, positions);
            other.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
            // Resets the second owner with only the rear cow at its usual offset and turns it
            // around, so its wave aims at that cow.
            reset(other, origin, List.of(otherTarget), List.of(new Vec3(0.0D, 0.0D, -3.0D)));
            other.setYRot(180.0F);
            emitMaximum(player, now);
            emitMaximum(other, now);
            MookWave.clear(player);
            // With the first wave cleared, advancing its owner far ahead must hurt nothing,
            // including the rear cow that the second wave is aimed at.
            MookWave.advance(player, now + 100.0D);
            report.check(pristine(targets),
                    "Owner cleanup removes its wave and its clock leaves other owners untouched");
            MookWave.advance(other, now + 38.0D);
            report.check(otherTarget.getHealth() == 965.0F
                            && targets.getFirst().getHealth() == 1000.0F,
                    "Another owner's emitted wave survives fixture cleanup and retains its original clock");
        } finally {
            // Always removes the second owner's action, wave and entity, even when a check throws.
            ActionController.cancel(other);
            MookWave.clear(other);
            other.discard();
        }
    }

    /**
     * Charges from now to the automatic release at 30 ticks, the 1.5 s maximum. The callers then
     * read hits after advancing MookWave, counting on the wave being out by the tick-34 advance.
     */
    private static void emitMaximum(WavePlayer player, double now) {
        ActionController.input(player, USE, now);
        ActionController.advance(player, now + 30.0D);
        ActionController.advance(player, now + 34.0D);
    }

    /**
     * Cancels and clears before equipping a new Mook stack and resetting pose, movement, melee
     * charge, damage and effect. Targets are matched to positions by index, so the two lists must
     * be the same length.
     */
    private static void reset(WavePlayer player, Vec3 origin, List<Cow> targets, List<Vec3> positions) {
        ActionController.cancel(player);
        MookWave.clear(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MOOK_WORKSHOP.get()));
        player.setPos(origin);
        player.setYRot(0.0F);
        player.setXRot(0.0F);
        player.setOnGround(true);
        player.setSprinting(false);
        player.setDeltaMovement(Vec3.ZERO);
        player.spendMeleeCharge();
        player.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(1.0D);
        player.removeEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT);
        for (int i = 0; i < targets.size(); i++) {
            Cow target = targets.get(i);
            target.setPos(origin.add(positions.get(i)));
            target.setHealth(1000.0F);
            target.invulnerableTime = 0;
            target.setInvulnerable(false);
            target.setDeltaMovement(Vec3.ZERO);
            target.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        }
    }
}
