/*
 * Launches goal-less cows with OldBoysLaunch to a height of fifteen blocks and two blocks forward,
 * measures the flight with ordinary entity ticks and reports each result through the shared
 * report. Cases cover two floor materials and two attacker yaws, a wall and a ceiling in the path,
 * partial and full knockback resistance, and a fake-player victim. A separate pass checks the
 * vertical calibration across gravities and that invalid inputs are rejected. setBlock records
 * each placed block's prior state and restore writes it back, and each cow is discarded in a
 * finally block once its case ends.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.MeleeRange;
import dev.carmen.combat.OldBoysLaunch;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeLaunchVerification {
    private final FrameworkRuntimeVerification report;

    RuntimeLaunchVerification(FrameworkRuntimeVerification report) { this.report = report; }

    void verify(ServerLevel level) {
        FakePlayer attacker = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Launch]"));
        // The half-block x and z put each cow at the center of a block column.
        Vec3 center = new Vec3(72.5D, level.getMaxY() - 28, 16.5D);
        LinkedHashMap<BlockPos, BlockState> originalBlocks = new LinkedHashMap<>();
        // The attacker stands three blocks toward -z of the landing area.
        attacker.setPos(center.add(0.0D, 0.0D, -3.0D));
        try {
            for (BlockState floor : new BlockState[] {Blocks.STONE.defaultBlockState(),
                    Blocks.PACKED_ICE.defaultBlockState()}) {
                // Lays a 7x7 floor one block below the center. setBlock keeps only the first
                // recorded state per position, so the packed-ice pass does not replace the
                // pre-test blocks with stone in the restore map.
                for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
                    setBlock(level, BlockPos.containing(center).offset(x, -1, z), floor, originalBlocks);
                }
                // Yaw 0 and a diagonal 45 degrees, so the launch is also checked off the block
                // axes.
                for (float yaw : new float[] {0.0F, 45.0F}) {
                    attacker.setYRot(yaw);
                    // A fresh cow for each case, so earlier landing damage or motion does not
                    // carry over.
                    Cow target = target(level, center);
                    try {
                        float health = target.getHealth();
                        OldBoysLaunch.apply(attacker, target, 15.0D, 2.0D);
                        report.check(target.hurtMarked && target.needsSync,
                                "Launch marks motion for the vanilla tracking/self synchronization path");
                        Flight flight = fly(target, center);
                        // The measured peak must be within 0.02 of 15 blocks, and the landing
                        // within 0.03 of 2 blocks horizontally.
                        report.check(Math.abs(flight.height - 15.0D) < 0.02D
                                        && Math.abs(flight.distance - 2.0D) < 0.03D,
                                "Vanilla air travel rises fifteen blocks and lands two blocks forward on "
                                        + floor + " at yaw=" + yaw + ": " + flight);
                        // Projecting the landing offset onto the yaw's forward vector must give
                        // more than 1.97 of the 2 blocks, and health must be lower than it was
                        // before the launch.
                        Vec3 horizontal = target.position().subtract(center);
                        report.check(horizontal.dot(MeleeRange.forward(yaw)) > 1.97D
                                        && target.getHealth() < health,
                                "Launch follows the attack yaw and keeps ordinary landing damage");
                    } finally {
                        target.discard();
                    }
                }
            }
            // Runs while the floor is still packed ice, the last floor laid.
            verifyVerticalLaunch(level, center);
            // Set back to 0 because the loop left the yaw at 45; the wall and ceiling below are
            // laid out along +z.
            attacker.setYRot(0.0F);

            LinkedHashMap<BlockPos, BlockState> wall = new LinkedHashMap<>();
            try {
                // Builds a wall three wide and 18 tall, one block ahead, which is taller than the
                // fifteen-block rise.
                for (int x = -1; x <= 1; x++) for (int y = 0; y < 18; y++) {
                    setBlock(level, BlockPos.containing(center).offset(x, y, 1), Blocks.STONE.defaultBlockState(), wall);
                }
                Cow target = target(level, center);
                try {
                    OldBoysLaunch.apply(attacker, target, 15.0D, 2.0D);
                    Flight flight = fly(target, center);
                    // Nearly full height with under 0.2 blocks of travel shows the collision
                    // stopped only the horizontal part.
                    report.check(flight.height > 14.98D && flight.distance < 0.2D,
                            "Vanilla wall collision stops horizontal launch without cancelling its vertical motion: " + flight);
                } finally {
                    target.discard();
                }
            } finally {
                restore(level, wall);
            }

            LinkedHashMap<BlockPos, BlockState> ceiling = new LinkedHashMap<>();
            try {
                for (int x = -1; x <= 1; x++) for (int z = -1; z <= 3; z++) {
                    // A three-wide stone roof three blocks above the cow's start, spanning z -1 to
                    // 3 so it covers the start and the two-block path.
                    setBlock(level, BlockPos.containing(center).offset(x, 3, z), Blocks.STONE.defaultBlockState(), ceiling);
                }
                Cow target = target(level, center);
                try {
                    OldBoysLaunch.apply(attacker, target, 15.0D, 2.0D);
                    Flight flight = fly(target, center);
                    // Some rise, but less than two blocks, means the roof halted the ascent.
                    report.check(flight.height > 0.0D && flight.height < 2.0D,
                            "Vanilla ceiling collision stops ascent rather than passing through blocks: " + flight);
                } finally {
                    target.discard();
                }
            } finally {
                restore(level, ceiling);
            }

            Cow target = target(level, center);
            try {
                // The first launch sets the reference motion. With half resistance the second
                // launch must give exactly half of it, which also requires the launch to replace
                // the motion left by the first rather than add to it.
                OldBoysLaunch.apply(attacker, target, 15.0D, 2.0D);
                Vec3 base = target.getDeltaMovement();
                target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(0.5D);
                OldBoysLaunch.apply(attacker, target, 15.0D, 2.0D);
                report.check(target.getDeltaMovement().distanceTo(base.scale(0.5D)) < 1.0E-9D,
                        "Partial knockback resistance reduces the launch impulse");
                // With full resistance, the known motion set just before the launch must be left
                // exactly as it was.
                target.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1.0D);
                target.setDeltaMovement(0.1D, 0.2D, 0.3D);
                OldBoysLaunch.apply(attacker, target, 15.0D, 2.0D);
                report.check(target.getDeltaMovement().equals(new Vec3(0.1D, 0.2D, 0.3D)),
                        "Full knockback resistance preserves the victim's existing movement");
            } finally {
                target.discard();
            }

            // Only this player's velocity and sync flags are read; no ticks run for it.
            FakePlayer playerTarget = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Launched]"));
            playerTarget.setPos(center);
            playerTarget.setOnGround(true);
            OldBoysLaunch.apply(attacker, playerTarget, 15.0D, 2.0D);
            report.check(playerTarget.getDeltaMovement().y > 1.0D
                            && playerTarget.hurtMarked && playerTarget.needsSync,
                    "Player victims receive a launch velocity and the self motion synchronization flag");
        } finally {
            // Restores the floor blocks even if a case throws. The wall and the ceiling have their
            // own maps and restore calls.
            restore(level, originalBlocks);
        }
    }

    /**
     * For each gravity, the cow's gravity attribute is set to the calibration input, so the tick
     * simulation uses the same value the calculation assumed.
     */
    private void verifyVerticalLaunch(ServerLevel level, Vec3 center) {
        for (double gravity : new double[] {0.04D, 0.08D, 0.16D}) {
            Cow target = target(level, center);
            try {
                target.getAttribute(Attributes.GRAVITY).setBaseValue(gravity);
                // verticalLaunch for 20 blocks must give the same upward velocity as a 20-block
                // impulse with zero distance, and its apex tick must come before that impulse's
                // total flight ticks.
                OldBoysLaunch.VerticalLaunch calibrated = OldBoysLaunch.verticalLaunch(20.0D, gravity);
                OldBoysLaunch.Impulse horizontal = OldBoysLaunch.impulse(
                        target, new Vec3(0.0D, 0.0D, 1.0D), 20.0D, 0.0D);
                report.check(Math.abs(calibrated.velocity() - horizontal.movement().y) < 1.0E-12D
                                && calibrated.apexTicks() < horizontal.flightTicks(),
                        "Vertical launch shares the existing initial velocity and distinguishes apex from complete flight");
                // Launched straight up at the calibrated speed. The flight must peak within 0.02
                // of 20 blocks on exactly the calibrated apex tick.
                target.setDeltaMovement(0.0D, calibrated.velocity(), 0.0D);
                Flight flight = fly(target, center);
                report.check(Math.abs(flight.height - 20.0D) < 0.02D && flight.apexTick == calibrated.apexTicks(),
                        "Vanilla travel reaches the twenty-block apex on the calibrated tick at gravity="
                                + gravity + ": " + flight + ", calibrated=" + calibrated);
            } finally {
                target.discard();
            }
        }

        // At 0.003 blocks the calibrated velocity equals the height itself, and the apex is
        // reached on tick one.
        OldBoysLaunch.VerticalLaunch minimal = OldBoysLaunch.verticalLaunch(0.003D, 0.08D);
        report.check(minimal.velocity() == 0.003D && minimal.apexTicks() == 1,
                "The smallest nonzero vanilla movement reaches its apex on the first tick");
        // Invalid heights (zero, negative, 0.002 just under the accepted 0.003, NaN, infinity),
        // invalid gravities (zero, negative, NaN, infinity) and one extreme finite pair. Each must
        // throw IllegalArgumentException.
        for (double[] invalid : new double[][] {
                {0.0D, 0.08D}, {-0.1D, 0.08D}, {0.002D, 0.08D}, {Double.NaN, 0.08D},
                {Double.POSITIVE_INFINITY, 0.08D}, {20.0D, 0.0D}, {20.0D, -0.08D},
                {20.0D, Double.NaN}, {20.0D, Double.POSITIVE_INFINITY},
                {Double.MAX_VALUE, Double.MIN_VALUE}
        }) {
            // Only IllegalArgumentException counts as a rejection; any other exception escapes and
            // aborts the verification.
            boolean rejected = false;
            try {
                OldBoysLaunch.verticalLaunch(invalid[0], invalid[1]);
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            report.check(rejected,
                    "Vertical calibration rejects unrepresentable height/gravity or ascent duration: "
                            + invalid[0] + ", " + invalid[1]);
        }
    }

    /**
     * Places the cow at the center, marks it on the ground and adds it to the level so ticks run
     * the full entity logic. The chunk is loaded first, and the check records whether the level
     * accepted the entity.
     */
    private Cow target(ServerLevel level, Vec3 center) {
        // Goal-less cow so only physics moves it during the flight.
        Cow target = new Cow(EntityType.COW, level) {
            @Override
            protected void registerGoals() {
            }
        };
        target.setPos(center);
        target.setOnGround(true);
        level.getChunkAt(BlockPos.containing(center));
        report.check(level.addFreshEntity(target), "Launch fixture enters the server level");
        return target;
    }

    /**
     * Ticks the cow up to 200 times and records the highest Y and the first tick it was reached;
     * the strict comparison keeps the earlier tick on a plateau. It returns at the first grounded
     * tick with height relative to the center and horizontal landing distance, and apexTick stays
     * 0 if the cow never rises above the start.
     */
    private Flight fly(Cow target, Vec3 center) {
        double maximumY = center.y;
        int apexTick = 0;
        for (int tick = 1; tick <= 200; tick++) {
            target.tick();
            if (target.getY() > maximumY) {
                maximumY = target.getY();
                apexTick = tick;
            }
            if (target.onGround()) {
                return new Flight(maximumY - center.y,
                        target.position().subtract(center).horizontalDistance(), apexTick, tick);
            }
        }
        throw new IllegalStateException("Launch fixture did not land within 200 vanilla entity ticks");
    }

    /**
     * Height and distance are in blocks from the center; apexTick and ticks count from 1.
     */
    private record Flight(double height, double distance, int apexTick, int ticks) {
    }

    /**
     * Loads the chunk, then records the state only the first time a position is seen, so repeated
     * writes still restore the pre-test block.
     */
    private static void setBlock(ServerLevel level, BlockPos position, BlockState state,
            Map<BlockPos, BlockState> original) {
        level.getChunkAt(position);
        original.putIfAbsent(position, level.getBlockState(position));
        level.setBlockAndUpdate(position, state);
    }

    /**
     * Clearing the map afterwards lets it be reused without writing the same states again.
     */
    private static void restore(ServerLevel level, Map<BlockPos, BlockState> original) {
        original.forEach(level::setBlockAndUpdate);
        original.clear();
    }
}
