// Stand-in for Minecraft's PalettedContainerFactory: how section storage is made (plain arrays here).
package net.minecraft.world.level.chunk;

import net.minecraft.core.RegistryAccess;

public class PalettedContainerFactory {
    public static PalettedContainerFactory create(RegistryAccess registries) {
        return new PalettedContainerFactory();
    }
}
