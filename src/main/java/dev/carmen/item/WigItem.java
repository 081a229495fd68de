/*
 * Head-slot wig item that stacks to one, resists fire and takes netherite helmet attributes and
 * enchantability. Each instance carries one Style. Its equip sound is netherite's, and it is not
 * damaged when the wearer is hurt.
 */
package dev.carmen.item;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;

public final class WigItem extends Item {
	private final Style style;

	/**
	 * Each style carries a string id, read through id().
	 */
	public enum Style {
		ROLAND("black_fixer_wig"),
		XIAO("xiao_wig"),
		YANG("yang_wig"),
		KALI("kali_wig"),
		ARGALIA("argalia_wig");

		private final String id;

		Style(String id) {
			this.id = id;
		}

		public String id() {
			return id;
		}
	}

	public WigItem(Properties properties, Style style) {
		super(properties.stacksTo(1).fireResistant()
			.enchantable(ArmorMaterials.NETHERITE.enchantmentValue())
			.attributes(ArmorMaterials.NETHERITE.createAttributes(ArmorType.HELMET))
			.component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.HEAD)
				.setEquipSound(ArmorMaterials.NETHERITE.equipSound()).setDamageOnHurt(false).build()));
		// A null style throws at construction, so style() never returns null.
		this.style = Objects.requireNonNull(style);
	}

	public Style style() {
		return style;
	}
}
