// Stand-in for Sodium's SectionStorage: the render sections by packed section position; none is stored here.
package net.caffeinemc.mods.sodium.client.render.chunk.storage;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class SectionStorage {
    public RenderSection getConsistent(long sectionPos) {
        return null;
    }
}
