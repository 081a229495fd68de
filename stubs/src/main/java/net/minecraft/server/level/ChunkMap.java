// Stand-in for Minecraft's ChunkMap: the chunks a server level holds (nothing is stored on disk here).
package net.minecraft.server.level;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkMap {
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public LevelChunk getUpdatingChunkIfPresent(long pos) {
        return level.getChunkIfLoaded(pos);
    }

    public LevelChunk getVisibleChunkIfPresent(long pos) {
        return level.getChunkIfLoaded(pos);
    }

    /** The chunk's saved data: there is no disk, so never any. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }
}
