/*
 * Prepares, per source center, a paired scene location: it picks an unused distant destination,
 * checks that none of its chunks exist on disk or in memory, records the pairing and saves, then
 * loads the chunks with a ticket. advance() is polled repeatedly and moves each unfinished entry
 * at most one step per call, returning while futures are pending. A failure or timeout is stored
 * on its entry, whose ticket is released, and the entry is not retried.
 */
package dev.carmen.boss;

import com.mojang.logging.LogUtils;

import dev.carmen.core.boss.BossArenaLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

final class FieryInvitationPreparedScenes {
    private static final int LOAD_RADIUS = 7;
    /**
     * Probes reach two chunks past the load radius, a 19 by 19 square of 361 chunks.
     */
    private static final int PROBE_RADIUS = LOAD_RADIUS + 2;
    final Map<BossArenaLayout.Center, Preparation> entries = new LinkedHashMap<>();
    /**
     * Shared by all entries and only increased, so a rejected candidate is never tried again.
     */
    private int nextCandidate;

    static final class Preparation {
        final BossArenaLayout.Center source;
        final FieryInvitationSceneManager.Scene target;
        final long started = System.nanoTime();
        BossArenaLayout.Center destination;
        List<ChunkPos> probes = List.of();
        List<CompletableFuture<Optional<CompoundTag>>> reads;
        CompletableFuture<?> saved;
        CompletableFuture<?> loaded;
        ChunkPos ticket;
        RuntimeException failure;
        boolean reserved;
        boolean ready;

        Preparation(BossArenaLayout.Center source, FieryInvitationSceneManager.SavedScene scene) {
            this.source = source;
            FieryInvitationSceneManager.Scene phase = FieryInvitationSceneManager.Scene.fromId(scene.phase());
            // A pending scene keeps its saved phase; otherwise the target is the opposite phase.
            target = scene.pending() ? phase : phase.opposite();
            // A saved partner means the destination is already reserved, so the search is skipped.
            scene.partner().ifPresent(partner -> {
                destination = FieryInvitationSceneManager.decodeCenter(partner);
                reserved = true;
            });
        }

        void release(ServerLevel level, TicketType ticketType) {
            if (ticket != null) level.getChunkSource().removeTicketWithRadius(ticketType, ticket, LOAD_RADIUS);
            ticket = null;
        }
    }

    Preparation prepare(BossArenaLayout.Center source, FieryInvitationSceneManager.SceneData data) {
        // One preparation per source; repeated calls return the same entry.
        return entries.computeIfAbsent(source, ignored -> new Preparation(source, data.at(source)));
    }

    void advance(ServerLevel level, FieryInvitationSceneManager.SceneData data, TicketType ticketType) {
        for (Preparation p : entries.values()) {
            if (p.ready || p.failure != null) continue;
            try {
                advance(level, data, ticketType, p);
            } catch (RuntimeException failure) {
                p.failure = failure;
                p.release(level, ticketType);
                LogUtils.getLogger().error("Fiery scene preparation failed at {}", p.source, failure);
            }
        }
    }

    private void advance(ServerLevel level, FieryInvitationSceneManager.SceneData data, TicketType ticketType, Preparation p) {
        // Times out 120 seconds after the entry was created.
        if (System.nanoTime() - p.started >= 120_000_000_000L) throw new IllegalStateException("Scene preparation timed out");
        ChunkMap chunks = level.getChunkSource().chunkMap;
        if (!p.reserved) {
            if (p.reads == null) {
                do {
                    int candidate = nextCandidate++;
                    if (candidate >= 65536) throw new IllegalStateException("No free paired scene location");
                    // Candidates fill columns of 8192 spaced 1024 blocks apart; e.g. candidate
                    // 8193 gives x 8389632 and z 1024, and 65536 candidates make 8 columns.
                    p.destination = new BossArenaLayout.Center(8388608 + (candidate / 8192) * 1024, (candidate % 8192) * 1024);
                } while (data.contains(p.destination) || entries.values().stream().anyMatch(other -> other != p && p.destination.equals(other.destination)));
                p.probes = new ArrayList<>();
                ChunkPos center = new ChunkPos(p.destination.x() >> 4, p.destination.z() >> 4);
                for (int x = -PROBE_RADIUS; x <= PROBE_RADIUS; x++) for (int z = -PROBE_RADIUS; z <= PROBE_RADIUS; z++) p.probes.add(new ChunkPos(center.x() + x, center.z() + z));
                p.reads = p.probes.stream().map(chunks::read).toList();
                return;
            }
            // Waits until every disk read has completed.
            if (p.reads.stream().anyMatch(read -> !read.isDone())) return;
            // Any chunk found on disk or loaded rejects this candidate, and the next call picks
            // another.
            if (p.reads.stream().anyMatch(read -> read.join().isPresent()) || p.probes.stream().anyMatch(pos -> chunks.getUpdatingChunkIfPresent(pos.pack()) != null || chunks.getVisibleChunkIfPresent(pos.pack()) != null)) { p.reads = null; return; }
            // The pairing is recorded and the generator rebound before the save is scheduled; the
            // entry then counts as reserved.
            data.pair(p.source, p.destination, p.target); FieryInvitationSceneManager.bindGenerator(level, data); p.reserved = true; p.reads = null; p.saved = level.getDataStorage().scheduleSave(); return;
        }
        // Chunk loading starts only after the scheduled save has finished.
        if (p.saved != null) { if (!p.saved.isDone()) return; p.saved.join(); p.saved = null; }
        if (p.loaded == null) { p.ticket = new ChunkPos(p.destination.x() >> 4, p.destination.z() >> 4); p.loaded = level.getChunkSource().addTicketAndLoadWithRadius(ticketType, p.ticket, LOAD_RADIUS); return; }
        if (!p.loaded.isDone()) return;
        Object result = p.loaded.join();
        // A chunk result holding no value is treated as failure, which advance records on the
        // entry.
        if (result instanceof ChunkResult<?> chunkResult && chunkResult.orElse(null) == null) throw new IllegalStateException("Prepared scene chunks unavailable: " + chunkResult.getError());
        p.ready = true; LogUtils.getLogger().info("Fiery scene prepared {} at {} in {} ms, without replacing existing blocks", p.target, p.destination, (System.nanoTime() - p.started) / 1_000_000L);
    }

    void release(ServerLevel level, TicketType ticketType) { entries.values().forEach(p -> p.release(level, ticketType)); }
}
