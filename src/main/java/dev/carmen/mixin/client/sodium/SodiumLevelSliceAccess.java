/*
 * Mixin accessor that exposes the client level a Sodium LevelSlice reads from, so its dimension
 * can be checked during block rendering.
 */
package dev.carmen.mixin.client.sodium;

import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = LevelSlice.class, remap = false)
public interface SodiumLevelSliceAccess {
    @Accessor("level") ClientLevel carmen$level();
}
