/*
 * While BookEgoTransformation.active reports the entity as transformed, several LivingEntity stat
 * and defence queries return fixed answers. Attribute reads come from
 * BookEgoTransformation.attribute instead of the entity's own attribute map, and the armor step
 * takes its armor value from that same source. Magic reduction, totem rescue, jump boost,
 * absorption and beneficial effects are all neutralised while the transformation lasts. Each hook
 * falls through to vanilla when the transformation is not active.
 */
package dev.carmen.mixin;

import dev.carmen.core.ability.BookEgoTransformation;

import net.minecraft.core.Holder;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class CrimsonScarLivingMixin {
    @Inject(method = "getAttributeValue", at = @At("HEAD"), cancellable = true)
    private void carmen$fixedFormAttribute(Holder<Attribute> attribute, CallbackInfoReturnable<Double> callback) {
        // Returning at HEAD means every attribute lookup on a transformed entity skips the
        // entity's own modifiers completely.
        if (BookEgoTransformation.active((LivingEntity) (Object) this)) {
            callback.setReturnValue(BookEgoTransformation.attribute((LivingEntity) (Object) this, attribute));
        }
    }

    @Inject(method = "getDamageAfterMagicAbsorb", at = @At("HEAD"), cancellable = true)
    private void carmen$fixedFormProtection(DamageSource damageSource, float amount, CallbackInfoReturnable<Float> callback) {
        // The incoming amount comes back untouched, so the magic-side reduction from resistance
        // and protection enchantments is not applied while transformed.
        if (BookEgoTransformation.active((LivingEntity) (Object) this)) callback.setReturnValue(amount);
    }

    @Inject(method = "getDamageAfterArmorAbsorb", at = @At("HEAD"), cancellable = true)
    private void carmen$ordinaryRedArmor(DamageSource damageSource, float amount, CallbackInfoReturnable<Float> callback) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (!BookEgoTransformation.active(entity)) return;
        // Damage tagged as bypassing armor passes through unchanged. Any other damage is reduced
        // using the transformation's armor value and a toughness of zero, so the armor the entity
        // actually wears plays no part.
        callback.setReturnValue(damageSource.is(DamageTypeTags.BYPASSES_ARMOR) ? amount : CombatRules.getDamageAfterAbsorb(
                entity,
                amount,
                damageSource,
                (float) BookEgoTransformation.attribute(entity, Attributes.ARMOR),
                0.0F
        ));
    }

    @Inject(method = "checkTotemDeathProtection", at = @At("HEAD"), cancellable = true)
    private void carmen$keepOriginalTotem(DamageSource damageSource, CallbackInfoReturnable<Boolean> callback) {
        // Answering false means no totem rescue is attempted, so a held totem neither saves the
        // entity nor is used up.
        if (BookEgoTransformation.active((LivingEntity) (Object) this)) callback.setReturnValue(false);
    }

    @Inject(method = "getJumpBoostPower", at = @At("HEAD"), cancellable = true)
    private void carmen$fixedJump(CallbackInfoReturnable<Float> callback) {
        // Zero jump boost power removes any extra jump height from effects while transformed.
        if (BookEgoTransformation.active((LivingEntity) (Object) this)) callback.setReturnValue(0.0F);
    }

    @Inject(method = "getAbsorptionAmount", at = @At("HEAD"), cancellable = true)
    private void carmen$noExternalAbsorption(CallbackInfoReturnable<Float> callback) {
        // Reporting zero absorption hides any absorption hearts from every caller of this getter.
        if (BookEgoTransformation.active((LivingEntity) (Object) this)) callback.setReturnValue(0.0F);
    }

    @Inject(method = "hasEffect", at = @At("HEAD"), cancellable = true)
    private void carmen$suspendBenefits(Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> callback) {
        // Only beneficial effects are hidden; harmful and neutral effects still report as present.
        if (BookEgoTransformation.active((LivingEntity) (Object) this)
                && effect.value().getCategory() == MobEffectCategory.BENEFICIAL) {
            callback.setReturnValue(false);
        }
    }
}
