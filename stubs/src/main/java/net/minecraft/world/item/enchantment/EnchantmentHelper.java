// Stand-in for Minecraft's EnchantmentHelper: walks an entity's worn enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantments().getLevel(enchantment);
    }

    /** Visits every enchantment on the entity's equipment that works in the slot the item is in. */
    public static void runIterationOnEquipment(LivingEntity entity, EnchantmentInSlotVisitor visitor) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = entity.getItemBySlot(slot);
            ItemEnchantments enchantments = stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            enchantments.levels().forEach((enchantment, level) -> {
                if (enchantment.value().slots().test(slot)) visitor.accept(enchantment, level, stack, slot);
            });
        }
    }

    /** Protection gives a point a level against everything; fire protection two a level against fire. */
    public static float getDamageProtection(ServerLevel level, LivingEntity entity, DamageSource source) {
        float[] protection = {0.0F};
        runIterationOnEquipment(entity, (enchantment, enchantmentLevel, stack, slot) -> {
            if (enchantment.is(Enchantments.PROTECTION)) protection[0] += enchantmentLevel;
            else if (enchantment.is(Enchantments.FIRE_PROTECTION) && source.is(DamageTypeTags.IS_FIRE)) protection[0] += 2.0F * enchantmentLevel;
        });
        return protection[0];
    }

    @FunctionalInterface
    public interface EnchantmentInSlotVisitor {
        void accept(Holder<Enchantment> enchantment, int level, ItemStack stack, EquipmentSlot slot);
    }
}
