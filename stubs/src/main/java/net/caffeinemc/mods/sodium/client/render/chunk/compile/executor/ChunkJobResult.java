// Stand-in for Sodium's ChunkJobResult: the output of a finished section build.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

public record ChunkJobResult<T>(T output) {
}
