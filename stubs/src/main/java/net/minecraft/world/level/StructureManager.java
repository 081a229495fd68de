// Stand-in for Minecraft's StructureManager: looks up generated structures (this stand-in generates none).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    public StructureManager forWorldGenRegion(WorldGenRegion region) {
        return this;
    }

    /** No structures are generated, so no position is inside one. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> structures) {
        return StructureStart.INVALID_START;
    }
}
