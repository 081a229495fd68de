/*
 * Reports a stable lifecycle for the mod's boss arena dimensions during the world dimension
 * stability check. A dimension qualifies only when its generator is a BossArenaChunkGenerator, its
 * stem key, the generator's arena test and its dimension type all match one arena, and every
 * possible biome is the void. Anything else falls through to the vanilla check and keeps whatever
 * lifecycle it returns.
 */
package dev.carmen.mixin;

import com.mojang.serialization.Lifecycle;

import dev.carmen.boss.BossArenaChunkGenerator;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldDimensions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldDimensions.class)
public abstract class BossArenaStabilityMixin {
    @Inject(method = "checkStability", at = @At("HEAD"), cancellable = true)
    private static void carmen$arenaStability(
            ResourceKey<LevelStem> key,
            LevelStem dimension,
            CallbackInfoReturnable<Lifecycle> callback
    ) {
        // Non-arena generators return here untouched, and the pattern binding supplies the
        // generator for the checks below.
        if (!(dimension.generator() instanceof BossArenaChunkGenerator generator)) {
            return;
        }
        // Each flag needs three things to agree for one arena: the stem key, the generator's own
        // arena test, and the dimension type. For example, a generator with layout "red_mist"
        // registered under the pianist key leaves redMist false, since the key differs.
        boolean redMist = key.identifier().equals(ModWorldgen.BOSS_ARENA.identifier())
                && generator.layout().equals("red_mist")
                && dimension.type().is(ModWorldgen.RED_MIST_ARENA_TYPE);
        boolean pianist = key.identifier().equals(ModWorldgen.PIANIST_ARENA.identifier())
                && generator.isPianist()
                && dimension.type().is(ModWorldgen.PIANIST_ARENA_TYPE);
        boolean library = key.identifier().equals(ModWorldgen.ARGALIA_ARENA.identifier())
                && generator.isArgalia()
                && dimension.type().is(ResourceKey.create(Registries.DIMENSION_TYPE,
                        Identifier.parse("carmen:argalia_library")));
        boolean fieryLibrary = key.identifier().equals(ModWorldgen.FIERY_INVITATION_ARENA.identifier())
                && generator.isFieryInvitation()
                && dimension.type().is(ModWorldgen.FIERY_INVITATION_ARENA_TYPE);
        boolean ricardo = key.identifier().equals(ModWorldgen.RICARDO_ARENA.identifier())
                && generator.isRicardo()
                && dimension.type().is(ModWorldgen.RICARDO_ARENA_TYPE);
        boolean sweeper = key.identifier().equals(ModWorldgen.SWEEPER_ARENA.identifier())
                && generator.isSweeper()
                && dimension.type().is(ModWorldgen.SWEEPER_ARENA_TYPE);
        boolean tailor = key.identifier().equals(ModWorldgen.TAILOR_ARENA.identifier())
                && generator.isTailor()
                && dimension.type().is(ModWorldgen.TAILOR_ARENA_TYPE);
        boolean redWolf = key.identifier().equals(ModWorldgen.RED_WOLF_ARENA.identifier())
                && generator.isRedWolf()
                && dimension.type().is(ModWorldgen.RED_WOLF_ARENA_TYPE);
        boolean nihil = key.identifier().equals(ModWorldgen.NIHIL_ARENA.identifier())
                && generator.isNihil()
                && dimension.type().is(ModWorldgen.NIHIL_ARENA_TYPE);
        // Even when a flag matched, an arena whose biome source offers any non-void biome keeps
        // the vanilla lifecycle. An empty biome set passes, since allMatch on an empty stream is
        // true.
        if ((redMist || pianist || library || fieryLibrary || ricardo || sweeper || tailor || redWolf || nihil)
                && generator.getBiomeSource()
                        .possibleBiomes()
                        .stream()
                        .allMatch(biome -> biome.is(Biomes.THE_VOID))) {
            // Setting the return value cancels the vanilla check for this dimension.
            callback.setReturnValue(Lifecycle.stable());
        }
    }
}
