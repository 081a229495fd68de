/*
 * Builds non-stacking armor pieces that equip into the chest, legs or feet slot. Each piece
 * carries netherite enchantability, the netherite equip sound, a fixed lore line, and attribute
 * modifiers made by attributes. Those modifiers take the vanilla netherite values for the piece's
 * armor type and multiply them by one shared scale.
 */
package dev.carmen.item;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;

/** Wearable armor with netherite attributes scaled up by {@link #NETHERITE_ATTRIBUTE_SCALE}. */
public final class MimicryArmorItem extends Item {
	/**
	 * This one factor scales armor, toughness and knockback resistance together. For example, a
	 * chestplate's netherite defense of 8 becomes 8 × 1.3 = 10.4, toughness 3 becomes 3.9, and
	 * knockback resistance 0.1 becomes 0.13.
	 */
	public static final double NETHERITE_ATTRIBUTE_SCALE = 1.3;

	public MimicryArmorItem(Properties properties, ArmorType armorType) {
		// With damage on hurt off, the piece loses no durability when its wearer is hit; the lore
		// is a translation key, so the text comes from language files.
		super(properties.stacksTo(1)
				.enchantable(ArmorMaterials.NETHERITE.enchantmentValue())
				.attributes(attributes(armorType))
				.component(
						DataComponents.EQUIPPABLE,
						Equippable.builder(armorType.getSlot())
								.setEquipSound(ArmorMaterials.NETHERITE.equipSound())
								.setDamageOnHurt(false)
								.build())
				.component(
						DataComponents.LORE,
						new ItemLore(List.of(Component.translatable(
								"item.carmen.mimicry_armor.description")))));
	}

	private static ItemAttributeModifiers attributes(ArmorType armorType) {
		// A helmet or any other type throws before any modifier is built, so constructing an item
		// with an unsupported slot fails at once.
		if (armorType != ArmorType.CHESTPLATE && armorType != ArmorType.LEGGINGS
				&& armorType != ArmorType.BOOTS) {
			throw new IllegalArgumentException("Mimicry armor only supports chest, legs and feet");
		}
		ArmorMaterial material = ArmorMaterials.NETHERITE;
		// The modifiers only apply while the piece is worn in its own slot.
		EquipmentSlotGroup slot = EquipmentSlotGroup.bySlot(armorType.getSlot());
		// The id includes the armor type's name, so each piece in a full set gets a separate
		// modifier id and the pieces add up instead of replacing each other. All three attributes
		// share this one id, which works because each attribute keeps its own modifiers.
		Identifier id = Identifier.parse("carmen:mimicry_armor." + armorType.getName());
		// All three modifiers use ADD_VALUE, so the scaled numbers are added flat on top of the
		// wearer's base attribute values.
		return ItemAttributeModifiers.builder()
				.add(
						Attributes.ARMOR,
						new AttributeModifier(
								id,
								material.defense().get(armorType) * NETHERITE_ATTRIBUTE_SCALE,
								AttributeModifier.Operation.ADD_VALUE),
						slot)
				.add(
						Attributes.ARMOR_TOUGHNESS,
						new AttributeModifier(
								id,
								material.toughness() * NETHERITE_ATTRIBUTE_SCALE,
								AttributeModifier.Operation.ADD_VALUE),
						slot)
				.add(
						Attributes.KNOCKBACK_RESISTANCE,
						new AttributeModifier(
								id,
								material.knockbackResistance() * NETHERITE_ATTRIBUTE_SCALE,
								AttributeModifier.Operation.ADD_VALUE),
						slot)
				.build();
	}
}
