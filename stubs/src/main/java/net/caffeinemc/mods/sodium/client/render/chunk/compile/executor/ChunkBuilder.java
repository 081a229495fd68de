// Stand-in for Sodium's ChunkBuilder: the build queue and its workers; no job is queued or run here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

public class ChunkBuilder {
    public boolean isBuildQueueEmpty() {
        return true;
    }

    public int getBusyThreadCount() {
        return 0;
    }
}
