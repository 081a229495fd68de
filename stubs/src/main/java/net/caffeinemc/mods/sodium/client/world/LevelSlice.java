// Stand-in for Sodium's LevelSlice: the copy of the client level a section build reads from.
package net.caffeinemc.mods.sodium.client.world;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.CardinalLighting;

public class LevelSlice implements BlockAndTintGetter {
    private final ClientLevel level;

    public LevelSlice(ClientLevel level) {
        this.level = level;
    }

    @Override
    public CardinalLighting cardinalLighting() {
        return level.cardinalLighting();
    }
}
