/*
 * Registers this mod's blocks under the "carmen" namespace through a Blocks deferred register.
 * Each entry gives an id, an optional block factory, and a function that adjusts the default block
 * properties.
 */
package dev.carmen.registry;

import dev.carmen.block.TailoringStationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("carmen");

    /**
     * The properties function is applied before TailoringStationBlock::new receives the
     * properties. noOcclusion means the block does not hide the faces of neighbouring blocks.
     */
    public static final DeferredBlock<TailoringStationBlock> NUOVO_TAILORING_STATION = BLOCKS.registerBlock(
            "nuovo_tailoring_station",
            TailoringStationBlock::new,
            properties -> properties.mapColor(MapColor.COLOR_BLACK)
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
    );

    /**
     * In strength(1.5F, 6.0F) the first number is hardness and the second is blast resistance.
     * noLootTable makes the block drop nothing when broken.
     */
    public static final DeferredBlock<Block> BOOK_PILE = BLOCKS.registerSimpleBlock(
            "book_pile",
            p -> p.mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F).sound(SoundType.DEEPSLATE_BRICKS).noLootTable()
    );

    /**
     * This block has the same resistance and sound as BOOK_PILE but a higher hardness of 2.0.
     */
    public static final DeferredBlock<Block> SCORCHED_CITY_BRICKS = BLOCKS.registerSimpleBlock(
            "scorched_city_bricks",
            p -> p.mapColor(MapColor.TERRACOTTA_GRAY).strength(2.0F, 6.0F).sound(SoundType.DEEPSLATE_BRICKS).noLootTable()
    );

    /** Cracked scorched brick that gives off a faint light. */
    public static final DeferredBlock<Block> EMBER_CRACKED_CITY_BRICKS = BLOCKS.registerSimpleBlock(
            "ember_cracked_city_bricks",
            p -> p.mapColor(MapColor.TERRACOTTA_GRAY).strength(2.0F, 6.0F)
                    .sound(SoundType.DEEPSLATE_BRICKS).lightLevel(s -> 5).noLootTable()
    );

    /**
     * The private constructor stops instances being made; the class only holds static
     * registrations.
     */
    private ModBlocks() {
    }
}
