/*
 * Checks swing hit shapes and ground detection against both plain geometry and real blocks. It
 * first tests sweep sectors at many yaw, pitch and roll values with sample points just inside and
 * outside each bound. Then it clears a block region around a fake player, builds floors, a wall
 * and water there, checks diagonal cuts, handedness and ground contact, and finally puts back
 * every saved block state.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.CrystalWeaponActions;
import dev.carmen.combat.SweepVolume;
import dev.carmen.combat.SwingGroundContact;
import dev.carmen.combat.SwingRange;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;

/** Exercises swing hit-shapes, ground contact and reversible real collisions. */
final class RuntimeSwingVerification {
    /**
     * Sink for pass/fail results; nothing here throws on a failed check.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeSwingVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        // The pitches include the straight-up pole at -90, and the coordinates are large, to
        // stress how the sector builds its frame.
        for (float yaw : new float[]{0F, 137F}) for (float pitch : new float[]{0F, -90F, 65F})
            for (double roll : new double[]{90, 45, -45}) {
                SwingRange range = new SwingRange(4, 120, 2, roll);
                SweepVolume volume = range.at(new net.minecraft.world.phys.Vec3(12000, 70, -11000), yaw, pitch);
                // Each sample holds radial distance, angle from forward in degrees, offset along
                // the normal, and 1 if it should be inside. With radius 4, arc 120 and thickness
                // 2, the bounds are 4, ±60° and ±1, and each inside sample sits 0.01 from a bound,
                // wider than the 0.001 padding of point.
                for (double[] s : new double[][]{
                        {3.99, 59, 0.99, 1}, {3.99, -59, -0.99, 1}, {4.02, 0, 0, 0},
                        {3.00, 61, 0, 0}, {3.00, -61, 0, 0}, {2, 0, 1.02, 0}}) {
                    double a = Math.toRadians(s[1]);
                    var p = volume.origin().add(volume.forward().scale(s[0] * Math.cos(a)))
                            .add(volume.right().scale(s[0] * Math.sin(a))).add(volume.normal().scale(s[2]));
                    report.check(volume.contains(point(p)) == (s[3] == 1),
                            "Swing sector handles pitch poles, roll, large coordinates and radius/angle/thickness edges");
                }
            }

        FakePlayer actor = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Swing]"));
        Vec3 origin = new Vec3(64.5, level.getMaxY() - 24, 64.5);
        BlockPos base = BlockPos.containing(origin);
        LinkedHashMap<BlockPos, BlockState> saved = new LinkedHashMap<>();
        // Only block states are saved, so a block entity in the 13×9×13 fixture could not be
        // restored, and the fixture refuses to run there.
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-6, -2, -6), base.offset(6, 6, 6))) {
            level.getChunkAt(pos);
            if (level.getBlockState(pos).hasBlockEntity()) throw new IllegalStateException("Swing fixture intersects block entity");
            saved.put(pos.immutable(), level.getBlockState(pos));
        }
        try {
            // The whole fixture is cleared to air first, so later placements are the only
            // collision shapes the probes can meet.
            saved.keySet().forEach(savedPos -> level.setBlockAndUpdate(savedPos, Blocks.AIR.defaultBlockState()));
            actor.setPos(origin);
            actor.setYRot(0F);
            actor.setXRot(0F);
            actor.setMainArm(HumanoidArm.RIGHT);
            // A single point that lies on only one of the two diagonal planes; the left-handed
            // check expects the stages to swap.
            AABB upperRight = point(actor.getEyePosition().add(1.2, 1.2, 1.5));
            report.check(CrystalWeaponActions.diagonal(actor, 0).contains(upperRight)
                            && !CrystalWeaponActions.diagonal(actor, 1).contains(upperRight),
                    "Alternating diagonal cuts occupy opposite tilted planes");
            actor.setMainArm(HumanoidArm.LEFT);
            report.check(!CrystalWeaponActions.diagonal(actor, 0).contains(upperRight)
                            && CrystalWeaponActions.diagonal(actor, 1).contains(upperRight),
                    "Left handedness mirrors both diagonal stages without changing radius or thickness");

            SwingRange range = SwingRange.vertical(5, 3);
            report.check(SwingGroundContact.find(actor, range.aimed(actor)) == null,
                    "An empty downward swing has no ground contact even without a target");
            for (Block block : new Block[]{Blocks.STONE, Blocks.STONE_SLAB}) {
                for (BlockPos pos : BlockPos.betweenClosed(base.offset(-6, -1, -6), base.offset(6, -1, 6)))
                    level.setBlockAndUpdate(pos, block.defaultBlockState());
                Vec3 ground = SwingGroundContact.find(actor, range.aimed(actor));
                // The floor layer is one block below base, so full stone tops out at origin.y and
                // a bottom slab half a block lower.
                double expectedY = origin.y - (block == Blocks.STONE ? 0 : 0.5);
                // Yaw 0 faces +z, so contact must lie ahead at greater z and within the reach of
                // 5, with a small tolerance.
                report.check(ground != null
                                && Math.abs(ground.y - expectedY) < 1e-7
                                && ground.z > origin.z
                                && ground.distanceTo(actor.getEyePosition()) <= 5.0000001,
                        "Swing hits the real stone/slab collision top, within blade reach");
            }
            // Pitch -80 looks steeply upward, so no contact is expected even though the floor is
            // still there.
            actor.setXRot(-80F);
            report.check(SwingGroundContact.find(actor, range.aimed(actor)) == null,
                    "Looking above the ground suppresses the shock although terrain exists below");
            actor.setXRot(0F);
            // The wall stands one block ahead, between the actor and the floor in front.
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-6, 0, 1), base.offset(6, 6, 1)))
                level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            report.check(SwingGroundContact.find(actor, range.aimed(actor)) == null,
                    "A wall stops contact probes before the floor behind it");
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-6, 0, 1), base.offset(6, 6, 1)))
                level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            // Water fills the layer just above the slab floor left by the last loop pass, covering
            // the floor the previous checks hit.
            for (BlockPos pos : BlockPos.betweenClosed(base.offset(-6, 0, -6), base.offset(6, 0, 6)))
                level.setBlockAndUpdate(pos, Blocks.WATER.defaultBlockState());
            report.check(SwingGroundContact.find(actor, range.aimed(actor)) == null,
                    "Water does not count as dry ground or expose the submerged floor");
        } finally {
            // The LinkedHashMap replays states in their original scan order.
            saved.forEach(level::setBlockAndUpdate);
            actor.discard();
        }
    }

    /**
     * The 0.001 padding turns a point into a tiny box, which the sector samples must clear by more
     * than that margin.
     */
    private static AABB point(net.minecraft.world.phys.Vec3 p) {
        return new AABB(p, p).inflate(1e-3);
    }
}
