// Stand-in for Sodium's RenderSectionManager: the sections, build queues and render lists of the terrain; nothing is built here.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.concurrent.ConcurrentLinkedDeque;

import net.caffeinemc.mods.sodium.client.render.chunk.async.CullTask;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.DeferredTaskList;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.storage.SectionStorage;
import net.minecraft.client.multiplayer.ClientLevel;

public class RenderSectionManager {
    private final ChunkBuilder builder = new ChunkBuilder();
    private final ClientLevel level;
    private final SectionStorage renderSections = new SectionStorage();
    private final ConcurrentLinkedDeque<ChunkJobResult<? extends BuilderTaskOutput>> buildResults = new ConcurrentLinkedDeque<>();
    private DeferredTaskList taskLists = new DeferredTaskList();
    private SortedRenderLists renderLists = new SortedRenderLists();
    private CullTask pendingTask;
    private boolean needsGraphUpdate = true;
    private boolean needsRenderListUpdate = true;

    public RenderSectionManager(ClientLevel level) {
        this.level = level;
    }

    /** Takes the finished build results; with none produced here, the queue just empties. */
    public void processChunkBuilds() {
        buildResults.clear();
    }

    /** Rebuilds the render lists once asked for; the graph is then up to date. */
    public void finalizeRenderLists() {
        if (needsRenderListUpdate) renderLists = new SortedRenderLists();
        needsGraphUpdate = false;
        needsRenderListUpdate = false;
    }
}
