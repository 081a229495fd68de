/*
 * Mixin accessor that exposes the render section manager held by Sodium's world renderer, so
 * LevelRenderer can reach the readiness check.
 */
package dev.carmen.mixin.client.sodium;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SodiumWorldRenderer.class, remap = false)
public interface SodiumWorldRendererAccess {
    @Accessor("renderSectionManager") RenderSectionManager carmen$sections();
}
