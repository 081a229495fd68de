// Stand-in for Minecraft's CombatRules: armour reduction of damage, in a plain form.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;

public final class CombatRules {
    private CombatRules() {}

    /**
     * Each effective armour point takes 4% off (at most 80%). A hit wears the armour down by half its
     * damage (toughness resists the wear), to no less than a fifth of it: armour 15 turns 20 into 16,
     * and a 500 hit keeps 440.
     */
    public static float getDamageAfterAbsorb(LivingEntity entity, float damage, DamageSource source, float armor, float toughness) {
        float worn = armor - Math.max(0.0F, damage) / (2.0F + Math.max(0.0F, toughness) / 4.0F);
        float effective = Math.clamp(worn, Math.max(0.0F, armor) / 5.0F, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }
}
