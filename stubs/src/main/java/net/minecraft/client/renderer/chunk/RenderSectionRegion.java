// Stand-in for Minecraft's RenderSectionRegion: the copy of the client level a section build reads from.
package net.minecraft.client.renderer.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.CardinalLighting;

public class RenderSectionRegion implements BlockAndTintGetter {
    private final ClientLevel level;

    public RenderSectionRegion(ClientLevel level) {
        this.level = level;
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return level.cardinalLighting();
    }
}
