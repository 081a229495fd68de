/*
 * Converts the block surfaces that an attack shape can reach and can set fire beside them. The
 * private apply scans every block position in the shape's bounds and keeps collision boxes that
 * pass the shape's contains test. It accepts a block only when a ray from the attack origin to one
 * of its faces lands on that same block first. Accepted blocks are converted, or only checked for
 * editability, before any fire is placed, so each fire's survival check sees the changed blocks.
 */
package dev.carmen.combat;

import dev.carmen.boss.BossArenaProtection;
import dev.carmen.core.ability.XiaoEgoEruption;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class LongShengJiuZiTerrain {

    /**
     * Wraps a bare sweep as swing-only geometry, with no thrust or ground impact, and converts
     * what it reaches.
     */
    public static void apply(
        ServerPlayer player,
        SweepVolume volume,
        boolean ignite
    ) {
        apply(player, new LongShengJiuZiWeaponActions.AttackGeometry(
            volume.origin(),
            volume.forward(),
            volume,
            null,
            volume.radius(),
            volume.radius(),
            null,
            null
        ), ignite);
    }

    public static void apply(
        ServerPlayer player,
        LongShengJiuZiWeaponActions.AttackGeometry geometry,
        boolean ignite
    ) {
        apply(player, geometry, true, ignite);
    }

    /**
     * Skips conversion: each reached block is only checked for editability, and fire goes beside
     * those that pass.
     */
    public static void ignite(
        ServerPlayer player,
        LongShengJiuZiWeaponActions.AttackGeometry geometry
    ) {
        apply(player, geometry, false, true);
    }

    private static void apply(
        ServerPlayer player,
        LongShengJiuZiWeaponActions.AttackGeometry volume,
        boolean convert,
        boolean ignite
    ) {
        ServerLevel level = player.level();
        if (BossArenaProtection.protectedLevel(level)) {
            return;
        }
        BlockGetter view = XiaoEgoEruption.collisionView(level);
        // The tiny inflation keeps blocks that sit exactly on the shape's boundary from being
        // dropped.
        AABB bounds = volume.bounds().inflate(1e-05);
        // Insertion order keeps fires in discovery order; each block keeps only the first face
        // found for it.
        LinkedHashMap<BlockPos, Surface> surfaces = new LinkedHashMap<>();
        for (BlockPos cursor : BlockPos.betweenClosed(
            BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
            BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ)
        )) {
            if (!XiaoEgoEruption.available(level, cursor)) continue;
            BlockState state = level.getBlockState(cursor);
            if (!state.getFluidState().isEmpty()) continue;
            for (AABB local : state.getCollisionShape(level, cursor).toAabbs()) {
                AABB box = local.move(cursor);
                if (!volume.contains(box.inflate(1e-05))) continue;
                Vec3 middle = box.getCenter();
                for (Direction face : Direction.values()) {
                    // The face's plane coordinate: the box maximum on a positive face, the minimum
                    // on a negative one.
                    double edge = face.getAxisDirection()
                        == Direction.AxisDirection.POSITIVE
                        ? box.max(face.getAxis())
                        : box.min(face.getAxis());
                    // Only faces turned toward the attack origin can be hit
                    if ((volume.origin().get(face.getAxis()) - edge)
                        * face.getAxisDirection().getStep() <= 0.0) continue;
                    // Example: an EAST face at x = 5 with the origin at x = 7 gives (7 - 5) * 1 =
                    // 2 > 0, so it is kept; the target point is moved 1e-05 back inside the box so
                    // the ray ends in it rather than on its edge.
                    double inset = edge - face.getAxisDirection().getStep()
                        * 1e-05;
                    Vec3 point = switch (face.getAxis()) {
                        case X -> new Vec3(inset, middle.y, middle.z);
                        case Y -> new Vec3(middle.x, inset, middle.z);
                        case Z -> new Vec3(middle.x, middle.y, inset);
                    };
                    BlockHitResult hit = view.clip(new ClipContext(
                        volume.origin(),
                        point,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player
                    ));
                    // A ray stopped first by another block means this face is hidden from the
                    // origin.
                    if (hit.getType() != HitResult.Type.BLOCK
                        || !hit.getBlockPos().equals(cursor)) {
                        continue;
                    }
                    // The betweenClosed cursor is a reused mutable position, so it must be copied
                    // before use as a map key.
                    surfaces.putIfAbsent(cursor.immutable(), new Surface(
                        state,
                        hit.getDirection()
                    ));
                    // One visible face is enough for this box; later boxes of the same block are
                    // ignored by putIfAbsent.
                    break;
                }
            }
        }
        ArrayList<BlockPos> fires = new ArrayList<>();
        for (Map.Entry<BlockPos, Surface> entry : surfaces.entrySet()) {
            BlockPos pos = entry.getKey();
            boolean accepted = convert
                ? XiaoEgoEruption.convertSurface(player, pos, entry.getValue().state())
                : XiaoEgoEruption.editable(player, pos);
            if (accepted && ignite) {
                // Fire is tried on the hit side and on top; a repeated position fails the empty
                // check once fire is placed there.
                fires.add(pos.relative(entry.getValue().face()));
                fires.add(pos.above());
            }
        }
        for (BlockPos pos : fires) {
            if (!XiaoEgoEruption.editable(player, pos)) {
                continue;
            }
            if (level.isEmptyBlock(pos)) {
                var fire = BaseFireBlock.getState(level, pos);
                if (fire.canSurvive(level, pos)) level.setBlockAndUpdate(pos, fire);
            }
        }
    }

    private LongShengJiuZiTerrain() {
    }

    /**
     * Block state as seen during the scan, plus the side the ray struck, which sets where fire
     * goes.
     */
    private record Surface(
        BlockState state,
        Direction face
    ) {
    }
}
