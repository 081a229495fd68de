/*
 * Filters Sodium's render lists so that only sections in scene-visible terrain are drawn. Each add
 * call is intercepted at its head: the packed region-local index becomes the section's minimum
 * world X and Z, and the add is cancelled when FieryInvitationSceneClient.terrainVisible rejects
 * that corner.
 */
package dev.carmen.mixin.client.sodium;

import dev.carmen.client.FieryInvitationSceneClient;

import net.caffeinemc.mods.sodium.client.render.chunk.LocalSectionIndex;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Keeps sections outside the scene's visible terrain out of Sodium's render lists. */
@Mixin(value = ChunkRenderList.class, remap = false)
abstract class SodiumTerrainListMixin {
    @Shadow @Final private RenderRegion region;

    @Inject(method = "add(I)V", at = @At("HEAD"), cancellable = true)
    private void carmen$activeTerrain(int packed, CallbackInfo callback) {
        // Section coordinates are shifted by 4 into block coordinates: region chunk X 32 plus
        // local X 3 gives section 35, so minX is 560.
        int minX = (region.getChunkX() + LocalSectionIndex.unpackX(packed)) << 4;
        int minZ = (region.getChunkZ() + LocalSectionIndex.unpackZ(packed)) << 4;
        if (!FieryInvitationSceneClient.terrainVisible(minX, minZ)) callback.cancel();
    }
}
