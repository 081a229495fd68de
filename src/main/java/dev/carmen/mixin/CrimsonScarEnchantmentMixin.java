/*
 * While BookEgoTransformation reports the wearer active, skips runIterationOnEquipment for that
 * entity. No enchantment on its equipment is visited through this path until the transformation
 * ends, and other entities are unaffected.
 */
package dev.carmen.mixin;

import dev.carmen.core.ability.BookEgoTransformation;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EnchantmentHelper.class)
abstract class CrimsonScarEnchantmentMixin {
    @Inject(method = "runIterationOnEquipment", at = @At("HEAD"), cancellable = true)
    private static void carmen$suspendEquipmentEffects(
            LivingEntity wearer,
            EnchantmentHelper.EnchantmentInSlotVisitor visitor,
            CallbackInfo callback
    ) {
        if (BookEgoTransformation.active(wearer)) callback.cancel();
    }
}
