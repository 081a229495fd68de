// Stand-in for Minecraft's SectionPos: a 16-block section coordinate.
package net.minecraft.core;

import net.minecraft.world.entity.Entity;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(Entity entity) {
        BlockPos pos = entity.blockPosition();
        return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }
}
