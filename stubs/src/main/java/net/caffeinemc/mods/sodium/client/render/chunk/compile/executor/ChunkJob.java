// Stand-in for Sodium's ChunkJob: a section build running on a worker.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

public interface ChunkJob {
    boolean isCancelled();
}
