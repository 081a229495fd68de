// Stand-in for Sodium's SortedRenderLists: the per-region render lists of one frame; none is made here.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.Collections;
import java.util.Iterator;

public class SortedRenderLists implements Iterable<ChunkRenderList> {
    @Override
    public Iterator<ChunkRenderList> iterator() {
        return Collections.emptyIterator();
    }
}
