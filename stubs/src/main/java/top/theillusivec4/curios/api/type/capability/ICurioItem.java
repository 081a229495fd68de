// Stand-in for Curios' ICurioItem: an item's curio behaviour, as this mod's items override it.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.common.DropRule;

public interface ICurioItem {
    default boolean canEquip(SlotContext slotContext, ItemStack stack) {
        return true;
    }

    default boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return false;
    }

    default DropRule getDropRule(SlotContext slotContext, DamageSource source, boolean recentlyHit, ItemStack stack) {
        return DropRule.DEFAULT;
    }

    default int getFortuneLevel(SlotContext slotContext, LootContext lootContext, ItemStack stack) {
        return 0;
    }

    default int getLootingLevel(SlotContext slotContext, LootContext lootContext, ItemStack stack) {
        return 0;
    }
}
