/*
 * Exercises the Ranga backstab action inside a live server level and records every outcome through
 * the report's check calls. verify runs a fixed series of scenario methods, each building one or
 * more Fixture objects: a fake player holding the workshop weapon and the gloves, immobile
 * high-health cows or zombies, and temporary blocks. Each scenario drives ActionController.input
 * and advance with explicit tick timestamps, then inspects the action snapshot, positions,
 * velocities, health and cooldowns. Tick times come from the BACKSTAB definition's first stage
 * through cutTicks and durationTicks. Each Fixture closes in a try-with-resources block, which
 * cancels the action, drops any team, discards tracked entities and restores the blocks it
 * changed.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.ActionController;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.PlayerAirSupport;
import dev.carmen.core.combat.ActionDefinition;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.RangaAttackDefinition;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import io.netty.channel.ChannelFutureListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeRangaBackstabVerification {
    /**
     * Shared inputs for the two buttons, reused by every scenario; ATTACK starts the ordinary left
     * attack and USE requests the backstab.
     */
    private static final ActionInput USE = new ActionInput(ActionInput.Button.USE, true);
    private static final ActionInput ATTACK = new ActionInput(ActionInput.Button.ATTACK, true);
    /**
     * Tolerance for position and velocity comparisons, and also the tick offset used to probe just
     * before or just after a deadline, for example advancing to hit - EPSILON to show the cut has
     * not fired yet.
     */
    private static final double EPSILON = 1.0e-4;

    /**
     * Receives every check result; the inner Fixture class reports through it as well.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeRangaBackstabVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Fake player whose random UUID lets a second instance exist beside the first in the PvP
     * refusal scenario. allowPvp is the only input to canHarmPlayer, so a test can make player
     * targets unharmable without touching game rules.
     */
    private static final class BackstabPlayer extends FakePlayer {
        boolean allowPvp = true;

        BackstabPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Backstab]"));
            // Gives the fake player a game listener so code that sends packets to it has somewhere
            // to send them; both send overloads drop everything.
            connection = new BackstabConnection(level, this);
        }

        /**
         * Pushes the attack-strength counter far past the charge delay, which is 5 ticks at attack
         * speed 4 and shorter at speed 8, so attack-strength checks see a full charge.
         */
        void charge() {
            attackStrengthTicker = 1000;
        }

        @Override
        public boolean canHarmPlayer(Player other) {
            return allowPvp;
        }
    }

    /**
     * Game packet listener built on a serverbound Connection that no channel is attached to; it
     * exists so the fake player satisfies code that expects a connection, while no packet leaves
     * the process.
     */
    private static final class BackstabConnection extends ServerGamePacketListenerImpl {
        BackstabConnection(ServerLevel level, BackstabPlayer player) {
            super(level.getServer(), new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override
        public void send(Packet<?> packet) {
        }

        public void send(Packet<?> packet, ChannelFutureListener listener) {
        }
    }

    /**
     * Per-scenario world setup, made an inner class so helpers can report checks directly.
     * Everything it changes is tracked for close: blocks in saved, spawned entities in entities,
     * and the temporary team in team.
     */
    private final class Fixture implements AutoCloseable {
        final ServerLevel level;
        final BackstabPlayer player;
        final Vec3 origin;
        /**
         * Base timestamp taken once from the level's game time; every input and advance call uses
         * an offset of it, so scenarios control time themselves instead of waiting for the level
         * to tick.
         */
        final double now;
        PlayerTeam team;
        final ArrayList<Entity> entities = new ArrayList<>();
        /**
         * Original block states keyed by position in insertion order, so restoreBlocks rewrites
         * them in the order they were first replaced.
         */
        final LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();

        Fixture(ServerLevel level) {
            // The default height is 20 blocks below the level's top, leaving room above the player
            // and the raised targets.
            this(level, level.getMaxY() - 20);
        }

        Fixture(ServerLevel level, double y) {
            this.level = level;
            player = new BackstabPlayer(level);
            // The x and z halves centre the player on a block, so BlockPos.containing(origin) is
            // block (0, y, 0) and offsets from it land on whole blocks.
            origin = new Vec3(0.5, y, 0.5);
            now = level.getGameTime();
            player.setPos(origin);
            player.setOnGround(true);
            player.charge();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RANGA_WORKSHOP.get()));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
            // Base attack speed for every fixture; the lifecycle scenario expects action speed 1.0
            // at this value and 2.0 after raising it to 8.
            player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(4.0);
            // Loads the chunk under the player so block and entity queries near the origin operate
            // on a loaded chunk.
            level.getChunkAt(player.blockPosition());
        }

        /**
         * Spawns a cow that neither moves nor falls and has 1000 health, so any hit shows up as a
         * health drop without killing it. It joins entities before addFreshEntity, so close
         * discards it even if the add fails; the check confirms the server can find it by UUID.
         */
        Cow cow(Vec3 position) {
            Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
            target.setPos(position);
            target.setNoAi(true);
            target.setNoGravity(true);
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            target.setHealth(1000.0F);
            level.getChunkAt(target.blockPosition());
            entities.add(target);
            report.check(level.addFreshEntity(target) && level.getEntity(target.getUUID()) == target,
                    "Backstab fixture enters the actual server entity query at " + position);
            return target;
        }

        /**
         * Standard target: a cow 8 blocks ahead along +z at the player's height, a stone floor
         * under it, and the player aimed at its box centre.
         */
        Cow target() {
            Cow target = cow(origin.add(0.0, 0.0, 8.0));
            floor(target.position(), 0);
            aim(player, target);
            return target;
        }

        /**
         * Loads the chunk, keeps only the first original state seen for a position through
         * putIfAbsent, then places the new block. Overwriting one position twice therefore still
         * restores the real original.
         */
        void block(BlockPos pos, BlockState state) {
            level.getChunkAt(pos);
            saved.putIfAbsent(pos, level.getBlockState(pos));
            level.setBlockAndUpdate(pos, state);
        }

        /**
         * Lays a 9 by 9 stone layer centred on the block containing center. heightOffset 0 fills
         * the layer just below that block; -2 puts it three layers below; 1 puts it at the block's
         * own level.
         */
        void floor(Vec3 center, int heightOffset) {
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    block(BlockPos.containing(center).offset(x, heightOffset - 1, z), Blocks.STONE.defaultBlockState());
                }
            }
        }

        /**
         * Rewrites every saved original and empties the map, so later block calls record fresh
         * originals. This also removes floors laid earlier, which is why scenarios lay them again
         * afterwards.
         */
        void restoreBlocks() {
            saved.forEach(level::setBlockAndUpdate);
            saved.clear();
        }

        /**
         * Creates a team with a random eight-character suffix so repeated fixtures do not reuse a
         * name, then puts the player and the entity on it.
         */
        void ally(Entity entity) {
            team = level.getScoreboard().addPlayerTeam("PMbs" + UUID.randomUUID().toString().substring(0, 8));
            level.getScoreboard().addPlayerToTeam(player.getScoreboardName(), team);
            level.getScoreboard().addPlayerToTeam(entity.getScoreboardName(), team);
        }

        /**
         * Removing the whole team drops both memberships; the null check lets close call this
         * whether or not ally ran.
         */
        void clearAlliance() {
            if (team != null) {
                level.getScoreboard().removePlayerTeam(team);
                team = null;
            }
        }

        /**
         * A refused press must leave no action snapshot, the player still within 1e-6 of the
         * origin, and no cooldown on the main-hand item.
         */
        void rejected(String reason) {
            ActionController.input(player, USE, now);
            report.check(ActionController.snapshot(player) == null && player.position().distanceTo(origin) < 1.0e-6 && !player.getCooldowns().isOnCooldown(player.getMainHandItem()),
                    reason + " refuses teleport, action and cooldown");
        }

        /**
         * Retries at the same timestamp as the refused press, so any cooldown the refusal had
         * started would make this check fail.
         */
        void acceptedAfterRepair(String reason) {
            ActionController.input(player, USE, now);
            report.check(ActionController.snapshot(player) != null && ActionController.snapshot(player).action().equals(RangaAttackDefinition.BACKSTAB.id()),
                    reason + " accepts a corrected attempt at the same tick without a hidden cooldown");
        }

        /**
         * Cancelling first ends any pending action before its target or team disappears; blocks
         * are restored before the player is discarded.
         */
        @Override
        public void close() {
            ActionController.cancel(player);
            clearAlliance();
            entities.forEach(Entity::discard);
            restoreBlocks();
            player.discard();
        }
    }

    /**
     * Each scenario builds its own fixtures and closes them before the next one starts, so no
     * scenario depends on the order of these calls.
     */
    void verify(ServerLevel level) {
        verifySuccessfulLifecycle(level);
        verifyFallingPursuit(level);
        verifyPursuitMotionReset(level);
        verifyForwardStep(level);
        verifyAimTolerance(level);
        verifyBodyPartAim(level);
        verifyRange(level);
        verifyWorldBounds(level);
        verifyRefusals(level);
        verifyDelayedValidation(level);
        verifyCancellation(level);
    }

    /**
     * Moves the player 8 blocks along +x, places a cow at each angle 24 blocks out, and looks
     * straight along +z. Angles of ±5.8 degrees must start a backstab and ±6.5 must not. An
     * accepted target must then take damage at the cut time.
     */
    private void verifyAimTolerance(ServerLevel level) {
        for (double degrees : new double[]{-5.8, 5.8, -6.5, 6.5}) {
            try (Fixture f = new Fixture(level)) {
                f.player.setPos(f.origin.add(8.0, 0.0, 0.0));
                // angularTarget positions the cow's box centre on the eye-level ray at this angle,
                // so the angle of the centre is exactly the listed value.
                Cow target = angularTarget(f, degrees, 24.0);
                f.player.setYRot(0.0F);
                f.player.setXRot(0.0F);
                ActionController.input(f.player, USE, f.now);
                // The expected outcome is decided by the centre angle alone: 5.8 counts as inside
                // and 6.5 as outside.
                boolean inside = Math.abs(degrees) < 6.0;
                report.check(ActionController.snapshot(f.player) != null == inside,
                        "Backstab tolerance includes the box edge inside the cone even when its center is outside: " + degrees);
                if (inside) {
                    ActionController.advance(f.player, f.now + cutTicks(1.0));
                    report.check(target.getHealth() < 1000.0F,
                            "Tolerant selection turns the actual delayed stab toward the chosen target");
                }
            }
        }
        // Two candidates: near sits at 4 degrees and 16 blocks, aligned at 1 degree and 32 blocks.
        // Unblocked, aligned must be chosen, so angle wins over distance. Blocked, a stone column
        // cuts aligned's line of sight, so near must be chosen.
        for (boolean blocked : new boolean[]{false, true}) {
            try (Fixture f = new Fixture(level)) {
                f.player.setPos(f.origin.add(8.0, 0.0, 0.0));
                Cow near = angularTarget(f, 4.0, 16.0);
                Cow aligned = angularTarget(f, 1.0, 32.0);
                f.player.setYRot(0.0F);
                f.player.setXRot(0.0F);
                if (blocked) {
                    // The column sits 24 blocks ahead in the player's block column. The 1-degree
                    // ray reaches that depth about 0.42 blocks to the right of the eye, at x 8.92,
                    // inside block 8; the near cow at 16 blocks lies before it.
                    for (int y = 0; y < 3; y++) {
                        f.block(BlockPos.containing(f.player.position().add(0.0, y, 24.0)), Blocks.STONE.defaultBlockState());
                    }
                }
                ActionController.input(f.player, USE, f.now);
                report.check(ActionController.snapshot(f.player) != null, "A visible candidate remains inside the tolerant aim cone");
                ActionController.advance(f.player, f.now + cutTicks(1.0));
                report.check((blocked ? near : aligned).getHealth() < 1000.0F && (blocked ? aligned : near).getHealth() == 1000.0F,
                        blocked ? "An occluded center candidate cannot steal selection from a visible off-axis target" : "Crosshair angle outranks world distance when choosing a backstab target");
            }
        }
    }

    /**
     * After the teleport the player turns to yaw 90, which faces -x, so the forward step shows up
     * on x. Scenarios: 0 has no forward speed, 1 is already moving forward at 0.40, 2 is grounded,
     * 3 is cancelled, and 4 has its target discarded.
     */
    private void verifyForwardStep(ServerLevel level) {
        for (int scenario = 0; scenario < 5; scenario++) {
            try (Fixture f = new Fixture(level)) {
                Cow target = f.cow(f.origin.add(0.0, 4.0, 8.0));
                aim(f.player, target);
                ActionController.input(f.player, USE, f.now);
                ActionNetwork.State state = ActionController.snapshot(f.player);
                // Right after the teleport, velocity must still be zero; the step belongs to the
                // cut time.
                report.check(state != null && f.player.getDeltaMovement().equals(Vec3.ZERO), "Backstab teleport does not apply its strike-time forward impulse early");
                f.player.setYRot(90.0F);
                double forward = scenario == 1 ? 0.40 : 0.0;
                Vec3 before = new Vec3(-forward, 0.20, 0.07);
                f.player.setDeltaMovement(before);
                if (scenario == 2) {
                    f.player.setOnGround(true);
                }
                if (scenario == 3) {
                    ActionController.cancel(f.player);
                }
                if (scenario == 4) {
                    target.discard();
                }
                ActionController.advance(f.player, f.now + cutTicks(state.speed()));
                Vec3 after = f.player.getDeltaMovement();
                boolean eligible = scenario != 2 && scenario != 3;
                // Eligible cases expect forward speed of at least 0.15, keeping a faster existing
                // speed. Scenario 0 expects -0.15, scenario 1 expects -0.40, and grounded or
                // cancelled cases keep the earlier -0.0. The y and z components must be unchanged
                // in every case.
                double expected = eligible ? -Math.max(forward, 0.15) : before.x;
                report.check(Math.abs(after.x - expected) < EPSILON && Math.abs(after.y - before.y) < EPSILON && Math.abs(after.z - before.z) < EPSILON,
                        "Backstab forward step preserves vertical/sideways motion, stronger forward speed and grounded/cancel boundaries: " + scenario);
                // Advancing again to the same cut time must leave velocity exactly as it was, so
                // the marker fires only once.
                ActionController.advance(f.player, f.now + cutTicks(state.speed()));
                report.check(f.player.getDeltaMovement().equals(after), "Backstab marker cannot replay its forward step");
            }
        }
    }

    /**
     * Checks the target's motion right after the teleport. Scenario 0 rises at 0.60, scenario 1
     * falls at -1.50, scenario 2 stands on the floor from target(), and scenario 3 turns the
     * player away so the press is refused.
     */
    private void verifyPursuitMotionReset(ServerLevel level) {
        for (int scenario = 0; scenario < 4; scenario++) {
            try (Fixture f = new Fixture(level)) {
                Cow target = scenario == 2 ? f.target() : f.cow(f.origin.add(0.0, 4.0, 8.0));
                target.setNoGravity(false);
                target.setOnGround(scenario == 2);
                Vec3 before = new Vec3(0.35, scenario == 1 ? -1.50 : 0.60, -0.40);
                target.setDeltaMovement(before);
                aim(f.player, target);
                if (scenario == 3) {
                    f.player.setYRot(f.player.getYRot() + 180.0F);
                }
                ActionController.input(f.player, USE, f.now);
                // Grounded and refused cases must leave the target's velocity exactly as set.
                if (scenario >= 2) {
                    report.check(target.getDeltaMovement().equals(before), "Grounded target or rejected teleport retains original motion: " + scenario);
                } else {
                    Vec3 after = target.getDeltaMovement();
                    // On success, horizontal motion becomes zero, a rise of 0.60 is kept, and a
                    // fall of -1.50 becomes -0.035. The target must also be flagged for sync and
                    // hurt-marked so clients receive the new velocity.
                    report.check(ActionController.snapshot(f.player) != null && after.x == 0.0 && after.z == 0.0
                            && after.y == (scenario == 1 ? -0.035 : before.y) && target.needsSync && target.hurtMarked,
                            "Successful airborne backstab resets horizontal motion, preserves rise and retains bounded descent: " + scenario);
                    Vec3 later = new Vec3(0.12, after.y, 0.08);
                    target.setDeltaMovement(later);
                    // Advancing by a hundredth of a tick after new horizontal motion is set must
                    // leave it alone, so the reset happens once at the teleport rather than on
                    // every advance.
                    ActionController.advance(f.player, f.now + 0.01);
                    report.check(target.getDeltaMovement().equals(later), "Pursuit motion reset is not a continuous horizontal lock");
                }
            }
        }
    }

    /**
     * Aims at a point 0.02 inside the corner of the zombie's box at heights of 3%, 50% and 97% of
     * its height, roughly foot, side and head. The press must be accepted however far that point
     * lies from the box centre, and the stab must still deal damage.
     */
    private void verifyBodyPartAim(ServerLevel level) {
        for (double height : new double[]{0.03, 0.50, 0.97}) {
            try (Fixture f = new Fixture(level)) {
                Zombie target = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
                target.setPos(f.origin.add(0.0, 0.0, 3.0));
                target.setNoAi(true);
                target.setNoGravity(true);
                target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
                target.setHealth(1000.0F);
                f.entities.add(target);
                report.check(level.addFreshEntity(target), "Zombie body-part aiming fixture enters the server query");
                AABB box = target.getBoundingBox();
                // Moves the aim point 0.02 inward from the maxX and minZ faces so the ray meets
                // the box rather than grazing its edge.
                Vec3 point = new Vec3(box.maxX - 0.02, box.minY + box.getYsize() * height, box.minZ + 0.02);
                Vec3 direction = point.subtract(f.player.getEyePosition());
                // Uses the same yaw and pitch formula as aim, but pointed at the chosen surface
                // point instead of the centre.
                f.player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
                f.player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
                ActionController.input(f.player, USE, f.now);
                report.check(ActionController.snapshot(f.player) != null,
                        "Aiming at the zombie's foot, side or head keeps exact-hit selection regardless of center angle: height=" + height);
                ActionController.advance(f.player, f.now + cutTicks(1.0));
                report.check(target.getHealth() < 1000.0F, "Body-part selection still produces the real delayed backstab");
            }
        }
    }

    /**
     * Places a cow with its box centre at the given distance and angle from the eye: positive
     * angles move toward +x and zero is straight along +z. The cow is created with its feet at eye
     * height, then lowered by half its height.
     */
    private Cow angularTarget(Fixture f, double degrees, double distance) {
        double radians = Math.toRadians(degrees);
        Cow target = f.cow(f.player.getEyePosition().add(Math.sin(radians) * distance, 0.0, Math.cos(radians) * distance));
        target.setPos(target.position().add(0.0, -target.getBbHeight() / 2.0F, 0.0));
        return target;
    }

    /**
     * For attack speeds 2, 4 and 8, a target falls at -1.50 with gravity on. The teleport must
     * start air suspension and brake the fall to -0.035 before any damage. The scenario then
     * simulates each tick up to the cut and checks that the stab lands with the player within 0.2
     * blocks of the target's height.
     */
    private void verifyFallingPursuit(ServerLevel level) {
        for (double attackSpeed : new double[]{2.0, 4.0, 8.0}) {
            try (Fixture f = new Fixture(level)) {
                Cow target = f.cow(f.origin.add(0.0, 4.0, 8.0));
                target.setNoGravity(false);
                target.setOnGround(false);
                target.setDeltaMovement(0.0, -1.50, 0.0);
                f.player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(attackSpeed);
                aim(f.player, target);
                ActionController.input(f.player, USE, f.now);
                ActionNetwork.State state = ActionController.snapshot(f.player);
                report.check(state != null && EnemyAirSuspension.active(target)
                        && target.getDeltaMovement().y == -0.035 && target.getHealth() == 1000.0F,
                        "Successful teleport immediately brakes a fast-falling target before any damage, attackSpeed=" + attackSpeed);
                // The cut can fall between whole ticks, so rounding up makes the last simulated
                // tick reach or pass it.
                int contact = (int) Math.ceil(cutTicks(state.speed()));
                for (int tick = 1; tick <= contact; tick++) {
                    // Per tick: both bodies move under their current velocity, suspension and air
                    // support count down, and then the action advances to that tick's time.
                    target.travel(Vec3.ZERO);
                    f.player.travel(Vec3.ZERO);
                    EnemyAirSuspension.tick(target);
                    PlayerAirSupport.elapse(f.player);
                    ActionController.advance(f.player, f.now + tick);
                }
                report.check(target.getHealth() < 1000.0F && Math.abs(f.player.getY() - target.getY()) < 0.2,
                        "The delayed stab hits a previously falling target without re-aiming or prior gun support, attackSpeed=" + attackSpeed);
                // The hit happened in the last loop tick, after that tick's suspension update.
                // Nineteen further ticks must leave suspension active, and the twentieth must end
                // it.
                for (int tick = 0; tick < 19; tick++) {
                    EnemyAirSuspension.tick(target);
                }
                report.check(EnemyAirSuspension.active(target), "A landed stab extends support beyond its short pursuit window");
                EnemyAirSuspension.tick(target);
                report.check(!EnemyAirSuspension.active(target), "The post-hit window expires at exactly twenty ticks, one second");
            }
        }
        // Cancelling before the cut must leave only the short initial window. After 20 ticks the
        // target must be unsuspended, unhurt, and falling faster than -0.2 again.
        try (Fixture f = new Fixture(level)) {
            Cow target = f.cow(f.origin.add(0.0, 4.0, 8.0));
            target.setNoGravity(false);
            target.setOnGround(false);
            target.setDeltaMovement(0.0, -1.50, 0.0);
            aim(f.player, target);
            ActionController.input(f.player, USE, f.now);
            report.check(EnemyAirSuspension.active(target), "Cancellation fixture receives only the initial pursuit window");
            ActionController.cancel(f.player);
            for (int tick = 0; tick < 20; tick++) {
                target.travel(Vec3.ZERO);
                EnemyAirSuspension.tick(target);
            }
            report.check(!EnemyAirSuspension.active(target) && target.getHealth() == 1000.0F && target.getDeltaMovement().y < -0.2,
                    "Cancelling before contact cannot grant the long hit window and normal falling resumes");
        }
        // Facing yaw 180 (-z) with nothing ahead, the press is refused, so the cow 8 blocks along
        // +z must not be suspended and its -1.50 fall must stay untouched.
        try (Fixture f = new Fixture(level)) {
            Cow target = f.cow(f.origin.add(0.0, 4.0, 8.0));
            target.setNoGravity(false);
            target.setOnGround(false);
            target.setDeltaMovement(0.0, -1.50, 0.0);
            f.player.setYRot(180.0F);
            f.player.setXRot(0.0F);
            ActionController.input(f.player, USE, f.now);
            report.check(ActionController.snapshot(f.player) == null && !EnemyAirSuspension.active(target) && target.getDeltaMovement().y == -1.50,
                    "A rejected teleport cannot suspend an unrelated falling target");
        }
    }

    /**
     * Full backstab cycle against a target whose body faces -x, yaw 90, so its rear is +x. near
     * stands beside the target and alongPath sits halfway along the route; neither may be hurt.
     * The scenario then checks input locking, the 36 damage at the cut, one hit only, cooldown
     * timing measured from the natural end, and the ordinary left attack during that cooldown.
     */
    private void verifySuccessfulLifecycle(ServerLevel level) {
        try (Fixture f = new Fixture(level)) {
            Cow target = f.target();
            target.yBodyRot = 90.0F;
            target.setYRot(-90.0F);
            Cow near = f.cow(target.position().add(-0.25, 0.0, 0.35));
            Cow alongPath = f.cow(f.origin.add(0.8, 0.0, 4.0));
            ItemStack gloves = f.player.getOffhandItem();

            ActionController.input(f.player, USE, f.now);
            ActionNetwork.State state = ActionController.snapshot(f.player);
            // Launch requires a single start at speed 1.0, the player on the target's +x side at
            // the same z, in a collision-free spot, looking at the target's centre (dot product
            // above 0.99999), and the target still at full health.
            boolean launched = state != null
                    && state.action().equals(RangaAttackDefinition.BACKSTAB.id())
                    && state.starts().size() == 1
                    && state.speed() == 1.0
                    && f.player.getX() > target.getX()
                    && Math.abs(f.player.getZ() - target.getZ()) < EPSILON
                    && level.noCollision(f.player, f.player.getBoundingBox())
                    && f.player.getLookAngle().dot(center(target).subtract(f.player.getEyePosition()).normalize()) > 0.99999
                    && target.getHealth() == 1000.0F;
            report.check(launched, "Press immediately teleports behind body yaw, faces the target center and starts only the existing third stab before damage"
                    + (launched ? "" : "; state=" + state + ", pos=" + f.player.position() + ", target=" + target.position()));

            // hit and end are fixed from the speed captured at launch; raising attack speed to 8
            // afterwards tests that these times do not move.
            double hit = f.now + cutTicks(state.speed());
            double end = f.now + durationTicks(state.speed());
            f.player.getAttribute(Attributes.ATTACK_SPEED).setBaseValue(8.0);
            ActionController.input(f.player, ATTACK, f.now + EPSILON);
            ActionController.input(f.player, USE, f.now + EPSILON);
            ActionController.advance(f.player, hit - EPSILON);
            report.check(state.equals(ActionController.snapshot(f.player)) && target.getHealth() == 1000.0F,
                    "Both buttons remain locked during backstab and a speed change cannot advance the captured hit time");

            // 1000 minus 36 gives 964: exactly one hit on the locked target.
            ActionController.advance(f.player, hit);
            report.check(target.getHealth() == 964.0F && near.getHealth() == 1000.0F && alongPath.getHealth() == 1000.0F,
                    "The cut marker deals thirty-six once to its locked target, excluding nearby and along-path entities");
            // Clearing the invulnerability timer means a second stab before end would lower health
            // again, so an unchanged 964 proves the cut does not repeat.
            target.invulnerableTime = 0;
            ActionController.advance(f.player, end - EPSILON);
            report.check(target.getHealth() == 964.0F && ActionController.snapshot(f.player) != null && !f.player.getCooldowns().isOnCooldown(f.player.getMainHandItem()),
                    "Repeated advancement cannot repeat the stab and cooldown waits for the complete recovery");

            // Completion is observed 3 ticks late. A fresh workshop stack checks the cooldown by
            // item; the gloves must be the same instance and free of cooldown.
            ActionController.advance(f.player, end + 3.0);
            report.check(ActionController.snapshot(f.player) == null && f.player.getOffhandItem() == gloves
                            && f.player.getCooldowns().isOnCooldown(new ItemStack(ModItems.RANGA_WORKSHOP.get()))
                            && !f.player.getCooldowns().isOnCooldown(gloves),
                    "Completed backstab starts the weapon icon cooldown without repeating or replacing offhand gloves");

            // Faces -z, away from the target, and recharges, so the left attack starts as an
            // ordinary attack at the new attack speed: speed 8 yields action speed 2.0.
            f.player.setPos(f.origin);
            f.player.setYRot(180.0F);
            f.player.setXRot(0.0F);
            f.player.charge();
            ActionController.input(f.player, ATTACK, end + 4.0);
            report.check(ActionController.snapshot(f.player) != null && ActionController.snapshot(f.player).action().equals(RangaAttackDefinition.ACTION.id())
                            && ActionController.snapshot(f.player).speed() == 2.0,
                    "The fixed backstab cooldown permits ordinary left attacks at the newly captured attack speed");

            // Advancing to end + 90 lets the left attack finish. Backstab must stay refused just
            // before end + 100 and be accepted at exactly end + 100, so the 100-tick cooldown
            // counts from end, not from the observed end + 3.
            ActionController.advance(f.player, end + 90.0);
            aim(f.player, target);
            ActionController.input(f.player, USE, end + 100.0 - EPSILON);
            report.check(ActionController.snapshot(f.player) == null, "Backstab remains unavailable just before a full hundred ticks after its natural completion");
            ActionController.input(f.player, USE, end + 100.0);
            report.check(ActionController.snapshot(f.player) != null && ActionController.snapshot(f.player).speed() == 2.0,
                    "A late completion tick never lengthens cooldown; exactly one hundred ticks permits a fresh faster stab");
        }
    }

    /**
     * Places the cow's near face exactly 64 blocks from the player's eye along +z, or 0.01 beyond
     * it. It is created first at an approximate spot, then moved by half its actual width. At 64
     * the press must succeed; beyond it, it must fail and the player must stay at the origin.
     */
    private void verifyRange(ServerLevel level) {
        for (double extra : new double[]{0.0, 0.01}) {
            try (Fixture f = new Fixture(level)) {
                Cow target = f.cow(f.origin.add(0.0, 1.0, 64.45 + extra));
                double halfWidth = target.getBbWidth() * 0.5;
                // The cow's centre at 64 + halfWidth puts its -z face at origin z + 64, the same z
                // as the eye.
                target.setPos(f.origin.add(0.0, 1.0, 64.0 + halfWidth + extra));
                f.floor(target.position(), 0);
                f.player.setYRot(0.0F);
                f.player.setXRot(0.0F);
                // Body yaw 180 faces -z, toward the player, so the rear landing point lies on the
                // far side.
                target.yBodyRot = 180.0F;
                ActionController.input(f.player, USE, f.now);
                report.check((ActionController.snapshot(f.player) != null ? 1 : 0) == (extra == 0.0 ? 1 : 0)
                        && (extra == 0.0 || f.player.position().distanceTo(f.origin) < EPSILON),
                        "Maximum range uses the nearest box ray contact at sixty-four blocks, excluding a contact beyond it: " + extra);
            }
        }
    }

    /**
     * Each case makes a press fail for one reason, checks the refusal, removes the cause, and
     * checks that a press at the same timestamp now succeeds. Causes are: nothing under the
     * crosshair, a wall, an allied body in the way, a player that cannot be harmed, and a blocked
     * landing space. Further cases check the landing height and an airborne target.
     */
    private void verifyRefusals(ServerLevel level) {
        try (Fixture f = new Fixture(level)) {
            f.player.setYRot(0.0F);
            f.player.setXRot(0.0F);
            f.rejected("An empty aim ray");
            f.target();
            f.acceptedAfterRepair("An empty aim ray");
        }
        try (Fixture f = new Fixture(level)) {
            Cow target = f.target();
            // A 3 by 3 stone wall halfway to the target, 4 blocks out, covering the player's full
            // height.
            for (int x = -1; x <= 1; x++) {
                for (int y = 0; y < 3; y++) {
                    f.block(BlockPos.containing(f.origin).offset(x, y, 4), Blocks.STONE.defaultBlockState());
                }
            }
            f.rejected("A wall before the target");
            f.restoreBlocks();
            // restoreBlocks also removed the target's floor, so it is laid again before the retry.
            f.floor(target.position(), 0);
            f.acceptedAfterRepair("Removing the blocking wall");
        }
        try (Fixture f = new Fixture(level)) {
            f.target();
            // The allied cow sits half a block up, halfway along the aim line, so the ray meets it
            // before the enemy.
            Cow ally = f.cow(f.origin.add(0.0, 0.5, 4.0));
            f.ally(ally);
            f.rejected("An allied body in front of the enemy");
            ally.discard();
            f.clearAlliance();
            f.acceptedAfterRepair("Removing the allied obstruction");
        }
        try (Fixture f = new Fixture(level)) {
            // A second fake player is added directly as an entity, without logging in; it is
            // tracked so close discards it.
            BackstabPlayer partner = new BackstabPlayer(level);
            partner.setPos(f.origin.add(0.0, 0.0, 8.0));
            f.entities.add(partner);
            level.getChunkAt(partner.blockPosition());
            report.check(level.addFreshEntity(partner), "PvP fixture enters the real target query without logging in");
            f.floor(partner.position(), 0);
            aim(f.player, partner);
            f.player.allowPvp = false;
            f.rejected("A target player whom the attacker cannot harm");
            f.player.allowPvp = true;
            f.acceptedAfterRepair("Restoring the attacker's PvP eligibility");
        }
        try (Fixture f = new Fixture(level)) {
            Cow target = f.target();
            // The target faces -z, so its rear is +z. The box of stone filled below, around and
            // above that side leaves no landing space.
            target.yBodyRot = 180.0F;
            for (int x = -2; x <= 2; x++) {
                for (int z = 1; z <= 4; z++) {
                    for (int y = -2; y <= 3; y++) {
                        f.block(target.blockPosition().offset(x, y, z), Blocks.STONE.defaultBlockState());
                    }
                }
            }
            f.rejected("A blocked rear landing volume");
            f.restoreBlocks();
            f.floor(target.position(), 0);
            f.acceptedAfterRepair("Restoring a clear supported landing");
        }
        // Removes target()'s floor, then either lays a floor three layers below the target (-2) or
        // a stone row level with the target's feet behind it (1). Expected player height is target
        // height plus max(0, offset): the same height for -2 and one block higher for 1.
        for (int offset : new int[]{-2, 1}) {
            try (Fixture f = new Fixture(level)) {
                Cow target = f.target();
                f.restoreBlocks();
                target.yBodyRot = 180.0F;
                if (offset == 1) {
                    for (int x = -2; x <= 2; x++) {
                        for (int z = 1; z <= 3; z++) {
                            f.block(target.blockPosition().offset(x, 0, z), Blocks.STONE.defaultBlockState());
                        }
                    }
                } else {
                    f.floor(target.position(), offset);
                }
                ActionController.input(f.player, USE, f.now);
                report.check(ActionController.snapshot(f.player) != null
                        && Math.abs(f.player.getY() - target.getY() - Math.max(0, offset)) < EPSILON,
                        "A clear nominal rear point stays at target height; obstruction can still use a higher floor: " + offset);
            }
        }

        // A target 5 blocks up with no floor. The player must land behind it at its exact height,
        // not on the ground, with gravity on and no block within 0.05 below. The cut must then
        // deal the same 36 damage.
        try (Fixture f = new Fixture(level)) {
            Cow target = f.cow(f.origin.add(0.0, 5.0, 8.0));
            target.yBodyRot = 180.0F;
            aim(f.player, target);
            ActionController.input(f.player, USE, f.now);
            ActionNetwork.State state = ActionController.snapshot(f.player);
            report.check(state != null && state.action().equals(RangaAttackDefinition.BACKSTAB.id())
                    && Math.abs(f.player.getY() - target.getY()) < EPSILON && f.player.getZ() > target.getZ()
                    && !f.player.onGround() && !f.player.isNoGravity()
                    && !level.getBlockCollisions(f.player, f.player.getBoundingBox().move(0.0, -0.05, 0.0)).iterator().hasNext()
                    && target.getHealth() == 1000.0F,
                    "An upward aimed airborne target accepts a rear teleport at its own height without support or hovering");
            ActionController.advance(f.player, f.now + cutTicks(state.speed()));
            report.check(target.getHealth() == 964.0F, "An airborne target remaining inside the stab volume takes the same delayed base-thirty-six hit");
        }
    }

    /**
     * Runs just above the world's lowest block and just below its highest block. It clears air
     * through the route and above it, never writing past the top. The landing must keep the
     * player's height and a box inside the world's vertical range.
     */
    private void verifyWorldBounds(ServerLevel level) {
        for (int y : new int[]{level.getMinY() + 1, level.getMaxY() - 1}) {
            try (Fixture f = new Fixture(level, y)) {
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 10; z++) {
                        for (int dy = 0; dy < 3 && y + dy <= level.getMaxY(); dy++) {
                            f.block(BlockPos.containing(f.origin).offset(x, dy, z), Blocks.AIR.defaultBlockState());
                        }
                    }
                }
                Cow target = f.target();
                target.yBodyRot = 180.0F;
                ActionController.input(f.player, USE, f.now);
                report.check(ActionController.snapshot(f.player) != null && Math.abs(f.player.getY() - y) < EPSILON
                        && f.player.getBoundingBox().minY >= level.getMinY()
                        && f.player.getBoundingBox().maxY <= level.getMaxY() + 1.0,
                        "Valid supported landing at a world height boundary is accepted despite the wider search margin: " + y);
            }
        }
    }

    /**
     * After a successful teleport, the original target is invalidated in one of five ways, and a
     * replacement cow appears 0.2 blocks from its old spot. At the cut, neither may be hurt. The
     * dead target's health stays at the 0 it was set to, so the stab must not retarget the
     * replacement.
     */
    private void verifyDelayedValidation(ServerLevel level) {
        for (String invalidation : new String[]{"moved", "wall", "dead", "removed", "allied"}) {
            try (Fixture f = new Fixture(level)) {
                Cow target = f.target();
                target.yBodyRot = 180.0F;
                ActionController.input(f.player, USE, f.now);
                report.check(ActionController.snapshot(f.player) != null, "Delayed-validation fixture starts a backstab");
                Cow replacement = f.cow(target.position().add(0.2, 0.0, 0.0));
                switch (invalidation) {
                    case "moved" -> target.setPos(target.position().add(6.0, 0.0, 0.0));
                    case "wall" -> {
                        // The midpoint between the target and the player, who now stands behind
                        // it, gets a three-block stone column.
                        Vec3 middle = target.position().add(f.player.position()).scale(0.5);
                        for (int y = 0; y < 3; y++) {
                            f.block(BlockPos.containing(middle).above(y), Blocks.STONE.defaultBlockState());
                        }
                    }
                    case "dead" -> target.setHealth(0.0F);
                    case "removed" -> target.discard();
                    case "allied" -> f.ally(target);
                    // Reached only if the label list and the cases stop matching.
                    default -> throw new IllegalStateException(invalidation);
                }
                ActionController.advance(f.player, f.now + cutTicks(1.0));
                report.check(target.getHealth() == (invalidation.equals("dead") ? 0 : 1000) && replacement.getHealth() == 1000.0F,
                        "Delayed stab rechecks its original target and never retargets an arrival after it is " + invalidation);
            }
        }
    }

    /**
     * First case: a USE press during an active left attack must leave that attack's state
     * unchanged and must not teleport. Second case: swapping the main hand for a new workshop
     * stack after the teleport cancels the pending cut. The 100-tick cooldown then runs from the
     * cancellation time.
     */
    private void verifyCancellation(ServerLevel level) {
        try (Fixture f = new Fixture(level)) {
            f.target();
            ActionController.input(f.player, ATTACK, f.now);
            ActionNetwork.State left = ActionController.snapshot(f.player);
            ActionController.input(f.player, USE, f.now + EPSILON);
            report.check(left.equals(ActionController.snapshot(f.player)) && f.player.position().distanceTo(f.origin) < EPSILON,
                    "Right-click cannot interrupt an active left attack or teleport during it");
        }

        try (Fixture f = new Fixture(level)) {
            Cow target = f.target();
            ActionController.input(f.player, USE, f.now);
            double canceled = f.now + EPSILON;
            f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RANGA_WORKSHOP.get()));
            // The first advance after the swap, at the cancellation time, detects the changed
            // stack and ends the action; the later advance to full duration must find nothing to
            // apply.
            ActionController.advance(f.player, canceled);
            ActionController.advance(f.player, f.now + durationTicks(1.0));
            report.check(ActionController.snapshot(f.player) == null && target.getHealth() == 1000.0F,
                    "Replacing even an identical weapon cancels the pending cut after a successful teleport");
            f.player.setPos(f.origin);
            aim(f.player, target);
            // One EPSILON before canceled + 100 must be refused; exactly canceled + 100 must be
            // accepted.
            ActionController.input(f.player, USE, canceled + 100.0 - EPSILON);
            report.check(ActionController.snapshot(f.player) == null, "Early cancellation cannot bypass the same player's five-second backstab cooldown");
            ActionController.input(f.player, USE, canceled + 100.0);
            report.check(ActionController.snapshot(f.player) != null, "Cancellation starts a fixed hundred ticks immediately, permitting use at its precise deadline");
        }
    }

    private static Vec3 center(LivingEntity target) {
        return target.getBoundingBox().getCenter();
    }

    /**
     * Yaw is atan2(-dx, dz), so straight along +z gives 0 and along -x gives 90. Pitch is negative
     * when the target centre is above the eye.
     */
    private static void aim(BackstabPlayer player, LivingEntity target) {
        Vec3 direction = center(target).subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
    }

    /**
     * Takes the seconds of the first stage's marker named "cut", converts to ticks at 20 per
     * second, and divides by action speed. A marker at s seconds lands at 20·s ticks at speed 1
     * and 10·s at speed 2; a missing marker throws.
     */
    private static double cutTicks(double speed) {
        return RangaAttackDefinition.BACKSTAB.stages().getFirst().markers().stream().filter(marker -> marker.id().equals("cut")).findFirst().orElseThrow().seconds() * 20.0 / speed;
    }

    /**
     * Full action length in ticks: the stage duration plus its return time, scaled the same way as
     * cutTicks.
     */
    private static double durationTicks(double speed) {
        ActionDefinition.Stage stage = RangaAttackDefinition.BACKSTAB.stages().getFirst();
        return (stage.duration() + stage.returnSeconds()) * 20.0 / speed;
    }
}
