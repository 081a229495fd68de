/*
 * Re-lights arena blocks while chunk sections are baked. For each quad on a matching arena block,
 * each vertex colour is replaced with arena light sampled at that vertex, and its light
 * coordinates are set to full brightness. Book-pile quads can also swap to a brighter exposure
 * texture. That texture is used only after the block atlas stitch has checked it pixel for pixel
 * against its source at a fixed gain. The checked sprites and a cache of remapped quads live in
 * one snapshot. Each block-atlas stitch replaces the snapshot whole, so cached quads never outlive
 * their atlas.
 */
package dev.carmen.client;

import com.mojang.blaze3d.vertex.QuadInstance;

import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.FieryInvitationArenaLayout;
import dev.carmen.core.boss.FieryInvitationLibraryLight;
import dev.carmen.mixin.client.FieryInvitationRegionAccess;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModWorldgen;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.TextureAtlasStitchedEvent;

import org.joml.Vector3fc;

public final class FieryInvitationLibraryLighting {
    /**
     * Gain is the factor the exposure texture was checked against; it is also passed to the tint
     * so colour and texture agree.
     */
    public record ExposureSprite(TextureAtlasSprite sprite, float gain) {}
    /**
     * The sprite map and the quad cache are swapped together, so a cached quad always points into
     * the atlas its sprites came from.
     */
    private record AtlasSnapshot(Map<TextureAtlasSprite, ExposureSprite> sprites, ConcurrentMap<BakedQuad, BakedQuad> quads) {}
    /**
     * volatile makes a new snapshot visible to other threads. apply reads it once into a local so
     * one quad never mixes two snapshots.
     */
    private static volatile AtlasSnapshot atlas = new AtlasSnapshot(Map.of(), new ConcurrentHashMap<>());
    public static void register(IEventBus bus) {
        bus.addListener(FieryInvitationLibraryLighting::atlasStitched);
    }

    private FieryInvitationLibraryLighting() {}

    private static void atlasStitched(TextureAtlasStitchedEvent event) {
        TextureAtlas stitched = event.getAtlas();
        // Other atlases are ignored and leave the current snapshot in place.
        if (!stitched.location().equals(TextureAtlas.LOCATION_BLOCKS)) {
            return;
        }
        var sprites = new HashMap<TextureAtlasSprite, ExposureSprite>();
        addExposure(stitched, sprites, "side", 2.4F);
        addExposure(stitched, sprites, "top", 3.0F);
        // A fresh, empty quad cache goes with the new sprites.
        atlas = new AtlasSnapshot(Map.copyOf(sprites), new ConcurrentHashMap<>());
    }

    private static void addExposure(TextureAtlas stitched, Map<TextureAtlasSprite, ExposureSprite> sprites,
                                    String face, float gain) {
        TextureAtlasSprite source = stitched.getSprite(Identifier.parse("carmen:block/black_book_pile_" + face));
        TextureAtlasSprite exposure = stitched.getSprite(Identifier.parse(
                "carmen:block/fiery_invitation/library_book_" + face + "_exposure"));
        // If either texture is missing from the atlas, no entry is added. Quads using that source
        // then keep their own sprite and a gain of 1.
        if (source == stitched.missingSprite() || exposure == stitched.missingSprite()) {
            return;
        }
        if (!matchesExposure(source, exposure, gain)) {
            return;
        }
        sprites.put(source, new ExposureSprite(exposure, gain));
    }

    // The exposure texture must be the source texture with every colour channel scaled by the gain and alpha unchanged.
    private static boolean matchesExposure(TextureAtlasSprite source, TextureAtlasSprite exposure, float gain) {
        // Only frame 0 is compared, so animated textures on either side are rejected outright.
        int width = source.contents().width();
        int height = source.contents().height();
        if (width != exposure.contents().width() || height != exposure.contents().height()
                || source.contents().isAnimated() || exposure.contents().isAnimated()) {
            return false;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int original = source.getPixelRGBA(0, x, y);
                int encoded = exposure.getPixelRGBA(0, x, y);
                // Alpha sits in the top byte and must match exactly.
                if ((original & 0xff000000) != (encoded & 0xff000000)) {
                    return false;
                }
                for (int shift = 0; shift < 24; shift += 8) {
                    // Each of the three low bytes must equal the rounded source byte times the
                    // gain; 50 at gain 2.4 must be 120. An encoded byte cannot pass 255, so a
                    // source byte above 106 at 2.4 or above 85 at 3.0 fails the check.
                    if (Math.round(((original >>> shift) & 0xff) * gain) != ((encoded >>> shift) & 0xff)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static BakedQuad apply(BlockAndTintGetter level, BlockState state, BlockPos pos, BakedQuad quad,
                                  QuadInstance instance) {
        // Only section building through RenderSectionRegion is touched, where the mixin accessor
        // exposes the level's dimension. Any other getter gets the quad back unchanged.
        if (!(level instanceof RenderSectionRegion)
                || !applies(((FieryInvitationRegionAccess) level).carmen$level().dimension(), state, pos)) {
            return quad;
        }

        // Arena-local coordinates: offset from the nearest arena centre and from Y 64, matching
        // the layout and light functions.
        var center = BossArenaLayout.nearestCenter(pos.getX(), pos.getZ());
        int x = pos.getX() - center.x();
        int y = pos.getY() - 64;
        int z = pos.getZ() - center.z();
        Direction normal = quad.direction();
        CardinalLighting cardinal = level.cardinalLighting();
        // Shaded quads use the face's directional brightness, and unshaded quads use the up value.
        float nativeShade = quad.materialInfo().shade() ? cardinal.byFace(normal) : cardinal.up();
        // Zero, negative or non-finite shading leaves the quad and its colours untouched.
        if (nativeShade <= 0.0F || !Float.isFinite(nativeShade)) {
            return quad;
        }
        AtlasSnapshot snapshot = atlas;
        // Only book-pile quads whose sprite passed the exposure check get a gain other than 1.
        ExposureSprite exposure = state.is(ModBlocks.BOOK_PILE.get())
                ? snapshot.sprites().get(quad.materialInfo().sprite()) : null;
        float gain = exposure == null ? 1F : exposure.gain();
        // Light is sampled at each of the four corners, so colour can vary across one face.
        for (int vertex = 0; vertex < 4; vertex++) {
            Vector3fc position = quad.position(vertex);
            FieryInvitationLibraryLight.Color light = FieryInvitationLibraryLight.sample(
                    x + position.x(), y + position.y(), z + position.z(),
                    normal.getStepX(), normal.getStepY(), normal.getStepZ());
            int original = instance.getColor(vertex);
            instance.setColor(vertex, FieryInvitationLibraryLight.tint(
                    original, light, nativeShade, gain));
            // Full brightness; the arena lighting is baked into the vertex colour instead.
            instance.setLightCoords(vertex, 0xf000f0);
        }
        // The remapped quad is built once per source quad and then shared from the cache. Quads
        // without an exposure sprite come back as they were.
        return exposure == null ? quad : snapshot.quads().computeIfAbsent(quad,
                source -> remap(source, exposure.sprite()));
    }

    /**
     * True only in the arena dimension, and only when the block type equals the material the
     * layout expects at that arena-local spot. Polished basalt where the layout says TRIM gives
     * false.
     */
    public static boolean applies(ResourceKey<Level> dimension, BlockState state, BlockPos pos) {
        if (!dimension.equals(ModWorldgen.FIERY_INVITATION_ARENA)) {
            return false;
        }
        final FieryInvitationArenaLayout.Material actual;
        if (state.is(ModBlocks.BOOK_PILE.get())) {
            actual = FieryInvitationArenaLayout.Material.BOOK_PILE;
        } else if (state.is(Blocks.POLISHED_BASALT)) {
            actual = FieryInvitationArenaLayout.Material.FRAME;
        } else if (state.is(Blocks.POLISHED_DEEPSLATE)) {
            actual = FieryInvitationArenaLayout.Material.TRIM;
        } else {
            return false;
        }
        var center = BossArenaLayout.nearestCenter(pos.getX(), pos.getZ());
        return FieryInvitationArenaLayout.materialAt(pos.getX() - center.x(), pos.getY() - 64,
                pos.getZ() - center.z()) == actual;
    }

    public static ExposureSprite exposure(TextureAtlasSprite sprite) {
        // Null when the sprite has no checked exposure texture in the current snapshot.
        return atlas.sprites().get(sprite);
    }

    private static BakedQuad remap(BakedQuad source, TextureAtlasSprite sprite) {
        var material = source.materialInfo();
        // Every material property except the sprite is carried over unchanged.
        var replacement = new BakedQuad.MaterialInfo(sprite, material.layer(), material.itemRenderType(),
                material.tintIndex(), material.shade(), material.lightEmission(), material.ambientOcclusion());
        return new BakedQuad(source.position0(), source.position1(), source.position2(), source.position3(),
                remapUv(source.packedUV0(), material.sprite(), sprite),
                remapUv(source.packedUV1(), material.sprite(), sprite),
                remapUv(source.packedUV2(), material.sprite(), sprite),
                remapUv(source.packedUV3(), material.sprite(), sprite),
                source.direction(), replacement, source.bakedNormals(), source.bakedColors());
    }

    private static long remapUv(long uv, TextureAtlasSprite source, TextureAtlasSprite target) {
        // UVs are made relative to the source sprite, then placed at the same fraction of the
        // target. With source U0 0.25 and U1 0.5, a U of 0.375 becomes 0.5, and target.getU(0.5)
        // lands halfway across the target sprite.
        float u = (UVPair.unpackU(uv) - source.getU0()) / (source.getU1() - source.getU0());
        float v = (UVPair.unpackV(uv) - source.getV0()) / (source.getV1() - source.getV0());
        return UVPair.pack(target.getU(u), target.getV(v));
    }

}
