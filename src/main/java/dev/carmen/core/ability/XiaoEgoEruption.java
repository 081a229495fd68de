/*
 * Area eruption around a player. It first applies Burning stacks to nearby living entities and
 * reports each one to any fiery battle the player is in. Then, unless the level is protected, it
 * ray-casts from the player's center toward every exposed collision face within 20 blocks and
 * collects the first block each ray hits. It converts each collected block to magma or gray
 * concrete powder after permission and break-event checks, and queues fire above about 30% of the
 * converted blocks. collisionView makes unloaded or out-of-border positions solid bedrock, so rays
 * stop there.
 */
package dev.carmen.core.ability;

import dev.carmen.boss.BossArenaProtection;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.FieryInvitationBattle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GameMasterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Xiao's eruption: applies Burning to every living entity within RADIUS and turns the first
 * block surfaces visible from the player into magma or gray concrete powder, sometimes with fire on top.
 */
public final class XiaoEgoEruption {
    /**
     * Shared reach for both the entity pass and the block scan.
     */
    public static final double RADIUS = 20.0D;
    public static final int BURNING_STACKS = 10;
    private XiaoEgoEruption() {
    }

    /** Whether the box comes within RADIUS of the center. */
    public static boolean contains(Vec3 center, AABB box) {
        // Clamping the center into the box yields the box's nearest point, so every delta is zero
        // when the center is inside.
        double dx = Math.clamp(center.x, box.minX, box.maxX) - center.x;
        double dy = Math.clamp(center.y, box.minY, box.maxY) - center.y;
        double dz = Math.clamp(center.z, box.minZ, box.maxZ) - center.z;
        return dx * dx + dy * dy + dz * dz <= RADIUS * RADIUS;
    }

    public static void emit(ServerPlayer player) {
        Vec3 center = player.getBoundingBox().getCenter();
        ServerLevel level = player.level();
        // Null when the player has no such battle; targets are only pushed when one exists.
        FieryInvitationBattle harmonyBattle = BossChallengeManager.fieryBattle(player.getUUID());
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(center, center).inflate(RADIUS),
                target -> target != player && target.isAlive() && !target.isRemoved() && !target.isSpectator())) {
            if (!contains(center, target.getBoundingBox())) continue;
            FerventEmotions.applyBurning(player, target, BURNING_STACKS);
            if (harmonyBattle != null) harmonyBattle.pushEruptionTarget(target, center);
        }
        // Entities still burn in protected levels; only block edits are skipped.
        if (BossArenaProtection.protectedLevel(level)) return;
        // Holds one entry per block in scan order, keeping the state seen when it was first hit.
        LinkedHashMap<BlockPos, BlockState> targets = firstSurfaces(player, center);
        List<BlockPos> fires = new ArrayList<>();
        for (var entry : targets.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState expected = entry.getValue();
            // Blocks that changed since the scan fail the state check in convertSurface and get no
            // fire.
            if (!convertSurface(player, pos, expected)) continue;
            if (player.getRandom().nextFloat() < 0.30F) fires.add(pos.above());
        }
        // Fire is placed only after every surface has been converted.
        for (BlockPos pos : fires)
            if (editable(player, pos) && level.isEmptyBlock(pos)) {
                BlockState flame = BaseFireBlock.getState(level, pos);
                if (flame.canSurvive(level, pos)) level.setBlockAndUpdate(pos, flame);
            }
    }

    /**
     * Scans every cell of the cube around the center and keeps cells inside the sphere that have a
     * non-empty collision shape. For each collision box it aims one ray at every face that points
     * toward the center.
     */
    private static LinkedHashMap<BlockPos, BlockState> firstSurfaces(ServerPlayer player, Vec3 center) {
        ServerLevel level = player.level();
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        BlockGetter collisionView = collisionView(level);
        for (BlockPos origin : BlockPos.betweenClosed(
                BlockPos.containing(center.add(-RADIUS, -RADIUS, -RADIUS)),
                BlockPos.containing(center.add(RADIUS, RADIUS, RADIUS)))) {
            if (!available(level, origin) || !contains(center, new AABB(origin))) continue;
            BlockState state = level.getBlockState(origin);
            if (state.isAir()) continue;
            VoxelShape shape = state.getCollisionShape(level, origin);
            if (shape.isEmpty()) continue;
            for (AABB local : shape.toAabbs()) {
                AABB box = local.move(origin);
                Vec3 oppositeFaceCenter = box.getCenter();
                for (Direction side : Direction.values()) {
                    double surface = side.getAxisDirection() == Direction.AxisDirection.POSITIVE
                            ? box.max(side.getAxis()) : box.min(side.getAxis());
                    double playerSide = center.get(side.getAxis());
                    // Keeps only faces turned toward the center. With the center at y 70, a top
                    // face at y 65 gives (70 - 65) * 1 = 5, which is kept. A bottom face at y 64
                    // gives (70 - 64) * -1 = -6, which is skipped.
                    if ((playerSide - surface) * side.getAxisDirection().getStep() <= 0.0D) continue;
                    BlockPos neighbor = origin.relative(side);
                    double cellBoundary = origin.get(side.getAxis()) + (side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0);
                    // A face flush with its cell boundary and covered by a full neighbor block
                    // cannot be seen, so it gets no ray.
                    if (Math.abs(surface - cellBoundary) < 1.0e-7D
                            && collisionView.getBlockState(neighbor).isCollisionShapeFullBlock(collisionView, neighbor)) continue;
                    // The aim point sits 1e-5 inside the box, so a clear ray ends within the block
                    // and registers a hit.
                    Vec3 faceCenter = switch (side.getAxis()) {
                        case X -> new Vec3(surface - side.getAxisDirection().getStep() * 1.0e-5D,
                                oppositeFaceCenter.y, oppositeFaceCenter.z);
                        case Y -> new Vec3(oppositeFaceCenter.x,
                                surface - side.getAxisDirection().getStep() * 1.0e-5D, oppositeFaceCenter.z);
                        case Z -> new Vec3(oppositeFaceCenter.x, oppositeFaceCenter.y,
                                surface - side.getAxisDirection().getStep() * 1.0e-5D);
                    };
                    // If the face center is out of range, aim at the point of the face nearest the center.
                    if (faceCenter.distanceToSqr(center) > RADIUS * RADIUS) {
                        // The clamp is inset by 1e-4 so the fallback point stays within the face's
                        // edges.
                        Vec3 projected = new Vec3(
                                Math.clamp(center.x, box.minX + 1.0e-4D, box.maxX - 1.0e-4D),
                                Math.clamp(center.y, box.minY + 1.0e-4D, box.maxY - 1.0e-4D),
                                Math.clamp(center.z, box.minZ + 1.0e-4D, box.maxZ - 1.0e-4D));
                        double inwardSurface = surface - side.getAxisDirection().getStep() * 1.0e-7D;
                        faceCenter = switch (side.getAxis()) {
                            case X -> new Vec3(inwardSurface, projected.y, projected.z);
                            case Y -> new Vec3(projected.x, inwardSurface, projected.z);
                            case Z -> new Vec3(projected.x, projected.y, inwardSurface);
                        };
                    }

                    Vec3 aim = faceCenter.subtract(center);
                    double distance = aim.length();
                    // The segment is capped at RADIUS; the 1e-9 floor keeps the division finite
                    // when the face point coincides with the center.
                    Vec3 segmentEnd = center.add(aim.scale(Math.min(1.0D, RADIUS / Math.max(1.0e-9D, distance))));
                    ClipContext shot = new ClipContext(center, segmentEnd, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, player);
                    // The hit can be a nearer occluding block rather than the face's own block;
                    // that occluder is what gets recorded.
                    BlockHitResult hit = collisionView.clip(shot);
                    if (hit.getType() == HitResult.Type.BLOCK && center.distanceToSqr(hit.getLocation()) <= RADIUS * RADIUS) {
                        BlockPos hitPos = hit.getBlockPos().immutable();
                        // Blocks holding any fluid, such as waterlogged ones, are never collected.
                        if (available(level, hitPos) && level.getBlockState(hitPos).getFluidState().isEmpty())
                            result.putIfAbsent(hitPos, level.getBlockState(hitPos));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Block view over the level that treats unavailable positions as bedrock and exposes no
     * block entities there.
     */
    public static BlockGetter collisionView(ServerLevel level) {
        return new BlockGetter() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                // Unavailable positions look like bedrock so rays cannot pass through unloaded
                // chunks or the border.
                return available(level, pos) ? level.getBlockState(pos) : Blocks.BEDROCK.defaultBlockState();
            }

            @Override
            public FluidState getFluidState(BlockPos pos) {
                return getBlockState(pos).getFluidState();
            }

            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return available(level, pos) ? level.getBlockEntity(pos) : null;
            }

            @Override
            public int getHeight() {
                return level.getHeight();
            }

            @Override
            public int getMinY() {
                return level.getMinY();
            }
        };
    }

    public static boolean available(ServerLevel level, BlockPos pos) {
        // Requires the position to be within build height, in a loaded chunk and inside the world
        // border.
        return pos.getY() >= level.getMinY() && pos.getY() <= level.getMaxY() && level.hasChunkAt(pos)
                && level.getWorldBorder().isWithinBounds(pos);
    }

    /** Whether the position is loaded, inside the border and editable by this player. */
    public static boolean editable(ServerPlayer player, BlockPos pos) {
        // Adds the level's interaction rule and the game-mode block restriction to the
        // availability test.
        return available(player.level(), pos) && player.level().mayInteract(player, pos)
                && !player.blockActionRestricted(player.level(), pos, player.gameMode.getGameModeForPlayer());
    }

    public static boolean convertSurface(ServerPlayer player, BlockPos pos, BlockState expected) {
        ServerLevel level = player.level();
        // Rejects protected levels, positions the player cannot edit, blocks changed since the
        // scan, unbreakable blocks (negative destroy speed), game-master blocks and blocks this
        // player cannot destroy.
        if (BossArenaProtection.protectedLevel(level) || !editable(player, pos)
                || !level.getBlockState(pos).equals(expected) || expected.getDestroySpeed(level, pos) < 0.0F
                || expected.getBlock() instanceof GameMasterBlock || !expected.canEntityDestroy(level, pos, player)) return false;
        // Fires the NeoForge break event so other handlers can cancel the conversion.
        BlockEvent.BreakEvent gameModeEvent = CommonHooks.fireBlockBreak(level, player.gameMode.getGameModeForPlayer(), player, pos, expected);
        // The block must still be unchanged after the break event.
        if (gameModeEvent.isCanceled() || !level.getBlockState(pos).equals(expected)) return false;
        // Magma and gray concrete powder are chosen with equal odds.
        BlockState replacement = (player.getRandom().nextBoolean() ? Blocks.MAGMA_BLOCK
                : Blocks.GRAY_CONCRETE_POWDER).defaultBlockState();
        // The result decides whether emit may queue fire above this block.
        return level.setBlockAndUpdate(pos, replacement);
    }
}
