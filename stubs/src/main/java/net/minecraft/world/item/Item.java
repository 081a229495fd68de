// Stand-in for Minecraft's Item: default components and stack size, with the use hooks the mod overrides.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.Consumables;
import net.minecraft.world.item.component.DamageResistant;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Holds an item's default components, built once from Properties, and its default stack size;
 * ItemStack forwards its use, bar and glint calls here, where a consumable component drives
 * eating.
 */
public class Item implements ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");

    private final DataComponentMap components;
    private final int maxStackSize;

    public Item(Properties properties) {
        this.components = properties.buildComponents();
        this.maxStackSize = properties.maxStackSize;
    }

    @Override public Item asItem() { return this; }
    public DataComponentMap components() { return components; }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }

    public String getDescriptionId() {
        var key = BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    public Component getName(ItemStack stack) { return Component.translatable(getDescriptionId()); }

    /** Eats or drinks a consumable; otherwise passes. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (stack.has(DataComponents.CONSUMABLE)) {
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null && !food.canAlwaysEat() && !player.getFoodData().needsFood() && !player.isCreative()) return InteractionResult.FAIL;
            player.startUsingItem(hand);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }

    /** Applies the food and the consumable's effects, then takes one from the stack. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        var consumable = stack.get(DataComponents.CONSUMABLE);
        if (consumable == null) return stack;
        FoodProperties food = stack.get(DataComponents.FOOD);
        if (food != null && entity instanceof Player player) player.getFoodData().eat(food.nutrition(), food.saturation());
        if (level instanceof ServerLevel server) consumable.onConsumeEffects().forEach(effect -> effect.apply(server, stack, entity));
        stack.consume(1, entity);
        return stack;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remaining) { return false; }
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {}

    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        var consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.consumeTicks() : 0;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        var consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.animation() : ItemUseAnimation.NONE;
    }

    public boolean canFitInsideContainerItems(ItemStack stack) { return true; }
    public boolean onDroppedByPlayer(ItemStack stack, Player player) { return true; }
    public boolean isBarVisible(ItemStack stack) { return stack.isDamaged(); }
    public int getBarWidth(ItemStack stack) { return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage()); }
    /**
     * Always green here, whatever the damage; the game shifts the bar's hue from green toward red
     * as the stack wears down.
     */
    public int getBarColor(ItemStack stack) { return 0x00FF00; }
    public boolean isFoil(ItemStack stack) { return stack.isEnchanted(); }
    public void onCraftedBy(ItemStack stack, Player player) {}

    @Override public String toString() { return getDescriptionId(); }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new IdentityHashMap<>();
        private int maxStackSize = 64;

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        public Properties durability(int maxDamage) {
            maxStackSize = 1;
            component(DataComponents.MAX_DAMAGE, maxDamage);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties food(FoodProperties food) {
            component(DataComponents.FOOD, food);
            return component(DataComponents.CONSUMABLE, Consumables.DEFAULT_FOOD);
        }

        public Properties fireResistant() { return component(DataComponents.DAMAGE_RESISTANT, new DamageResistant(DamageTypeTags.IS_FIRE)); }

        public Properties attributes(ItemAttributeModifiers modifiers) { return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers); }
        public Properties enchantable(int value) { return component(DataComponents.ENCHANTABLE, new Enchantable(value)); }

        /** Discs play in jukeboxes, which the stand-in has none of; the song is not kept. */
        public Properties jukeboxPlayable(ResourceKey<JukeboxSong> song) { return this; }

        DataComponentMap buildComponents() {
            DataComponentMap.Builder builder = DataComponentMap.builder();
            components.forEach((type, value) -> set(builder, type, value));
            return builder.build();
        }

        @SuppressWarnings("unchecked")
        private static <T> void set(DataComponentMap.Builder builder, DataComponentType<T> type, Object value) {
            builder.set(type, (T) value);
        }
    }
}
