/*
 * Acts both as a head-slot equippable and as a Curios item limited to a player's non-cosmetic
 * "mask" slot. Right-click equipping is blocked through Curios, and the Equippable component is
 * not swappable and takes no damage when the wearer is hurt. On death it always stays with the
 * wearer, and dropping is decided by SoulboundItems.rejectDrop. It adds zero fortune and zero
 * looting while worn.
 */
package dev.carmen.item;

import dev.carmen.core.player.SoulboundItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.storage.loot.LootContext;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.common.DropRule;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** Permanent soulbound head item. Right-click equipping is intentionally disabled. */
public final class BlackSilenceMaskItem extends Item implements ICurioItem {
    @Override public boolean canFitInsideContainerItems(ItemStack stack) { return false; }
    public BlackSilenceMaskItem(Item.Properties properties) {
        // Limits the stack to one and gives it enchantability 10.
        super(properties.stacksTo(1).enchantable(10).component(DataComponents.EQUIPPABLE,
                Equippable.builder(EquipmentSlot.HEAD).setSwappable(false).setDamageOnHurt(false).build()));
    }
    @Override public boolean onDroppedByPlayer(ItemStack stack, Player player) { return SoulboundItems.rejectDrop(player); }
    @Override public boolean canEquip(SlotContext slot, ItemStack stack) {
        return slot.entity() instanceof Player && "mask".equals(slot.identifier()) && !slot.cosmetic();
    }
    @Override public boolean canEquipFromUse(SlotContext slot, ItemStack stack) { return false; }
    /**
     * ALWAYS_KEEP keeps the mask in its Curios slot on death.
     */
    @Override public DropRule getDropRule(SlotContext slot, DamageSource source, boolean recentlyHit, ItemStack stack) { return DropRule.ALWAYS_KEEP; }
    /**
     * Zero means wearing the mask adds no fortune or looting bonus through Curios.
     */
    @Override public int getFortuneLevel(SlotContext slot, LootContext loot, ItemStack stack) { return 0; }
    @Override public int getLootingLevel(SlotContext slot, LootContext loot, ItemStack stack) { return 0; }
}
