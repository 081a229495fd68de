// Stand-in for Minecraft's BlockGetter: block states by position, and rays cast through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Walks the cells along the ray and returns the first block (or fluid) surface it hits. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0D / Math.abs(delta.z);
        double tMaxX = tDeltaX * (stepX > 0 ? 1.0D - (from.x - x) : (from.x - x));
        double tMaxY = tDeltaY * (stepY > 0 ? 1.0D - (from.y - y) : (from.y - y));
        double tMaxZ = tDeltaZ * (stepZ > 0 ? 1.0D - (from.z - z) : (from.z - z));
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipCell(context, pos, from, to);
            if (hit != null) return hit;
            if (tMaxX > 1.0D && tMaxY > 1.0D && tMaxZ > 1.0D) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, facing(from.subtract(to)), BlockPos.containing(to));
    }

    /** The face whose normal is nearest the vector. */
    private static Direction facing(Vec3 v) {
        double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
        if (ax >= ay && ax >= az) return v.x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return v.y >= 0 ? Direction.UP : Direction.DOWN;
        return v.z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private BlockHitResult clipCell(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        BlockHitResult block = context.getBlockShape(state, this, pos).clip(from, to, pos);
        // Any fluid counts as a full cube here, where Minecraft clips against the fluid's own
        // shape, which follows its height.
        VoxelShape fluidShape = context.fluid() != ClipContext.Fluid.NONE && !state.getFluidState().isEmpty()
                ? Shapes.block() : Shapes.empty();
        BlockHitResult fluid = fluidShape.clip(from, to, pos);
        if (block == null) return fluid;
        if (fluid == null) return block;
        return from.distanceToSqr(block.getLocation()) <= from.distanceToSqr(fluid.getLocation()) ? block : fluid;
    }
}
