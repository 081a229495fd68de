// Stand-in for Sodium's ChunkBuilder: the build queue and its busy workers; nothing runs here.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

import java.util.ArrayDeque;
import java.util.Queue;

public class ChunkBuilder {
    private final Queue<ChunkJob> queue = new ArrayDeque<>();
    private int busyThreads;

    public void enqueue(ChunkJob job) {
        queue.add(job);
    }

    public boolean isBuildQueueEmpty() {
        return queue.isEmpty();
    }

    public int getBusyThreadCount() {
        return busyThreads;
    }
}
