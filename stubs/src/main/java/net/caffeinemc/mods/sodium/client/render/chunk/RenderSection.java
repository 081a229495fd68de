// Stand-in for Sodium's RenderSection: one terrain section's build state and running jobs.
package net.caffeinemc.mods.sodium.client.render.chunk;

import java.util.ArrayList;
import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJob;

public class RenderSection {
    private final List<ChunkJob> runningJobs = new ArrayList<>();
    private boolean built;
    private int pendingUpdate;

    public boolean isBuilt() {
        return built;
    }

    public int getPendingUpdate() {
        return pendingUpdate;
    }
}
