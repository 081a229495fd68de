// Stand-in for Minecraft's Enchantments: keys of the built-in enchantments this mod names, and their entries for the host's registry.
package net.minecraft.world.item.enchantment;

import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlotGroup;

public interface Enchantments {
    ResourceKey<Enchantment> PROTECTION = key("protection");
    ResourceKey<Enchantment> FIRE_PROTECTION = key("fire_protection");
    ResourceKey<Enchantment> THORNS = key("thorns");
    ResourceKey<Enchantment> UNBREAKING = key("unbreaking");
    ResourceKey<Enchantment> MENDING = key("mending");
    ResourceKey<Enchantment> BINDING_CURSE = key("binding_curse");
    ResourceKey<Enchantment> VANISHING_CURSE = key("vanishing_curse");
    ResourceKey<Enchantment> PIERCING = key("piercing");

    private static ResourceKey<Enchantment> key(String path) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(path));
    }

    /** Hands each built-in enchantment to the host, which fills the enchantment registry with them. */
    static void bootstrap(BiConsumer<ResourceKey<Enchantment>, Enchantment> register) {
        // Each entry here keeps only a name, highest level, slot group and exclusive set;
        // Minecraft's definitions also give weight, costs, supported items and effects, none of
        // which exist in this stub.
        register.accept(PROTECTION, armor("protection", 4, "armor"));
        register.accept(FIRE_PROTECTION, armor("fire_protection", 4, "armor"));
        register.accept(THORNS, new Enchantment(Component.translatable("enchantment.minecraft.thorns"), 3, EquipmentSlotGroup.CHEST, null));
        register.accept(UNBREAKING, new Enchantment(Component.translatable("enchantment.minecraft.unbreaking"), 3, EquipmentSlotGroup.ANY, null));
        register.accept(MENDING, new Enchantment(Component.translatable("enchantment.minecraft.mending"), 1, EquipmentSlotGroup.ANY, null));
        register.accept(BINDING_CURSE, armor("binding_curse", 1, null));
        register.accept(VANISHING_CURSE, new Enchantment(Component.translatable("enchantment.minecraft.vanishing_curse"), 1, EquipmentSlotGroup.ANY, null));
        register.accept(PIERCING, new Enchantment(Component.translatable("enchantment.minecraft.piercing"), 4, EquipmentSlotGroup.MAINHAND, null));
    }

    private static Enchantment armor(String name, int maxLevel, String exclusiveSet) {
        return new Enchantment(Component.translatable("enchantment.minecraft." + name), maxLevel, EquipmentSlotGroup.ARMOR, exclusiveSet);
    }
}
