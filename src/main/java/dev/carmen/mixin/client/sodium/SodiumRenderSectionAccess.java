/*
 * Mixin accessor that exposes a Sodium RenderSection's running chunk jobs; the readiness check
 * treats a non-empty list as busy.
 */
package dev.carmen.mixin.client.sodium;

import java.util.List;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = RenderSection.class, remap = false)
public interface SodiumRenderSectionAccess {
    @Accessor("runningJobs") List<ChunkJob> carmen$jobs();
}
