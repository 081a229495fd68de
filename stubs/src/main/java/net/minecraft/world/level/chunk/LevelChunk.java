// Stand-in for Minecraft's LevelChunk: a chunk that belongs to a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public void markUnsaved() {
        unsaved = true;
    }
}
