/*
 * Adds two hooks to Sodium's section manager for the scene client: a readiness test, and a trigger
 * that rebuilds render lists when scene clipping changes. Readiness is checked in stages, cheapest
 * first: queue and flag state, then the section under spawn, then running jobs in a column window
 * around the scene center, then every section with geometry in the current render lists. Because
 * carmen$uploaded is set only when processChunkBuilds returns, the test cannot pass before Sodium
 * has processed chunk builds at least once.
 */
package dev.carmen.mixin.client.sodium;

import dev.carmen.client.FieryInvitationSceneClient;
import dev.carmen.client.FieryInvitationTerrain;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.async.CullTask;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.DeferredTaskList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.render.chunk.storage.SectionStorage;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports terrain as ready once Sodium's update queues are idle, the sections around the scene
 * center have no running jobs, and every listed section with geometry is built.
 */
@Mixin(value = RenderSectionManager.class, remap = false)
abstract class SodiumSectionManagerMixin implements FieryInvitationTerrain {
    @Shadow @Final private ChunkBuilder builder;
    @Shadow @Final private ClientLevel level;
    @Shadow @Final private SectionStorage renderSections;
    @Shadow @Final private ConcurrentLinkedDeque<ChunkJobResult<? extends BuilderTaskOutput>> buildResults;
    @Shadow private DeferredTaskList taskLists;
    @Shadow private SortedRenderLists renderLists;
    @Shadow private CullTask pendingTask;
    @Shadow private boolean needsGraphUpdate;
    @Shadow private boolean needsRenderListUpdate;

    /**
     * Only ever set to true.
     */
    @Unique private boolean carmen$uploaded;
    /**
     * The last clipping state and center seen by the scene filter; they start as false and 0.
     */
    @Unique private boolean carmen$clipped;
    @Unique private int carmen$centerX;
    @Unique private int carmen$centerZ;

    @Inject(method = "processChunkBuilds", at = @At("RETURN"))
    private void carmen$afterUpload(CallbackInfo callback) {
        carmen$uploaded = true;
    }

    @Inject(method = "finalizeRenderLists", at = @At("HEAD"))
    private void carmen$refreshSceneFilter(CallbackInfo ci) {
        // Request a render list rebuild whenever the scene clipping toggles or its center moves.
        boolean clipped = FieryInvitationSceneClient.phaseTwo();
        int centerX = FieryInvitationSceneClient.centerX();
        int centerZ = FieryInvitationSceneClient.centerZ();
        // Center moves matter only while clipped. The stored center can go stale while clipping is
        // off, but turning clipping on is itself a change, so it is refreshed then.
        if (clipped != carmen$clipped
                || (clipped && (centerX != carmen$centerX || centerZ != carmen$centerZ))) {
            // Render lists are filled through ChunkRenderList.add, where the terrain filter
            // decides which sections to keep, so they must be rebuilt before a new clipping state
            // takes effect.
            needsRenderListUpdate = true;
            carmen$clipped = clipped;
            carmen$centerX = centerX;
            carmen$centerZ = centerZ;
        }
    }

    @Override
    public boolean carmen$terrainReady(BlockPos spawn) {
        // Any pending graph or list update, cull task, deferred task, queued or running build, or
        // unprocessed result means terrain may still change. A null task list also counts as not
        // ready.
        if (!carmen$uploaded || needsGraphUpdate || needsRenderListUpdate || pendingTask != null
                || taskLists == null || !taskLists.isEmpty() || !builder.isBuildQueueEmpty()
                || builder.getBusyThreadCount() != 0 || !buildResults.isEmpty()) return false;

        // The ground section holds the block below spawn: spawn (100, 64, -20) gives section (6,
        // 3, -2), since >> 4 rounds negative values down.
        RenderSection ground = carmen$section(spawn.getX() >> 4, spawn.below().getY() >> 4, spawn.getZ() >> 4);
        if (ground == null || !ground.isBuilt()) return false;

        int centerX = FieryInvitationSceneClient.centerX();
        int centerZ = FieryInvitationSceneClient.centerZ();
        // The window spans center minus 108 to center plus 107; with center 0 that is sections -7
        // through 6 on each axis, across every vertical section.
        for (int x = (centerX - 108) >> 4; x <= (centerX + 107) >> 4; x++) {
            for (int z = (centerZ - 108) >> 4; z <= (centerZ + 107) >> 4; z++) {
                for (int y = level.getMinSectionY(); y <= level.getMaxSectionY(); y++) {
                    RenderSection section = carmen$section(x, y, z);
                    // Missing sections are skipped here, unlike in the render list pass below.
                    if (section != null && !((SodiumRenderSectionAccess) section).carmen$jobs().isEmpty()) {
                        return false;
                    }
                }
            }
        }

        // This pass covers every section Sodium currently plans to draw, not just the scene
        // window.
        for (Iterator<ChunkRenderList> iterator = renderLists.iterator(); iterator.hasNext(); ) {
            ChunkRenderList list = iterator.next();
            RenderRegion region = list.getRegion();
            ByteIterator sections = list.sectionsWithGeometryIterator(false);
            // A null iterator means the list has no geometry sections to check.
            if (sections == null) continue;
            while (sections.hasNext()) {
                // The byte is a region-local index; adding the region's origin in section units
                // gives the world section coordinates.
                int local = sections.nextByteAsInt();
                RenderSection section = carmen$section(
                        region.getChunkX() + LocalSectionIndex.unpackX(local),
                        region.getChunkY() + LocalSectionIndex.unpackY(local),
                        region.getChunkZ() + LocalSectionIndex.unpackZ(local));
                // Here a missing section fails the check, because the list claims it has geometry.
                if (section == null || !section.isBuilt() || section.getPendingUpdate() != 0
                        || !((SodiumRenderSectionAccess) section).carmen$jobs().isEmpty()) return false;
            }
        }
        return true;
    }

    @Unique
    private RenderSection carmen$section(int x, int y, int z) {
        return renderSections.getConsistent(SectionPos.asLong(x, y, z));
    }
}
