/*
 * A Roland model weapon that has a second look. secondaryDisplayStack gives a copy of the held
 * stack whose item model is swapped for the second one, for use as the paired display.
 */
package dev.carmen.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PairedModelWeaponItem extends RolandModelWeaponItem {
	private final Identifier secondaryModel;

	public PairedModelWeaponItem(Properties properties, Identifier secondaryModel) {
		super(properties);
		this.secondaryModel = secondaryModel;
	}

	public ItemStack secondaryDisplayStack(ItemStack equipped) {
		// Works on a copy, so the equipped stack keeps its own model and components; only the
		// display copy gets the second model.
		ItemStack display = equipped.copy();
		display.set(DataComponents.ITEM_MODEL, secondaryModel);
		return display;
	}
}
