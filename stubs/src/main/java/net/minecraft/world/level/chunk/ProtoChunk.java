// Stand-in for Minecraft's ProtoChunk: a chunk being generated, not yet in a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.levelgen.blending.BlendingData;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
            PalettedContainerFactory containers, BlendingData blendingData) {
        super(pos, heightAccessor);
    }
}
