/*
 * Defines the Revenge effect and tracks it as stacks on Ricardo. Each hurt call raises the stack
 * count by one, up to REVENGE_MAX_STACKS, and restarts the effect with an amplifier of stacks
 * minus one. stacks reads that amplifier back and returns 0 for non-Ricardo actors or when the
 * effect is absent.
 */
package dev.carmen.boss;

import dev.carmen.core.boss.RicardoCombatRules;
import dev.carmen.registry.ModEffects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class RicardoStatusEffects {
    /**
     * Adds 5% attack speed per effect level as a total multiplier; at amplifier 2, which is three
     * stacks, the bonus is +15%.
     */
    public static final class Revenge extends MobEffect {
        public Revenge() { super(MobEffectCategory.BENEFICIAL, 0x9e35e8); addAttributeModifier(Attributes.ATTACK_SPEED, Identifier.parse("carmen:revenge.attack_speed"), 0.05D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL); }
    }
    public static int stacks(RicardoFighterEntity actor) { var e = actor.isRicardo() ? actor.getEffect(ModEffects.REVENGE) : null; return e == null ? 0 : RicardoCombatRules.revengeStacks(e.getAmplifier() + 1); }
    /**
     * The old effect is removed first, so the new instance replaces it with a full duration
     * instead of merging. The new instance is not ambient and shows no particles, but it does show
     * its icon.
     */
    static void hurt(RicardoFighterEntity actor) { if (actor.isRicardo() && actor.isAlive()) { int next = Math.min(RicardoCombatRules.REVENGE_MAX_STACKS, stacks(actor) + 1); actor.removeEffect(ModEffects.REVENGE); actor.addEffect(new MobEffectInstance(ModEffects.REVENGE, RicardoCombatRules.REVENGE_TICKS, next - 1, false, false, true)); } }
    private RicardoStatusEffects() {}
}
