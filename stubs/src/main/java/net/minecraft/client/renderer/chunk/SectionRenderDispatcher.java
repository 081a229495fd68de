// Stand-in for Minecraft's SectionRenderDispatcher: the queue of terrain section builds and the sections it knows; nothing is built here.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.UberGpuBuffer;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.core.BlockPos;

public class SectionRenderDispatcher {
    private final Queue<RenderSection> queue = new ArrayDeque<>();
    private final UberGpuBuffer<RenderSection> geometry = new UberGpuBuffer<>();

    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    public void schedule(RenderSection section) {
        queue.add(section);
    }

    /** Builds the next queued section: with no geometry here, it is marked compiled and clean. */
    public void runTask() {
        RenderSection section = queue.poll();
        if (section != null) section.compiled(new CompiledSectionMesh());
    }

    /** Uploads staged section geometry; nothing is staged here, so the shared buffer never grows. */
    public void uploadGlobalGeomBuffersToGPU() {
        GpuDevice device = RenderSystem.getDevice();
        geometry.uploadStagedAllocations(device, device.createCommandEncoder());
    }

    public class RenderSection {
        private final BlockPos origin;
        private SectionMesh mesh = CompiledSectionMesh.UNCOMPILED;
        private boolean dirty = true;

        public RenderSection(BlockPos origin) {
            this.origin = origin;
        }

        public BlockPos getRenderOrigin() {
            return origin;
        }

        public SectionMesh getSectionMesh() {
            return mesh;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty() {
            dirty = true;
            schedule(this);
        }

        /** The stand-in level has no unloaded edges, so every section has its neighbours. */
        public boolean hasAllNeighbors() {
            return true;
        }

        void compiled(SectionMesh mesh) {
            this.mesh = mesh;
            this.dirty = false;
        }
    }
}
