/*
 * Builds non-stacking outfit armor for the chest, legs or feet with netherite enchantability and
 * equip sound. Attribute modifiers come from netherite values scaled by a fixed factor. An outfit
 * id passed to the constructor is used in the modifier ids, so other outfits can share this class
 * without their modifiers clashing.
 */
package dev.carmen.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;

public final class RolandOutfitItem extends Item {
	/**
	 * Each netherite stat is multiplied by this; for example, a chestplate's defense of 8 gives
	 * 9.6 armor, toughness 3 gives 3.6, and knockback resistance 0.1 gives 0.12.
	 */
	public static final double NETHERITE_ATTRIBUTE_SCALE = 1.2;

	public RolandOutfitItem(Properties properties, ArmorType armorType) {
		// The default outfit id "roland_outfit" gives modifier ids in the "carmen" namespace such
		// as "roland_outfit." followed by the armor type's name.
		this(properties, armorType, "roland_outfit");
	}

	/**
	 * Other outfits pass their own outfitId here so their modifier ids differ from Roland's.
	 */
	public RolandOutfitItem(Properties properties, ArmorType armorType, String outfitId) {
		super(properties.stacksTo(1)
				.enchantable(ArmorMaterials.NETHERITE.enchantmentValue())
				.attributes(attributes(armorType, outfitId))
				.component(
						DataComponents.EQUIPPABLE,
						Equippable.builder(armorType.getSlot())
								.setEquipSound(ArmorMaterials.NETHERITE.equipSound())
								.setDamageOnHurt(false)
								.build()));
	}

	/**
	 * Throws for a helmet or any other type not in the chest, legs or feet slots, before any
	 * modifier is made.
	 */
	private static ItemAttributeModifiers attributes(ArmorType armorType, String outfitId) {
		if (armorType != ArmorType.CHESTPLATE && armorType != ArmorType.LEGGINGS && armorType != ArmorType.BOOTS)
			throw new IllegalArgumentException("Roland's outfit only supports chest, legs and feet");
		ArmorMaterial material = ArmorMaterials.NETHERITE;
		EquipmentSlotGroup slot = EquipmentSlotGroup.bySlot(armorType.getSlot());
		// Combining the outfit id with the armor type name gives each piece of each outfit its own
		// id, so a worn set stacks. outfitId must be a valid identifier path or building the id
		// fails.
		Identifier id = Identifier.fromNamespaceAndPath("carmen", outfitId + "." + armorType.getName());
		// All three modifiers share the id, apply only in the piece's own slot, and add flat
		// values with ADD_VALUE.
		return ItemAttributeModifiers.builder()
				.add(Attributes.ARMOR, new AttributeModifier(id, material.defense().get(armorType) * NETHERITE_ATTRIBUTE_SCALE, AttributeModifier.Operation.ADD_VALUE), slot)
				.add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, material.toughness() * NETHERITE_ATTRIBUTE_SCALE, AttributeModifier.Operation.ADD_VALUE), slot)
				.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, material.knockbackResistance() * NETHERITE_ATTRIBUTE_SCALE, AttributeModifier.Operation.ADD_VALUE), slot)
				.build();
	}
}
