// Stand-in for Minecraft's LevelRenderer: the visible terrain sections and their dispatcher; drawing does nothing.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public class LevelRenderer {
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();

    public SectionRenderDispatcher getSectionRenderDispatcher() {
        return sectionRenderDispatcher;
    }

    public ObjectArrayList<SectionRenderDispatcher.RenderSection> getVisibleSections() {
        return visibleSections;
    }

    /** Asks for the visible sections to be worked out again; nothing works them out here. */
    public void needsUpdate() {
    }

    /** Opens the scope that debug gizmos of this frame are collected in; nothing is drawn here. */
    public GizmoCollection collectPerFrameGizmos() {
        return new GizmoCollection();
    }

    public static final class GizmoCollection implements AutoCloseable {
        @Override
        public void close() {
        }
    }

    public boolean isSectionCompiledAndVisible(BlockPos pos) {
        long section = SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        for (SectionRenderDispatcher.RenderSection visible : visibleSections) {
            BlockPos origin = visible.getRenderOrigin();
            if (SectionPos.asLong(origin.getX() >> 4, origin.getY() >> 4, origin.getZ() >> 4) == section) {
                return visible.getSectionMesh() != CompiledSectionMesh.UNCOMPILED;
            }
        }
        return false;
    }
}
