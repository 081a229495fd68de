// Stand-in codec for Minecraft's ItemStack: the item id, the count and the plain-data components set on the stack.
package net.minecraft.world.item;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;

/**
 * Writes a stack as flat fields taken from its patch, where the game nests them under a components
 * map.
 */
final class ItemStackCodec {
    private static final Codec<Item> ITEM = Identifier.CODEC.xmap(BuiltInRegistries.ITEM::getValue, BuiltInRegistries.ITEM::getKey);

    /** Only the components held as plain data are written: custom data, damage, custom name (as text) and item model. */
    static final Codec<ItemStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ITEM.fieldOf("id").forGetter(ItemStack::getItem),
            Codec.INT.optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            CompoundTag.CODEC.optionalFieldOf("custom_data").forGetter(stack -> patched(stack, DataComponents.CUSTOM_DATA).map(CustomData::copyTag)),
            Codec.INT.optionalFieldOf("damage").forGetter(stack -> patched(stack, DataComponents.DAMAGE)),
            Codec.STRING.optionalFieldOf("custom_name").forGetter(stack -> patched(stack, DataComponents.CUSTOM_NAME).map(Component::getString)),
            Identifier.CODEC.optionalFieldOf("item_model").forGetter(stack -> patched(stack, DataComponents.ITEM_MODEL))
    ).apply(instance, (item, count, data, damage, name, model) -> {
        ItemStack stack = new ItemStack(item, count);
        data.ifPresent(tag -> stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)));
        damage.ifPresent(value -> stack.set(DataComponents.DAMAGE, value));
        // A name comes back as literal text of its former string, so a translatable name loses its
        // key.
        name.ifPresent(text -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(text)));
        model.ifPresent(id -> stack.set(DataComponents.ITEM_MODEL, id));
        return stack;
    }));

    private ItemStackCodec() {}

    @SuppressWarnings("unchecked")
    private static <T> Optional<T> patched(ItemStack stack, net.minecraft.core.component.DataComponentType<T> type) {
        return Optional.ofNullable((T) stack.patch().get(type));
    }
}
