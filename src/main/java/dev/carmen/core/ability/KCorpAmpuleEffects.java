/*
 * Applies an ampule that heals 6 at once, then starts a short recovery heal and a sensitivity
 * marker. Using another ampule while the marker lasts adds or raises a max-health penalty. The
 * penalty effect works out max health without its own modifier and the Sword of Tears modifier. It
 * then sets a multiplicative modifier that removes 10 health per level, recomputing that modifier
 * every tick and clamping current health to the new maximum.
 */
package dev.carmen.core.ability;

import dev.carmen.registry.ModEffects;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class KCorpAmpuleEffects {
    public static final int RECOVERY_TICKS = 200;
    public static final int SENSITIVITY_TICKS = 400;
    public static final int PENALTY_TICKS = 1200;
    public static final Identifier PENALTY_ATTRIBUTE = Identifier.parse("carmen:k_corp_health_penalty");

    private KCorpAmpuleEffects() {}

    public static void use(LivingEntity entity) {
        entity.heal(6.0F);
        // The check comes before sensitivity is applied again, so a first use never adds a
        // penalty. A second use within 400 ticks adds level 0, and each further use adds one
        // level, up to 255.
        if (entity.hasEffect(ModEffects.K_CORP_SENSITIVITY)) {
            MobEffectInstance current = entity.getEffect(ModEffects.K_CORP_HEALTH_PENALTY);
            int amplifier = current == null ? 0 : Math.min(255, current.getAmplifier() + 1);
            entity.removeEffect(ModEffects.K_CORP_HEALTH_PENALTY);
            entity.addEffect(new MobEffectInstance(ModEffects.K_CORP_HEALTH_PENALTY,
                    PENALTY_TICKS, amplifier, false, false, true));
            // Current health is cut at once because the maximum may have just dropped.
            clampHealth(entity);
        }
        entity.removeEffect(ModEffects.K_CORP_RECOVERY);
        // Removing each effect first restarts it at full duration with amplifier 0 instead of
        // merging with the old one.
        entity.addEffect(new MobEffectInstance(ModEffects.K_CORP_RECOVERY, RECOVERY_TICKS, 0, false, false, true));
        entity.removeEffect(ModEffects.K_CORP_SENSITIVITY);
        entity.addEffect(new MobEffectInstance(ModEffects.K_CORP_SENSITIVITY, SENSITIVITY_TICKS, 0, false, false, true));
    }

    private static void clampHealth(LivingEntity entity) {
        if (entity.getHealth() > entity.getMaxHealth()) entity.setHealth(entity.getMaxHealth());
    }

    public static final class Recovery extends MobEffect {
        public Recovery() {
            super(MobEffectCategory.BENEFICIAL, 0xC3EF28);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration % 20 == 1; }

        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            entity.heal(2.0F); return true;
        }
    }

    public static final class Sensitivity extends MobEffect {
        /**
         * Has no behavior of its own. use checks it to decide whether to add a penalty.
         */
        public Sensitivity() { super(MobEffectCategory.HARMFUL, 0x788C22); }
    }

    public static final class HealthPenalty extends MobEffect {
        public HealthPenalty() { super(MobEffectCategory.HARMFUL, 0x534F30); }

        // Modifiers excluded when computing the unpenalized max health
        private static boolean managed(Identifier id) {
            return id.equals(PENALTY_ATTRIBUTE) || id.equals(SwordOfTears.HEALTH_ATTRIBUTE);
        }

        /**
         * Rebuilds the unpenalized max health in attribute order: added values, then base
         * multipliers, then total multipliers.
         */
        @Override public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
            AttributeInstance health = attributes.getInstance(Attributes.MAX_HEALTH);
            if (health == null) return;
            double base = health.getBaseValue();
            for (AttributeModifier modifier : health.getModifiers()) {
                if (!managed(modifier.id()) && modifier.operation() == AttributeModifier.Operation.ADD_VALUE)
                    base += modifier.amount();
            }
            double value = base;
            for (AttributeModifier modifier : health.getModifiers()) {
                if (!managed(modifier.id())
                        && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE)
                    value += base * modifier.amount();
            }
            for (AttributeModifier modifier : health.getModifiers()) {
                if (!managed(modifier.id())
                        && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)
                    value *= 1.0D + modifier.amount();
            }
            double natural = Attributes.MAX_HEALTH.value().sanitizeValue(value);
            // The target stays at least 2 and never rises above the natural value. With 20 natural
            // health, level 0 gives 10 and level 1 gives 2.
            double target = Math.min(natural, Math.max(2.0D, natural - 10.0D * (amplifier + 1)));
            // Turns the target into a multiplier: 10/20 - 1 = -0.5 halves max health. A value of
            // zero gives no adjustment, which avoids dividing by zero.
            double adjustment = value > 0.0D ? target / value - 1.0D : 0.0D;
            AttributeModifier existing = health.getModifier(PENALTY_ATTRIBUTE);
            // The modifier is replaced only when the amount has changed, so the tick does not
            // update it every tick.
            if (existing == null || Math.abs(existing.amount() - adjustment) > 1.0E-12D) {
                health.addOrUpdateTransientModifier(new AttributeModifier(PENALTY_ATTRIBUTE, adjustment,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        @Override public void removeAttributeModifiers(AttributeMap attributes) {
            AttributeInstance health = attributes.getInstance(Attributes.MAX_HEALTH);
            if (health != null) health.removeModifier(PENALTY_ATTRIBUTE);
        }

        /**
         * Runs every tick so the penalty follows changes to the other max-health modifiers.
         */
        @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return true; }

        @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            addAttributeModifiers(entity.getAttributes(), amplifier);
            clampHealth(entity);
            return true;
        }
    }
}
