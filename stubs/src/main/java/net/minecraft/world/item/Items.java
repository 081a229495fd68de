// Stand-in for Minecraft's Items: the built-in items this mod names, registered under minecraft ids with plain components.
package net.minecraft.world.item;

import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;

/**
 * Registers each item under its minecraft id when the class loads, with its components set
 * straight from Properties.
 */
public final class Items {
    private static final TagKey<Item> PLANKS = TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("planks"));

    public static final Item AIR = register("air", p -> p);
    public static final Item ARROW = register("arrow", p -> p);
    /**
     * Wool, planks, cobblestone, dirt, stone, torch, the carved pumpkin and the shulker box are
     * plain Items here, so useOn passes and they place nothing; in the game they are BlockItems.
     */
    public static final Item BLACK_WOOL = tagged("black_wool", ItemTags.WOOL);
    public static final Item BLUE_WOOL = tagged("blue_wool", ItemTags.WOOL);
    public static final Item BAMBOO_PLANKS = tagged("bamboo_planks", PLANKS);
    public static final Item BIRCH_PLANKS = tagged("birch_planks", PLANKS);
    public static final Item CARVED_PUMPKIN = register("carved_pumpkin", p -> p);
    public static final Item COBBLESTONE = register("cobblestone", p -> p);
    public static final Item CRIMSON_PLANKS = tagged("crimson_planks", PLANKS);
    public static final Item DIAMOND = register("diamond", p -> p);
    public static final Item DIRT = register("dirt", p -> p);
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", p -> p);
    public static final Item LEATHER = register("leather", p -> p);
    public static final Item OAK_PLANKS = tagged("oak_planks", PLANKS);
    public static final Item PAPER = register("paper", p -> p);
    public static final Item RED_WOOL = tagged("red_wool", ItemTags.WOOL);
    public static final Item STICK = register("stick", p -> p);
    public static final Item STONE = register("stone", p -> p);
    public static final Item STRING = register("string", p -> p);
    public static final Item TORCH = register("torch", p -> p);
    public static final Item WHITE_WOOL = tagged("white_wool", ItemTags.WOOL);
    public static final Item BUNDLE = register("bundle", p -> p.stacksTo(1).component(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY));
    public static final Item ENCHANTED_BOOK = register("enchanted_book", p -> p.stacksTo(1));
    public static final Item SHULKER_BOX = register("shulker_box", p -> p.stacksTo(1));
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", p -> p.stacksTo(1));
    /**
     * Every food here gets the plain default consumable, so none applies effects such as a golden
     * apple's or rotten flesh's, and stews leave no bowl, unlike the game.
     */
    public static final Item APPLE = register("apple", p -> p.food(new FoodProperties(4, 2.4F, false)));
    public static final Item BAKED_POTATO = register("baked_potato", p -> p.food(new FoodProperties(5, 6F, false)));
    public static final Item BEEF = register("beef", p -> p.food(new FoodProperties(3, 1.8F, false)));
    public static final Item BEETROOT = register("beetroot", p -> p.food(new FoodProperties(1, 1.2F, false)));
    public static final Item BEETROOT_SOUP = register("beetroot_soup", p -> p.stacksTo(1).food(new FoodProperties(6, 7.2F, false)));
    public static final Item BREAD = register("bread", p -> p.food(new FoodProperties(5, 6F, false)));
    public static final Item CARROT = register("carrot", p -> p.food(new FoodProperties(3, 3.6F, false)));
    public static final Item CHICKEN = register("chicken", p -> p.food(new FoodProperties(2, 1.2F, false)));
    public static final Item COD = register("cod", p -> p.food(new FoodProperties(2, 0.4F, false)));
    public static final Item COOKED_BEEF = register("cooked_beef", p -> p.food(new FoodProperties(8, 12.8F, false)));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", p -> p.food(new FoodProperties(6, 7.2F, false)));
    public static final Item COOKED_COD = register("cooked_cod", p -> p.food(new FoodProperties(5, 6F, false)));
    public static final Item COOKED_MUTTON = register("cooked_mutton", p -> p.food(new FoodProperties(6, 9.6F, false)));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", p -> p.food(new FoodProperties(8, 12.8F, false)));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", p -> p.food(new FoodProperties(5, 6F, false)));
    public static final Item COOKED_SALMON = register("cooked_salmon", p -> p.food(new FoodProperties(6, 9.6F, false)));
    public static final Item COOKIE = register("cookie", p -> p.food(new FoodProperties(2, 0.4F, false)));
    public static final Item DRIED_KELP = register("dried_kelp", p -> p.food(new FoodProperties(1, 0.6F, false)));
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", p -> p.food(new FoodProperties(4, 9.6F, true)));
    public static final Item GLOW_BERRIES = register("glow_berries", p -> p.food(new FoodProperties(2, 0.4F, false)));
    public static final Item GOLDEN_APPLE = register("golden_apple", p -> p.food(new FoodProperties(4, 9.6F, true)));
    public static final Item GOLDEN_CARROT = register("golden_carrot", p -> p.food(new FoodProperties(6, 14.4F, false)));
    /**
     * A plain drink consumable; in the game honey also clears poison and leaves a glass bottle.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", p -> p.stacksTo(16).food(new FoodProperties(6, 1.2F, true)).component(DataComponents.CONSUMABLE, Consumables.DEFAULT_DRINK));
    public static final Item MELON_SLICE = register("melon_slice", p -> p.food(new FoodProperties(2, 1.2F, false)));
    public static final Item MUSHROOM_STEW = register("mushroom_stew", p -> p.stacksTo(1).food(new FoodProperties(6, 7.2F, false)));
    public static final Item MUTTON = register("mutton", p -> p.food(new FoodProperties(2, 1.2F, false)));
    public static final Item POISONOUS_POTATO = register("poisonous_potato", p -> p.food(new FoodProperties(2, 1.2F, false)));
    public static final Item PORKCHOP = register("porkchop", p -> p.food(new FoodProperties(3, 1.8F, false)));
    public static final Item POTATO = register("potato", p -> p.food(new FoodProperties(1, 0.6F, false)));
    public static final Item PUFFERFISH = register("pufferfish", p -> p.food(new FoodProperties(1, 0.2F, false)));
    public static final Item PUMPKIN_PIE = register("pumpkin_pie", p -> p.food(new FoodProperties(8, 4.8F, false)));
    public static final Item RABBIT = register("rabbit", p -> p.food(new FoodProperties(3, 1.8F, false)));
    public static final Item RABBIT_STEW = register("rabbit_stew", p -> p.stacksTo(1).food(new FoodProperties(10, 12F, false)));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", p -> p.food(new FoodProperties(4, 0.8F, false)));
    public static final Item SALMON = register("salmon", p -> p.food(new FoodProperties(2, 0.4F, false)));
    public static final Item SPIDER_EYE = register("spider_eye", p -> p.food(new FoodProperties(2, 3.2F, false)));
    public static final Item SUSPICIOUS_STEW = register("suspicious_stew", p -> p.stacksTo(1).food(new FoodProperties(6, 7.2F, false)));
    public static final Item SWEET_BERRIES = register("sweet_berries", p -> p.food(new FoodProperties(2, 0.4F, false)));
    public static final Item TROPICAL_FISH = register("tropical_fish", p -> p.food(new FoodProperties(1, 0.2F, false)));
    public static final Item SHIELD = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("shield"), new ShieldItem(new Item.Properties().durability(336).component(DataComponents.BLOCKS_ATTACKS, new BlocksAttacks(0.25F))));
    public static final Item SHEARS = register("shears", p -> p.durability(238));
    public static final Item CROSSBOW = register("crossbow", p -> p.durability(465));
    public static final Item STONE_AXE = register("stone_axe", p -> p.durability(131));
    public static final Item STONE_HOE = register("stone_hoe", p -> p.durability(131));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", p -> p.durability(131));
    public static final Item STONE_SHOVEL = register("stone_shovel", p -> p.durability(131));
    public static final Item IRON_SWORD = register("iron_sword", p -> p.durability(250).attributes(weapon(5.0D)));
    public static final Item DIAMOND_SWORD = register("diamond_sword", p -> p.durability(1561).attributes(weapon(6.0D)));
    public static final Item IRON_HELMET = register("iron_helmet", p -> armor(p, ArmorMaterials.IRON, ArmorType.HELMET));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", p -> armor(p, ArmorMaterials.IRON, ArmorType.CHESTPLATE));
    public static final Item IRON_LEGGINGS = register("iron_leggings", p -> armor(p, ArmorMaterials.IRON, ArmorType.LEGGINGS));
    public static final Item IRON_BOOTS = register("iron_boots", p -> armor(p, ArmorMaterials.IRON, ArmorType.BOOTS));
    public static final Item DIAMOND_HELMET = register("diamond_helmet", p -> armor(p, ArmorMaterials.DIAMOND, ArmorType.HELMET));
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", p -> armor(p, ArmorMaterials.DIAMOND, ArmorType.CHESTPLATE));
    public static final Item DIAMOND_LEGGINGS = register("diamond_leggings", p -> armor(p, ArmorMaterials.DIAMOND, ArmorType.LEGGINGS));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", p -> armor(p, ArmorMaterials.DIAMOND, ArmorType.BOOTS));
    /**
     * Not fire resistant here, unlike the game's netherite armor.
     */
    public static final Item NETHERITE_HELMET = register("netherite_helmet", p -> armor(p, ArmorMaterials.NETHERITE, ArmorType.HELMET));
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", p -> armor(p, ArmorMaterials.NETHERITE, ArmorType.CHESTPLATE));
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", p -> armor(p, ArmorMaterials.NETHERITE, ArmorType.LEGGINGS));
    public static final Item NETHERITE_BOOTS = register("netherite_boots", p -> armor(p, ArmorMaterials.NETHERITE, ArmorType.BOOTS));

    private Items() {}

    private static Item register(String name, UnaryOperator<Item.Properties> properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.apply(new Item.Properties())));
    }

    /** A block item in one of the game's own item tags (wool, planks). */
    private static Item tagged(String name, TagKey<Item> tag) {
        Item item = register(name, p -> p);
        // The tag is attached in code at class load; in the game item tags come from data pack
        // files.
        BuiltInRegistries.ITEM.get(Identifier.withDefaultNamespace(name)).orElseThrow().addTag(tag);
        return item;
    }

    private static ItemAttributeModifiers weapon(double damage) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, damage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, -2.4D, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    private static Item.Properties armor(Item.Properties properties, ArmorMaterial material, ArmorType type) {
        // Every piece multiplies the material's durability by 13, the game's figure for boots
        // only; the game uses 11 for a helmet, 16 for a chestplate and 15 for leggings, so with a
        // durability value of 15 a helmet gets 195 here against 165.
        return properties.durability(material.durability() * 13).enchantable(material.enchantmentValue()).attributes(material.createAttributes(type))
                .component(DataComponents.EQUIPPABLE, Equippable.builder(type.getSlot()).setEquipSound(material.equipSound()).build());
    }
}
