// Stand-in for Minecraft's BlockPos: an integer block position (immutable unless a MutableBlockPos).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /**
     * Decodes a list of ints without checking its length: extras are ignored and fewer than three
     * throw, where Minecraft's codec reports a data error for any length but three.
     */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().xmap(
            list -> new BlockPos(list.get(0), list.get(1), list.get(2)),
            pos -> List.of(pos.getX(), pos.getY(), pos.getZ()));
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    /** Every position in the box between the two corners, inclusive. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        return betweenClosed(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public static Iterable<BlockPos> betweenClosed(int x1, int y1, int z1, int x2, int y2, int z2) {
        List<BlockPos> result = new ArrayList<>();
        // Steps x fastest, then z, then y, making a new object for each position; Minecraft's
        // version is lazy, reuses one mutable position and steps x, then y, then z.
        for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) for (int x = x1; x <= x2; x++) {
            result.add(new BlockPos(x, y, z));
        }
        return result;
    }

    /** Positions within the given ranges of the centre, nearest (Manhattan distance) first. */
    public static Iterable<BlockPos> withinManhattan(BlockPos centre, int rx, int ry, int rz) {
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : betweenClosed(centre.offset(-rx, -ry, -rz), centre.offset(rx, ry, rz))) result.add(pos);
        result.sort(java.util.Comparator.comparingInt(p -> Math.abs(p.x - centre.x) + Math.abs(p.y - centre.y)
                + Math.abs(p.z - centre.z)));
        return result;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public int get(Direction.Axis axis) {
        return switch (axis) { case X -> x; case Y -> y; case Z -> z; };
    }

    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos above() { return above(1); }
    public BlockPos above(int n) { return offset(0, n, 0); }
    public BlockPos below() { return below(1); }
    public BlockPos below(int n) { return offset(0, -n, 0); }
    public BlockPos south() { return offset(0, 0, 1); }
    public BlockPos west() { return offset(-1, 0, 0); }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos immutable() { return new BlockPos(x, y, z); }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public double distSqr(BlockPos o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Vec3 p) {
        return getCenter().distanceToSqr(p);
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos setY(int y) {
            this.y = y;
            return this;
        }
    }
}
