/*
 * Base class for Roland's weapons. Each is a single, non-stacking item that carries the weapon
 * component and adds nothing to main-hand attack damage, with the attribute lines hidden from the
 * tooltip. It cannot be put into container items, and the decision to drop it is handed to
 * SoulboundItems. PairedModelWeaponItem extends it.
 */
package dev.carmen.item;

import dev.carmen.core.player.SoulboundItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.component.Weapon;

public class RolandModelWeaponItem extends Item {
	@Override
	public boolean canFitInsideContainerItems(ItemStack stack) {
		return false;
	}

	@Override
	public boolean onDroppedByPlayer(ItemStack stack, Player player) {
		// Whether the drop goes ahead is decided entirely by SoulboundItems.rejectDrop for this
		// player.
		return SoulboundItems.rejectDrop(player);
	}

	public RolandModelWeaponItem(Properties properties) {
		// The Weapon component is given 0, so hitting with the weapon costs no durability.
		super(properties.stacksTo(1)
				.component(DataComponents.WEAPON, new Weapon(0))
				.component(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT.withHidden(DataComponents.ATTRIBUTE_MODIFIERS, true))
				.attributes(ItemAttributeModifiers.builder()
						.add(
								Attributes.ATTACK_DAMAGE,
								new AttributeModifier(BASE_ATTACK_DAMAGE_ID, 0.0, AttributeModifier.Operation.ADD_VALUE),
								EquipmentSlotGroup.MAINHAND)
						.build()));
	}
}
