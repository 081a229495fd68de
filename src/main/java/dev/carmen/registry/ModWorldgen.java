/*
 * Holds resource keys that name the mod's arena dimensions and their dimension types, and
 * registers the chunk generator codec those arenas can use. A key only names an id and creates
 * nothing, so each dimension or type has to exist in the data under that exact id, or lookups
 * through the key find nothing. Type and level ids differ in most pairs: NIHIL_ARENA uses the type
 * carmen:nihil_circus, while the pianist pair shares carmen:pianist_arena without clashing because
 * they sit in different registries. RED_MIST_ARENA_TYPE has no level key here, and ARGALIA_ARENA
 * and BOSS_ARENA have no type key.
 */
package dev.carmen.registry;

import com.mojang.serialization.MapCodec;

import dev.carmen.boss.BossArenaChunkGenerator;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModWorldgen {
    /**
     * Dimension-type key, so it belongs with a dimension entry in the data, not with a loaded
     * level.
     */
    public static final ResourceKey<DimensionType> NIHIL_ARENA_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.parse("carmen:nihil_circus"));
    /**
     * Level key used to find the running arena; its type is the nihil_circus entry above.
     */
    public static final ResourceKey<Level> NIHIL_ARENA = ResourceKey.create(
            Registries.DIMENSION, Identifier.parse("carmen:nihil_arena"));
    public static final ResourceKey<DimensionType> RED_WOLF_ARENA_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.parse("carmen:moonlit_forest"));
    public static final ResourceKey<Level> RED_WOLF_ARENA = ResourceKey.create(
            Registries.DIMENSION, Identifier.parse("carmen:red_wolf_arena"));
    public static final ResourceKey<DimensionType> TAILOR_ARENA_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.parse("carmen:literature_library"));
    public static final ResourceKey<Level> TAILOR_ARENA = ResourceKey.create(
            Registries.DIMENSION, Identifier.parse("carmen:tailor_arena"));
    public static final ResourceKey<DimensionType> SWEEPER_ARENA_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.parse("carmen:sweeper_night_city"));
    public static final ResourceKey<Level> SWEEPER_ARENA = ResourceKey.create(
            Registries.DIMENSION, Identifier.parse("carmen:sweeper_arena"));
    public static final ResourceKey<DimensionType> RICARDO_ARENA_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.parse("carmen:ricardo_green_sea"));
    public static final ResourceKey<Level> RICARDO_ARENA = ResourceKey.create(
            Registries.DIMENSION, Identifier.parse("carmen:ricardo_arena"));
    public static final ResourceKey<DimensionType> FIERY_INVITATION_ARENA_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.parse("carmen:fiery_invitation_library"));
    public static final ResourceKey<Level> FIERY_INVITATION_ARENA = ResourceKey.create(
            Registries.DIMENSION, Identifier.parse("carmen:fiery_invitation_arena"));
    public static final ResourceKey<DimensionType> RED_MIST_ARENA_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.parse("carmen:red_mist_arena"));
    public static final ResourceKey<DimensionType> PIANIST_ARENA_TYPE = ResourceKey.create(
            Registries.DIMENSION_TYPE, Identifier.parse("carmen:pianist_arena"));
    public static final ResourceKey<Level> ARGALIA_ARENA =
            ResourceKey.create(Registries.DIMENSION, Identifier.parse("carmen:argalia_arena"));
    public static final ResourceKey<Level> BOSS_ARENA =
            ResourceKey.create(Registries.DIMENSION, Identifier.parse("carmen:boss_arena"));
    /**
     * Same id as PIANIST_ARENA_TYPE, but in the dimension registry, so the two keys never compare
     * equal.
     */
    public static final ResourceKey<Level> PIANIST_ARENA =
            ResourceKey.create(Registries.DIMENSION, Identifier.parse("carmen:pianist_arena"));

    /**
     * Like the other deferred registers, this does nothing until it is given a mod event bus.
     */
    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "carmen");
    static {
        // The static block runs when the class first loads, so the codec is queued then; its id
        // carmen:boss_arenas is the generator type a dimension JSON names to build arenas with
        // BossArenaChunkGenerator.
        GENERATORS.register("boss_arenas", () -> BossArenaChunkGenerator.CODEC);
    }

    /**
     * Only constants and the register live here; no instance is ever made.
     */
    private ModWorldgen() {
    }
}
