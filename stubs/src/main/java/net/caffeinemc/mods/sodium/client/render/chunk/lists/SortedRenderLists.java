// Stand-in for Sodium's SortedRenderLists: the per-region render lists of one frame.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SortedRenderLists implements Iterable<ChunkRenderList> {
    private final List<ChunkRenderList> lists = new ArrayList<>();

    public void add(ChunkRenderList list) {
        lists.add(list);
    }

    @Override
    public Iterator<ChunkRenderList> iterator() {
        return lists.iterator();
    }
}
