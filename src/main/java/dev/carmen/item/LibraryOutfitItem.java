/*
 * Defines wearable outfit pieces with diamond armor stats. Each piece is tagged with one of nine
 * styles and one of three body pieces. Piece maps a body piece to a vanilla armor type. The
 * constructor passes that type to diamondProperties, which builds non-stacking properties with
 * diamond enchantability, diamond armor attributes and the diamond equip sound.
 */
package dev.carmen.item;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.ArmorMaterials;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;

public final class LibraryOutfitItem extends Item {
	private final Style style;
	private final Piece piece;

	public enum Style {
		MALKUTH,
		YESOD,
		HOD,
		NETZACH,
		TIPHERETH,
		GEBURA,
		CHESED,
		BINAH,
		HOKMA;

		/**
		 * Lowercases the enum name with Locale.ROOT so the id does not depend on the system
		 * locale; for example, TIPHERETH gives "tiphereth".
		 */
		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public enum Piece {
		/**
		 * Each piece maps to one armor type, and only chest, legs and feet are used, so pieces
		 * built through the constructor always pass the type check in diamondProperties.
		 */
		JACKET(ArmorType.CHESTPLATE),
		TROUSERS(ArmorType.LEGGINGS),
		SHOES(ArmorType.BOOTS);

		private final ArmorType armorType;

		Piece(ArmorType armorType) {
			this.armorType = armorType;
		}

		public String id() {
			return name().toLowerCase(Locale.ROOT);
		}

		public ArmorType armorType() {
			return armorType;
		}
	}

	public LibraryOutfitItem(Properties properties, Style style, Piece piece) {
		// A null piece fails right here at piece.armorType(), before the null checks below run; a
		// null style fails only after the superclass is set up.
		super(diamondProperties(properties, piece.armorType()));
		this.style = Objects.requireNonNull(style);
		this.piece = Objects.requireNonNull(piece);
	}

	/**
	 * Any other armor type, such as a helmet, throws. With damage on hurt turned off, taking hits
	 * never wears the piece down, and stacksTo(1) keeps each piece in its own slot.
	 */
	public static Properties diamondProperties(Properties properties, ArmorType armorType) {
		if (armorType != ArmorType.CHESTPLATE && armorType != ArmorType.LEGGINGS && armorType != ArmorType.BOOTS)
			throw new IllegalArgumentException("Diamond outfits only support chest, legs and feet");
		return properties.stacksTo(1)
				.enchantable(ArmorMaterials.DIAMOND.enchantmentValue())
				.attributes(ArmorMaterials.DIAMOND.createAttributes(armorType))
				.component(
						net.minecraft.core.component.DataComponents.EQUIPPABLE,
						Equippable.builder(armorType.getSlot())
								.setEquipSound(ArmorMaterials.DIAMOND.equipSound())
								.setDamageOnHurt(false)
								.build());
	}

	public Style style() {
		return style;
	}

	public Piece piece() {
		return piece;
	}
}
