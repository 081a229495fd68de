// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluid;

/**
 * Registers each block under the minecraft namespace as the class loads. Unlike the game, the
 * solid helper never sets requiresCorrectToolForDrops, so stone, deepslate, obsidian and concrete
 * lack it. No block sets a sound or map colour, and none emits light, though the game's magma
 * block, froglight, fire and lava do.
 */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, Properties.of().air());
    public static final Block STONE = solid("stone", 1.5F, 6.0F);
    public static final Block ANDESITE = solid("andesite", 1.5F, 6.0F);
    public static final Block DEEPSLATE = solid("deepslate", 3.0F, 6.0F);
    public static final Block POLISHED_DEEPSLATE = solid("polished_deepslate", 3.5F, 6.0F);
    public static final Block CRACKED_DEEPSLATE_BRICKS = solid("cracked_deepslate_bricks", 3.5F, 6.0F);
    public static final Block CRACKED_DEEPSLATE_TILES = solid("cracked_deepslate_tiles", 3.5F, 6.0F);
    public static final Block BLACKSTONE = solid("blackstone", 1.5F, 6.0F);
    public static final Block POLISHED_BASALT = solid("polished_basalt", 1.25F, 4.2F);
    public static final Block SMOOTH_STONE = solid("smooth_stone", 2.0F, 6.0F);
    public static final Block SMOOTH_QUARTZ = solid("smooth_quartz", 2.0F, 6.0F);
    public static final Block SMOOTH_SANDSTONE = solid("smooth_sandstone", 2.0F, 6.0F);
    public static final Block NETHERRACK = solid("netherrack", 0.4F, 0.4F);
    public static final Block NETHER_BRICKS = solid("nether_bricks", 2.0F, 6.0F);
    public static final Block OBSIDIAN = solid("obsidian", 50.0F, 1200.0F);
    public static final Block MAGMA_BLOCK = solid("magma_block", 0.5F, 0.5F);
    public static final Block DIRT = solid("dirt", 0.5F, 0.5F);
    public static final Block GRASS_BLOCK = solid("grass_block", 0.6F, 0.6F);
    public static final Block ICE = register("ice", Block::new, Properties.of().strength(0.5F, 0.5F).friction(0.98F));
    public static final Block PACKED_ICE = register("packed_ice", Block::new, Properties.of().strength(0.5F, 0.5F).friction(0.98F));
    public static final Block IRON_ORE = ore("iron_ore", 3.0F);
    public static final Block DIAMOND_ORE = ore("diamond_ore", 3.0F);
    /**
     * Resistance equals hardness here, 5 and 3, where the game gives iron and gold blocks 6.
     */
    public static final Block IRON_BLOCK = ore("iron_block", 5.0F);
    public static final Block GOLD_BLOCK = ore("gold_block", 3.0F);
    public static final Block OAK_LOG = solid("oak_log", 2.0F, 2.0F);
    public static final Block SPRUCE_PLANKS = solid("spruce_planks", 2.0F, 3.0F);
    public static final Block DARK_OAK_PLANKS = solid("dark_oak_planks", 2.0F, 3.0F);
    public static final Block BOOKSHELF = solid("bookshelf", 1.5F, 1.5F);
    public static final Block WHITE_CONCRETE = solid("white_concrete", 1.8F, 1.8F);
    public static final Block LIGHT_GRAY_CONCRETE = solid("light_gray_concrete", 1.8F, 1.8F);
    public static final Block GRAY_CONCRETE = solid("gray_concrete", 1.8F, 1.8F);
    public static final Block BLACK_CONCRETE = solid("black_concrete", 1.8F, 1.8F);
    public static final Block GRAY_CONCRETE_POWDER = solid("gray_concrete_powder", 0.5F, 0.5F);
    public static final Block YELLOW_TERRACOTTA = solid("yellow_terracotta", 1.25F, 4.2F);
    public static final Block OCHRE_FROGLIGHT = solid("ochre_froglight", 0.3F, 0.3F);
    public static final Block BEDROCK = solid("bedrock", -1.0F, 3600000.0F);
    public static final Block BARRIER = register("barrier", Block::new,
            Properties.of().strength(-1.0F, 3600000.8F).noLootTable().noTerrainParticles());
    /**
     * A plain Block keeps the default full outline shape, unlike the game's smaller grass shape.
     */
    public static final Block SHORT_GRASS = register("short_grass", Block::new, Properties.of().noCollision());
    public static final Block STONE_SLAB = register("stone_slab", SlabBlock::new, Properties.of().strength(2.0F, 6.0F));
    public static final Block STONE_STAIRS = register("stone_stairs", StairBlock::new, Properties.of().strength(1.5F, 6.0F));
    public static final Block CHEST = register("chest", ChestBlock::new, Properties.of().strength(2.5F, 2.5F));
    public static final Block FIRE = register("fire", FireBlock::new, Properties.of().noLootTable());
    /**
     * Plain blocks stand in for the game's liquid block classes; liquid() only records the fluid
     * and removes collision and loot.
     */
    public static final Block WATER = register("water", Block::new, Properties.of().strength(100.0F, 100.0F).liquid(Fluid.WATER));
    public static final Block BUBBLE_COLUMN = register("bubble_column", Block::new, Properties.of().liquid(Fluid.WATER));
    public static final Block LAVA = register("lava", Block::new, Properties.of().strength(100.0F, 100.0F).liquid(Fluid.LAVA));

    private Blocks() {
    }

    private static Block solid(String name, float hardness, float resistance) {
        return register(name, Block::new, Properties.of().strength(hardness, resistance));
    }

    private static Block ore(String name, float hardness) {
        return register(name, Block::new, Properties.of().strength(hardness, hardness).requiresCorrectToolForDrops());
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
