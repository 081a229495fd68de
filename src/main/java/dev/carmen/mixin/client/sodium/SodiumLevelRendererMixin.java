/*
 * Gives the vanilla LevelRenderer the terrain readiness check when Sodium draws chunks, by
 * fetching Sodium's world renderer and passing the check to the section manager it holds.
 */
package dev.carmen.mixin.client.sodium;

import dev.carmen.client.FieryInvitationTerrain;

import net.caffeinemc.mods.sodium.client.render.SodiumWorldRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.world.LevelRendererExtension;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;

/** Forwards the terrain readiness check to Sodium's current section manager. */
@Mixin(LevelRenderer.class)
abstract class SodiumLevelRendererMixin implements FieryInvitationTerrain {

    @Override
    public boolean carmen$terrainReady(BlockPos spawn) {
        SodiumWorldRenderer world = ((LevelRendererExtension) this).sodium$getWorldRenderer();
        RenderSectionManager sections = ((SodiumWorldRendererAccess) world).carmen$sections();
        // A missing section manager counts as not ready instead of being dereferenced.
        return sections != null && ((FieryInvitationTerrain) sections).carmen$terrainReady(spawn);
    }
}
