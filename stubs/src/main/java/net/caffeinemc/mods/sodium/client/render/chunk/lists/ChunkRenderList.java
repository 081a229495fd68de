// Stand-in for Sodium's ChunkRenderList: the sections of one region to draw, by local index.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;
import net.caffeinemc.mods.sodium.client.util.iterator.ByteIterator;

public class ChunkRenderList {
    private final RenderRegion region;
    private final byte[] sections = new byte[256];
    private int size;

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public RenderRegion getRegion() {
        return region;
    }

    public void add(int localSectionIndex) {
        sections[size++] = (byte) localSectionIndex;
    }

    public int size() {
        return size;
    }

    /** The listed sections in order, or in reverse; null when there are none. */
    public ByteIterator sectionsWithGeometryIterator(boolean reverse) {
        if (size == 0) return null;
        return new ByteIterator() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < size;
            }

            @Override
            public int nextByteAsInt() {
                int index = reverse ? size - 1 - next : next;
                next++;
                return sections[index] & 0xFF;
            }
        };
    }
}
