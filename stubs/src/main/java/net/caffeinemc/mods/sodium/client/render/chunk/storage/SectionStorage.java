// Stand-in for Sodium's SectionStorage: the render sections by packed section position.
package net.caffeinemc.mods.sodium.client.render.chunk.storage;

import java.util.HashMap;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public class SectionStorage {
    private final Map<Long, RenderSection> sections = new HashMap<>();

    public void put(long sectionPos, RenderSection section) {
        sections.put(sectionPos, section);
    }

    public RenderSection getConsistent(long sectionPos) {
        return sections.get(sectionPos);
    }
}
