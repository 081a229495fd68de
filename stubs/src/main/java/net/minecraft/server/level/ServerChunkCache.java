// Stand-in for Minecraft's ServerChunkCache: a server level's generator, chunk tickets and packet tracking.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    public final ChunkMap chunkMap;

    ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.chunkMap = new ChunkMap(level);
    }

    public ChunkGenerator getGenerator() { return generator; }
    public RandomState randomState() { return randomState; }
    public LevelLightEngine getLightEngine() { return level.getLightEngine(); }

    /** Makes the chunks around pos now; completes with the centre chunk. Chunks never unload here, so tickets hold nothing. */
    public CompletableFuture<ChunkResult<LevelChunk>> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) level.getChunk(pos.x() + x, pos.z() + z);
        return CompletableFuture.completedFuture(ChunkResult.of(level.getChunk(pos.x(), pos.z())));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
    }

    /** Chunks need no work here; with tickChunks, the entity tracker sends the players' clients what changed. */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        if (tickChunks) chunkMap.tick();
    }

    /** Sends the packet to every player in the level other than the entity itself (all players track everything here). */
    public void sendToTrackingPlayers(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.players()) {
            if (player != entity && player.connection != null) player.connection.send(packet);
        }
    }
}
