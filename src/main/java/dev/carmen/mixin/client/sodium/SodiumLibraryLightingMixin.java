/*
 * Recolors the quads Sodium bakes for qualifying library blocks with a sampled library light, in
 * place of the usual lightmap and ambient brightness. For each vertex, the base color is
 * multiplied by Sodium's computed brightness and then tinted by a sample taken at the vertex's
 * arena-local position, facing along the quad's light face. Brightness is then set to 1 and the
 * lightmap to full, so Sodium does not darken the color again. Book piles also switch to an
 * exposure sprite, with their UVs remapped from the original sprite.
 */
package dev.carmen.mixin.client.sodium;

import dev.carmen.client.FieryInvitationLibraryLighting;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.FieryInvitationLibraryLight;
import dev.carmen.registry.ModBlocks;

import net.caffeinemc.mods.sodium.api.util.ColorARGB;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.pipeline.BlockRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.material.Material;
import net.caffeinemc.mods.sodium.client.render.model.AbstractBlockRenderContext;
import net.caffeinemc.mods.sodium.client.render.model.MutableQuadViewImpl;
import net.caffeinemc.mods.sodium.client.render.texture.SpriteFinderCache;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.level.CardinalLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tints Sodium's baked block quads inside the library arena.
 */
@Mixin(value = BlockRenderer.class, remap = false)
abstract class SodiumLibraryLightingMixin extends AbstractBlockRenderContext {
    @Inject(method = "bufferQuad", at = @At("HEAD"))
    private void carmen$lightLibrary(
            MutableQuadViewImpl quad,
            float[] brightness,
            Material material,
            CallbackInfo callback) {
        // Without a slice there is no level to query, so the quad is left untouched.
        if (slice == null || !FieryInvitationLibraryLighting.applies(
                ((SodiumLevelSliceAccess) slice).carmen$level().dimension(), state, pos)) return;
        Direction face = quad.getLightFace();
        CardinalLighting cardinal = level.cardinalLighting();
        // Unshaded quads take the up value as their reference shade; the tint receives this native
        // shade for the face.
        float nativeShade = quad.hasShade() ? cardinal.byFace(face) : cardinal.up();
        // A zero, negative, NaN or infinite shade leaves the quad as Sodium lit it.
        if (nativeShade <= 0.0F || !Float.isFinite(nativeShade)) return;
        TextureAtlasSprite sprite = quad.sprite(SpriteFinderCache.forBlockAtlas());
        FieryInvitationLibraryLighting.ExposureSprite exposure = state.is(ModBlocks.BOOK_PILE.get())
                ? FieryInvitationLibraryLighting.exposure(sprite)
                : null;
        // Visibility is 1 for every block except a book pile that has an exposure sprite.
        float visibility = exposure == null ? 1.0F : exposure.gain();
        BossArenaLayout.Center arena =
                BossArenaLayout.nearestCenter(pos.getX(), pos.getZ());
        // Sample the library light in arena-local coordinates.
        int sampleX = pos.getX() - arena.x();
        // The Y origin is a fixed 64, not a per-arena value: a block at Y 70 samples at local Y 6.
        int sampleY = pos.getY() - 64;
        int sampleZ = pos.getZ() - arena.z();

        // The quad's vertex positions are relative to the block, so adding them to the block's
        // offset gives each vertex's arena-local point.
        for (int vertex = 0; vertex < 4; vertex++) {
            FieryInvitationLibraryLight.Color sample = FieryInvitationLibraryLight.sample(
                    sampleX + quad.getX(vertex),
                    sampleY + quad.getY(vertex),
                    sampleZ + quad.getZ(vertex),
                    face.getStepX(),
                    face.getStepY(),
                    face.getStepZ());
            // Applying brightness before the tint folds Sodium's shading into the color;
            // brightness is reset to 1 just after, so it is not applied twice.
            int base = ColorARGB.mulRGB(quad.baseColor(vertex), brightness[vertex]);
            quad.setColor(vertex, FieryInvitationLibraryLight.tint(
                    base, sample, nativeShade, visibility));
            brightness[vertex] = 1.0F;
            // 0xF000F0 packs full block and sky light, so the lightmap adds no darkening on top of
            // the tint.
            quad.setLight(vertex, 0xF000F0);
            if (exposure == null) continue;

            // The UV is turned into a 0..1 position within the original sprite, for example U
            // halfway between U0 and U1 gives 0.5, and that position is mapped to the same spot in
            // the exposure sprite.
            float relativeU = (quad.getTexU(vertex) - sprite.getU0())
                    / (sprite.getU1() - sprite.getU0());
            float relativeV = (quad.getTexV(vertex) - sprite.getV0())
                    / (sprite.getV1() - sprite.getV0());
            quad.setUV(
                    vertex,
                    exposure.sprite().getU(relativeU),
                    exposure.sprite().getV(relativeV));
        }
        // The cached sprite is updated to match the rewritten UVs, so later lookups on this quad
        // see the exposure sprite.
        if (exposure != null) quad.cachedSprite(exposure.sprite());
    }
}
