/*
 * Generates boss-arena dimensions where a serialized layout string picks which arena description
 * fills each block column and everything outside the arena stays air. fillFromNoise writes blocks
 * into real chunks and keeps the worldgen heightmaps in step, while getBaseHeight and
 * getBaseColumn answer the same height and column queries for positions without a chunk; all three
 * repeat the same per-layout branches. For the Fiery Invitation layout, the set passed to
 * setBurningScenes decides per scene whether the burning or intact variant is generated, and it
 * only affects chunks generated after the call. Decoration, carving, surface building and initial
 * mob spawning do nothing.
 */
package dev.carmen.boss;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.carmen.core.boss.ArgaliaArenaLayout;
import dev.carmen.core.boss.BossArenaLayout;
import dev.carmen.core.boss.FieryInvitationArenaLayout;
import dev.carmen.core.boss.FieryInvitationBurningLayout;
import dev.carmen.core.boss.PianistArenaLayout;
import dev.carmen.core.boss.RicardoArenaLayout;
import dev.carmen.core.boss.SweeperArenaLayout;
import dev.carmen.core.boss.TailorArenaLayout;
import dev.carmen.registry.ModBlocks;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public final class BossArenaChunkGenerator extends ChunkGenerator {
    /**
     * World Y that all layout heights are measured from: a relative height h lands at FLOOR_Y + h,
     * so relative 0 is Y 64 and relative -7 is Y 57.
     */
    public static final int FLOOR_Y = 64;
    /**
     * Accepted values of the serialized "layout" field; each one has to be listed in validLayout,
     * or both the codec and the constructor reject it, and each needs its own branch in
     * fillFromNoise, getBaseHeight and getBaseColumn, or it falls through to the red mist arena.
     */
    public static final String RED_MIST_LAYOUT = "red_mist";
    public static final String PIANIST_LAYOUT = "pianist";
    public static final String ARGALIA_LAYOUT = "argalia";
    public static final String FIERY_INVITATION_LAYOUT = "fiery_invitation";
    public static final String RICARDO_LAYOUT = "ricardo";
    public static final String SWEEPER_LAYOUT = "sweepers";
    public static final String TAILOR_LAYOUT = "tailor";
    public static final String RED_WOLF_LAYOUT = "red_wolf";
    public static final String NIHIL_LAYOUT = "nihil";
    /**
     * Only biome and layout are serialized, with layout defaulting to red mist when absent; the
     * validate step turns an unknown layout into a DataResult error instead of reaching the
     * constructor's exception, and the burning scene set is not part of the codec, so a decoded
     * generator starts with none burning.
     */
    public static final MapCodec<BossArenaChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Biome.CODEC.fieldOf("biome").forGetter(generator -> generator.biome),
            Codec.STRING.validate(value -> validLayout(value) ? DataResult.success(value)
                            : DataResult.error(() -> "Unknown Boss arena layout: " + value))
                    .optionalFieldOf("layout", RED_MIST_LAYOUT)
                    .forGetter(BossArenaChunkGenerator::layout))
            .apply(instance, BossArenaChunkGenerator::new));

    /**
     * Kept so the codec can write the biome back out; the biome source built from it gives this
     * one biome everywhere.
     */
    private final Holder<Biome> biome;
    private final String layout;
    // World positions of the fiery arena scenes currently burning. Only meaningful for the
    // Fiery Invitation layout.
    private volatile Set<BossArenaLayout.Center> burningScenes = Set.of();

    /** Records which scenes burn so freshly generated chunks there come out burning. */
    public void setBurningScenes(Set<BossArenaLayout.Center> centers) {
        // Set.copyOf takes an immutable snapshot, so later changes to the caller's set do not leak
        // in, and readers of the volatile field see either the whole old set or the whole new one;
        // a null set or null element throws.
        this.burningScenes = Set.copyOf(centers);
    }

    /**
     * True only for the Fiery Invitation layout and only when the scene center nearest to this
     * column is in the burning set, so every column of a scene switches together.
     */
    public boolean isBurningAt(int worldX, int worldZ) {
        return isFieryInvitation()
                && burningScenes.contains(BossArenaLayout.nearestCenter(worldX, worldZ));
    }

    /**
     * Defaults to the red mist layout.
     */
    public BossArenaChunkGenerator(Holder<Biome> biome) {
        this(biome, RED_MIST_LAYOUT);
    }

    /**
     * Rejects unknown layouts eagerly with IllegalArgumentException; the fixed biome source makes
     * every position report the single given biome.
     */
    public BossArenaChunkGenerator(Holder<Biome> biome, String layout) {
        super(new FixedBiomeSource(biome));
        if (!validLayout(layout)) {
            throw new IllegalArgumentException("Unknown Boss arena layout: " + layout);
        }
        this.biome = biome;
        this.layout = layout;
    }

    public String layout() {
        return layout;
    }

    public boolean isPianist() {
        return PIANIST_LAYOUT.equals(layout);
    }

    public boolean isArgalia() {
        return ARGALIA_LAYOUT.equals(layout);
    }

    public boolean isFieryInvitation() {
        return FIERY_INVITATION_LAYOUT.equals(layout);
    }

    public boolean isRicardo() {
        return RICARDO_LAYOUT.equals(layout);
    }

    public boolean isSweeper() {
        return SWEEPER_LAYOUT.equals(layout);
    }

    public boolean isRedWolf() {
        return RED_WOLF_LAYOUT.equals(layout);
    }

    public boolean isNihil() {
        return NIHIL_LAYOUT.equals(layout);
    }

    public boolean isTailor() {
        return TAILOR_LAYOUT.equals(layout);
    }

    /**
     * A null layout returns false, because each constant's equals(null) is false.
     */
    private static boolean validLayout(String layout) {
        return NIHIL_LAYOUT.equals(layout)
                || RED_WOLF_LAYOUT.equals(layout)
                || RED_MIST_LAYOUT.equals(layout)
                || PIANIST_LAYOUT.equals(layout)
                || ARGALIA_LAYOUT.equals(layout)
                || FIERY_INVITATION_LAYOUT.equals(layout)
                || RICARDO_LAYOUT.equals(layout)
                || SWEEPER_LAYOUT.equals(layout)
                || TAILOR_LAYOUT.equals(layout);
    }

    /**
     * Lets the dimension be saved and reloaded through CODEC.
     */
    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Builds a flat-world structure state from an empty stream of structure sets, so no structures
     * are placed whatever the lookup holds.
     */
    @Override
    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structures, RandomState randomState, long seed) {
        return ChunkGeneratorStructureState.createForFlat(randomState, seed, this.biomeSource, Stream.empty());
    }

    /**
     * Visits the 16x16 columns of the chunk, converting local x and z to world coordinates through
     * the chunk's minimum block X and Z, and runs exactly one layout branch per column. Blocks are
     * set with local x and z but absolute y. All work happens synchronously on the calling thread,
     * and the future is returned already complete.
     */
    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState, StructureManager structures, ChunkAccess chunk) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Both worldgen heightmaps are updated for every block placed, so later generation steps
        // that read them see the arena's surface rather than an empty column.
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Red wolf and nihil share a disc of radius 34 around the nearest scene center,
                // measured from block centers: with a center at (0, 0), block (24, 23) gives
                // hypot(24.5, 23.5) ≈ 33.95 and is filled, while (24, 24) gives about 34.65 and is
                // not. Inside it, three barrier layers sit at Y 62 to 64.
                if (isRedWolf() || isNihil()) {
                    int wx = chunk.getPos().getMinBlockX() + x;
                    int wz = chunk.getPos().getMinBlockZ() + z;
                    BossArenaLayout.Center center = BossArenaLayout.nearestCenter(wx, wz);
                    if (Math.hypot((wx + 0.5D) - center.x(), (wz + 0.5D) - center.z()) <= 34.0D) {
                        for (int y = -2; y <= 0; y++) {
                            BlockState state = Blocks.BARRIER.defaultBlockState();
                            chunk.setBlockState(pos.set(x, FLOOR_Y + y, z), state);
                            ocean.update(x, FLOOR_Y + y, z, state);
                            surface.update(x, FLOOR_Y + y, z, state);
                        }
                    }
                    // Each layout branch ends with continue, so the red mist fallback at the
                    // bottom of the loop runs only for layouts without a branch of their own.
                    continue;
                }
                if (isSweeper()) {
                    // One barrier deck per scene, nothing between.
                    int wx = chunk.getPos().getMinBlockX() + x;
                    int wz = chunk.getPos().getMinBlockZ() + z;
                    BossArenaLayout.Center center = BossArenaLayout.nearestCenter(wx, wz);
                    // deck works on the offset from the scene center; two barrier layers at Y 63
                    // and 64 are placed where it returns true.
                    if (SweeperArenaLayout.deck(wx - center.x(), wz - center.z())) {
                        for (int y = -1; y <= 0; y++) {
                            BlockState state = Blocks.BARRIER.defaultBlockState();
                            chunk.setBlockState(pos.set(x, FLOOR_Y + y, z), state);
                            ocean.update(x, FLOOR_Y + y, z, state);
                            surface.update(x, FLOOR_Y + y, z, state);
                        }
                    }
                    continue;
                }
                // Burning and intact scenes both start at absolute Y 16, relative height -48, and
                // stop at FLOOR_Y plus the column's surfaceY; if surfaceY is below -48, the loop
                // places nothing. An AIR material is skipped rather than written.
                if (isFieryInvitation()) {
                    if (isBurningAt(chunk.getPos().getMinBlockX() + x, chunk.getPos().getMinBlockZ() + z)) {
                        // The burning check is repeated for every column, so a scene's state is
                        // read from whatever set is current while this chunk generates.
                        var column = FieryInvitationBurningLayout
                                .columnAtWorld(chunk.getPos().getMinBlockX() + x, chunk.getPos().getMinBlockZ() + z);
                        if (column.isEmpty()) {
                            continue;
                        }
                        for (int y = 16; y <= FLOOR_Y + column.get().surfaceY(); y++) {
                            BlockState state = block(column.get().materialAt(y - FLOOR_Y));
                            if (!state.isAir()) {
                                chunk.setBlockState(pos.set(x, y, z), state);
                                ocean.update(x, y, z, state);
                                surface.update(x, y, z, state);
                            }
                        }
                    } else {
                        var column = FieryInvitationArenaLayout
                                .columnAtWorld(chunk.getPos().getMinBlockX() + x, chunk.getPos().getMinBlockZ() + z);
                        if (column.isEmpty()) {
                            continue;
                        }
                        for (int y = 16; y <= FLOOR_Y + column.get().surfaceY(); y++) {
                            BlockState state = block(column.get().materialAt(y - FLOOR_Y));
                            if (!state.isAir()) {
                                chunk.setBlockState(pos.set(x, y, z), state);
                                ocean.update(x, y, z, state);
                                surface.update(x, y, z, state);
                            }
                        }
                    }
                    continue;
                }
                // Unlike the material layouts, here y is a relative height from FOUNDATION_BOTTOM
                // up to surfaceY, and FLOOR_Y is added only when placing; solid() picks which
                // heights get a barrier, so the column can have gaps. A null column means nothing
                // is placed there.
                if (isTailor()) {
                    TailorArenaLayout.Column column = TailorArenaLayout
                            .columnAtWorld(chunk.getPos().getMinBlockX() + x, chunk.getPos().getMinBlockZ() + z);
                    if (column == null) {
                        continue;
                    }
                    for (int y = TailorArenaLayout.FOUNDATION_BOTTOM; y <= column.surfaceY(); y++) {
                        if (column.solid(y)) {
                            BlockState state = Blocks.BARRIER.defaultBlockState();
                            chunk.setBlockState(pos.set(x, FLOOR_Y + y, z), state);
                            ocean.update(x, FLOOR_Y + y, z, state);
                            surface.update(x, FLOOR_Y + y, z, state);
                        }
                    }
                    continue;
                }
                // Same relative-height barrier scheme as the tailor branch, driven by
                // RicardoArenaLayout's own foundation bottom and column shape.
                if (isRicardo()) {
                    RicardoArenaLayout.Column column = RicardoArenaLayout
                            .columnAtWorld(chunk.getPos().getMinBlockX() + x, chunk.getPos().getMinBlockZ() + z);
                    if (column == null) {
                        continue;
                    }
                    for (int y = RicardoArenaLayout.FOUNDATION_BOTTOM; y <= column.surfaceY(); y++) {
                        if (column.solid(y)) {
                            BlockState state = Blocks.BARRIER.defaultBlockState();
                            chunk.setBlockState(pos.set(x, FLOOR_Y + y, z), state);
                            ocean.update(x, FLOOR_Y + y, z, state);
                            surface.update(x, FLOOR_Y + y, z, state);
                        }
                    }
                    continue;
                }
                // Starts at absolute Y 36, relative height -28, and skips AIR materials so they
                // leave the chunk untouched.
                if (isArgalia()) {
                    var column = ArgaliaArenaLayout.columnAtWorld(chunk.getPos().getMinBlockX() + x, chunk.getPos().getMinBlockZ() + z);
                    if (column.isEmpty()) {
                        continue;
                    }
                    for (int y = 36; y <= FLOOR_Y + column.get().surfaceY(); y++) {
                        BlockState state = block(column.get().materialAt(y - FLOOR_Y));
                        if (!state.isAir()) {
                            chunk.setBlockState(pos.set(x, y, z), state);
                            ocean.update(x, y, z, state);
                            surface.update(x, y, z, state);
                        }
                    }
                    continue;
                }
                // Starts at absolute Y 57, relative height -7, and skips AIR materials.
                if (isPianist()) {
                    var column = PianistArenaLayout.columnAtWorld(chunk.getPos().getMinBlockX() + x, chunk.getPos().getMinBlockZ() + z);
                    if (column.isEmpty()) {
                        continue;
                    }
                    for (int y = 57; y <= FLOOR_Y + column.get().surfaceY(); y++) {
                        BlockState state = block(column.get().materialAt(y - FLOOR_Y));
                        if (!state.isAir()) {
                            chunk.setBlockState(pos.set(x, y, z), state);
                            ocean.update(x, y, z, state);
                            surface.update(x, y, z, state);
                        }
                    }
                    continue;
                }
                // Red mist fallback: starts at Y 57 like the pianist branch, but it writes every
                // material, AIR included, and updates the heightmaps with it.
                Optional<BossArenaLayout.Column> column = BossArenaLayout.columnAtWorld(
                        chunk.getPos().getMinBlockX() + x,
                        chunk.getPos().getMinBlockZ() + z);
                if (column.isEmpty()) {
                    continue;
                }
                for (int y = 57; y <= FLOOR_Y + column.get().surfaceY(); y++) {
                    BlockState state = block(column.get().materialAt(y - FLOOR_Y));
                    chunk.setBlockState(pos.set(x, y, z), state);
                    ocean.update(x, y, z, state);
                    surface.update(x, y, z, state);
                }
            }
        }
        // Already complete, since all block placement above has finished.
        return CompletableFuture.completedFuture(chunk);
    }

    /**
     * Each block overload is an exhaustive switch expression over its layout's Material enum, so a
     * new constant without a case here fails to compile instead of silently mapping to air.
     */
    public static BlockState block(BossArenaLayout.Material material) {
        return switch (material) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case NETHER_BRICKS -> Blocks.NETHER_BRICKS.defaultBlockState();
            case NETHERRACK -> Blocks.NETHERRACK.defaultBlockState();
        };
    }

    /**
     * Maps pianist materials to deepslate, concrete, stone and andesite blocks; AIR becomes air,
     * which fillFromNoise then skips.
     */
    public static BlockState block(PianistArenaLayout.Material material) {
        return switch (material) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case FLOOR -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case CRACKED_FLOOR -> Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
            case FOUNDATION -> Blocks.DEEPSLATE.defaultBlockState();
            case CONCRETE -> Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
            case DARK_CONCRETE -> Blocks.GRAY_CONCRETE.defaultBlockState();
            case FRAME -> Blocks.SMOOTH_STONE.defaultBlockState();
            case RUBBLE -> Blocks.ANDESITE.defaultBlockState();
        };
    }

    /**
     * Maps Argalia materials to wood, bookshelf, sandstone, terracotta and froglight blocks.
     */
    public static BlockState block(ArgaliaArenaLayout.Material material) {
        return switch (material) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case WOOD -> Blocks.SPRUCE_PLANKS.defaultBlockState();
            case DARK_WOOD -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
            case BOOKS -> Blocks.BOOKSHELF.defaultBlockState();
            case STONE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
            case GOLD -> Blocks.YELLOW_TERRACOTTA.defaultBlockState();
            case LIGHT -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
        };
    }

    /**
     * BOOK_PILE comes from the mod's own block registry through get(), unlike the vanilla blocks.
     */
    public static BlockState block(FieryInvitationArenaLayout.Material material) {
        return switch (material) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case BOOK_PILE -> ModBlocks.BOOK_PILE.get().defaultBlockState();
            case FRAME -> Blocks.POLISHED_BASALT.defaultBlockState();
            case TRIM -> Blocks.POLISHED_DEEPSLATE.defaultBlockState();
            case LIGHT -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
        };
    }

    /**
     * Burning scene materials; the two brick kinds are also mod blocks read through get().
     */
    public static BlockState block(FieryInvitationBurningLayout.Material material) {
        return switch (material) {
            case AIR -> Blocks.AIR.defaultBlockState();
            case SCORCHED_BRICKS -> ModBlocks.SCORCHED_CITY_BRICKS.get().defaultBlockState();
            case EMBER_BRICKS -> ModBlocks.EMBER_CRACKED_CITY_BRICKS.get().defaultBlockState();
            case BLACKSTONE -> Blocks.BLACKSTONE.defaultBlockState();
            case RUBBLE -> Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
        };
    }

    /**
     * The four empty overrides leave no features, carvers, surface rules or initial mobs, so the
     * world holds only what fillFromNoise places.
     */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes, StructureManager structures, ChunkAccess chunk) {
    }

    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    /**
     * With a minimum Y of -64, a depth of 384 covers Y -64 through 319, which contains every range
     * the layouts write.
     */
    @Override
    public int getGenDepth() {
        return 384;
    }

    @Override
    public int getMinY() {
        return -64;
    }

    /**
     * No fluid is generated, so this value is not tied to any placed water.
     */
    @Override
    public int getSeaLevel() {
        return 0;
    }

    /**
     * One block above the top floor layer at Y 64.
     */
    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        return FLOOR_Y + 1;
    }

    /**
     * Returns the first Y above the column's top, FLOOR_Y + surfaceY + 1 capped at maxY + 1, or
     * the level's minimum Y when the layout has no column here. For example, surfaceY 0 gives 65.
     * The heightmap type is ignored, and for material layouts the value comes from surfaceY alone,
     * without checking whether the top material is air.
     */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Always 65 inside the disc, one above the top barrier at Y 64.
        if (isRedWolf() || isNihil()) {
            BossArenaLayout.Center center = BossArenaLayout.nearestCenter(x, z);
            return Math.hypot((x + 0.5D) - center.x(), (z + 0.5D) - center.z()) <= 34.0D
                    ? FLOOR_Y + 1
                    : level.getMinY();
        }
        if (isSweeper()) {
            BossArenaLayout.Center center = BossArenaLayout.nearestCenter(x, z);
            return SweeperArenaLayout.deck(x - center.x(), z - center.z()) ? FLOOR_Y + 1 : level.getMinY();
        }
        if (isTailor()) {
            TailorArenaLayout.Column column = TailorArenaLayout.columnAtWorld(x, z);
            return column == null ? level.getMinY() : Math.min(level.getMaxY() + 1, FLOOR_Y + column.surfaceY() + 1);
        }
        if (isRicardo()) {
            RicardoArenaLayout.Column column = RicardoArenaLayout.columnAtWorld(x, z);
            return column == null ? level.getMinY() : Math.min(level.getMaxY() + 1, FLOOR_Y + column.surfaceY() + 1);
        }
        // isBurningAt is false for every other layout, so this branch has to come before the
        // intact Fiery Invitation branch, which would otherwise answer for burning scenes too.
        if (isBurningAt(x, z)) {
            return FieryInvitationBurningLayout.columnAtWorld(x, z)
                    .map(column -> Math.min(level.getMaxY() + 1, FLOOR_Y + column.surfaceY() + 1))
                    .orElse(level.getMinY());
        }
        if (isFieryInvitation()) {
            return FieryInvitationArenaLayout.columnAtWorld(x, z)
                    .map(column -> Math.min(level.getMaxY() + 1, FLOOR_Y + column.surfaceY() + 1))
                    .orElse(level.getMinY());
        }
        if (isArgalia()) {
            return ArgaliaArenaLayout.columnAtWorld(x, z)
                    .map(column -> Math.min(level.getMaxY() + 1, FLOOR_Y + column.surfaceY() + 1))
                    .orElse(level.getMinY());
        }
        if (isPianist()) {
            return PianistArenaLayout.columnAtWorld(x, z)
                    .map(column -> Math.min(level.getMaxY() + 1, FLOOR_Y + column.surfaceY() + 1))
                    .orElse(level.getMinY());
        }
        return BossArenaLayout.columnAtWorld(x, z)
                .map(column -> Math.min(level.getMaxY() + 1, FLOOR_Y + column.surfaceY() + 1))
                .orElse(level.getMinY());
    }

    /**
     * The array is indexed by y minus the level's minimum Y, so with a minimum of -64, Y 64 is
     * index 128. It starts all air, and each loop is clamped to the level's range so heights
     * outside it are never indexed.
     */
    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        BlockState[] blocks = new BlockState[level.getHeight()];
        Arrays.fill(blocks, Blocks.AIR.defaultBlockState());
        if (isRedWolf() || isNihil()) {
            BossArenaLayout.Center center = BossArenaLayout.nearestCenter(x, z);
            if (Math.hypot((x + 0.5D) - center.x(), (z + 0.5D) - center.z()) <= 34.0D) {
                // Covers Y 62 to 64, the same three layers fillFromNoise places.
                for (int y = FLOOR_Y - 2; y <= FLOOR_Y; y++) {
                    if (y >= level.getMinY() && y <= level.getMaxY()) {
                        blocks[y - level.getMinY()] = Blocks.BARRIER.defaultBlockState();
                    }
                }
            }
            return new NoiseColumn(level.getMinY(), blocks);
        }
        if (isSweeper()) {
            BossArenaLayout.Center center = BossArenaLayout.nearestCenter(x, z);
            if (SweeperArenaLayout.deck(x - center.x(), z - center.z())) {
                for (int y = FLOOR_Y - 1; y <= FLOOR_Y; y++) {
                    if (y >= level.getMinY() && y <= level.getMaxY()) {
                        blocks[y - level.getMinY()] = Blocks.BARRIER.defaultBlockState();
                    }
                }
            }
            return new NoiseColumn(level.getMinY(), blocks);
        }
        if (isTailor()) {
            TailorArenaLayout.Column column = TailorArenaLayout.columnAtWorld(x, z);
            if (column != null) {
                // Unlike fillFromNoise, this loop runs over absolute Y and converts back with y -
                // FLOOR_Y for solid(), so both cover the same relative heights, clipped here to
                // the level.
                for (int y = Math.max(level.getMinY(), FLOOR_Y + TailorArenaLayout.FOUNDATION_BOTTOM); y <= Math.min(level.getMaxY(), FLOOR_Y + column.surfaceY()); y++) {
                    if (column.solid(y - FLOOR_Y)) {
                        blocks[y - level.getMinY()] = Blocks.BARRIER.defaultBlockState();
                    }
                }
            }
            return new NoiseColumn(level.getMinY(), blocks);
        }
        if (isRicardo()) {
            RicardoArenaLayout.Column column = RicardoArenaLayout.columnAtWorld(x, z);
            if (column != null) {
                for (int y = Math.max(level.getMinY(), FLOOR_Y + RicardoArenaLayout.FOUNDATION_BOTTOM); y <= Math.min(level.getMaxY(), FLOOR_Y + column.surfaceY()); y++) {
                    if (column.solid(y - FLOOR_Y)) {
                        blocks[y - level.getMinY()] = Blocks.BARRIER.defaultBlockState();
                    }
                }
            }
            return new NoiseColumn(level.getMinY(), blocks);
        }
        if (isFieryInvitation()) {
            if (isBurningAt(x, z)) {
                Optional<FieryInvitationBurningLayout.Column> column = FieryInvitationBurningLayout.columnAtWorld(x, z);
                if (column.isPresent()) {
                    // The bounds match the Y 16 start used in fillFromNoise; AIR materials are
                    // written as air here, which matches the air the array already holds.
                    int from = Math.max(level.getMinY(), 16);
                    int to = Math.min(level.getMaxY(), FLOOR_Y + column.get().surfaceY());
                    for (int y = from; y <= to; y++) {
                        blocks[y - level.getMinY()] = block(column.get().materialAt(y - FLOOR_Y));
                    }
                }
            } else {
                Optional<FieryInvitationArenaLayout.Column> column = FieryInvitationArenaLayout.columnAtWorld(x, z);
                if (column.isPresent()) {
                    int from = Math.max(level.getMinY(), 16);
                    int to = Math.min(level.getMaxY(), FLOOR_Y + column.get().surfaceY());
                    for (int y = from; y <= to; y++) {
                        blocks[y - level.getMinY()] = block(column.get().materialAt(y - FLOOR_Y));
                    }
                }
            }
            return new NoiseColumn(level.getMinY(), blocks);
        }
        if (isArgalia()) {
            Optional<ArgaliaArenaLayout.Column> column = ArgaliaArenaLayout.columnAtWorld(x, z);
            if (column.isPresent()) {
                // The Argalia column starts at Y 36, as in fillFromNoise.
                int from = Math.max(level.getMinY(), 36);
                int to = Math.min(level.getMaxY(), FLOOR_Y + column.get().surfaceY());
                for (int y = from; y <= to; y++) {
                    blocks[y - level.getMinY()] = block(column.get().materialAt(y - FLOOR_Y));
                }
            }
            return new NoiseColumn(level.getMinY(), blocks);
        }
        if (isPianist()) {
            Optional<PianistArenaLayout.Column> column = PianistArenaLayout.columnAtWorld(x, z);
            if (column.isPresent()) {
                // The pianist column starts at Y 57, as in fillFromNoise.
                int from = Math.max(level.getMinY(), 57);
                int to = Math.min(level.getMaxY(), FLOOR_Y + column.get().surfaceY());
                for (int y = from; y <= to; y++) {
                    blocks[y - level.getMinY()] = block(column.get().materialAt(y - FLOOR_Y));
                }
            }
            return new NoiseColumn(level.getMinY(), blocks);
        }
        Optional<BossArenaLayout.Column> column = BossArenaLayout.columnAtWorld(x, z);
        if (column.isPresent()) {
            // The red mist fallback starts at Y 57, as in fillFromNoise.
            int from = Math.max(level.getMinY(), 57);
            int to = Math.min(level.getMaxY(), FLOOR_Y + column.get().surfaceY());
            for (int y = from; y <= to; y++) {
                blocks[y - level.getMinY()] = block(column.get().materialAt(y - FLOOR_Y));
            }
        }
        return new NoiseColumn(level.getMinY(), blocks);
    }

    /**
     * Adds nothing to the debug screen.
     */
    @Override
    public void addDebugScreenInfo(List<String> result, RandomState random, BlockPos pos) {
    }
}
