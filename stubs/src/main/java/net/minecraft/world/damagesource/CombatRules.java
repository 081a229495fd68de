// Stand-in for Minecraft's CombatRules: armour reduction of damage, in a plain form.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}

    /** Each armour point takes 4% off (at most 80%); heavy hits wear that share down, toughness resists the wear. */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float share = Math.min(0.8F, Math.max(0.0F, armor) * 0.04F);
        float wear = damage <= 0.0F ? 0.0F : damage / (damage + 10.0F + 2.5F * Math.max(0.0F, toughness));
        return damage * (1.0F - share * (1.0F - wear * 0.5F));
    }
}
