// Stand-in for Minecraft's MobEffects: the built-in effects this mod names, registered under minecraft ids.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Registers the effects under minecraft ids with the same attribute modifiers as Minecraft, but
 * regeneration and poison fire every 50 or 25 ticks divided by amplifier plus one, whereas
 * Minecraft halves the interval per level (50 >> amplifier), so amplifier 2 gives 16 ticks here
 * against 12.
 */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.speed"), 0.2D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> SLOWNESS = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0)
            .addAttributeModifier(Attributes.MOVEMENT_SPEED, id("effect.slowness"), -0.15D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> STRENGTH = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.strength"), 3.0D, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48)
            .addAttributeModifier(Attributes.ATTACK_DAMAGE, id("effect.weakness"), -4.0D, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> HEALTH_BOOST = register("health_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF87D23)
            .addAttributeModifier(Attributes.MAX_HEALTH, id("effect.health_boost"), 4.0D, AttributeModifier.Operation.ADD_VALUE));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new Periodic(MobEffectCategory.BENEFICIAL, 0xCD5CAB, true));
    public static final Holder<MobEffect> POISON = register("poison", new Periodic(MobEffectCategory.HARMFUL, 0x87A363, false));
    public static final Holder<MobEffect> RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final Holder<MobEffect> NAUSEA = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF3CFB9));

    private MobEffects() {}

    private static Identifier id(String path) { return Identifier.withDefaultNamespace(path); }

    private static Holder<MobEffect> register(String name, MobEffect effect) {
        effect.setDescriptionId("effect.minecraft." + name);
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, id(name), effect);
    }

    /** Heals (or, for poison, hurts down to one health) by one point at an interval that shortens with the amplifier. */
    private static final class Periodic extends MobEffect {
        private final boolean heals;

        Periodic(MobEffectCategory category, int color, boolean heals) {
            super(category, color);
            this.heals = heals;
        }

        @Override public boolean shouldApplyEffectTickThisTick(int remaining, int amplifier) {
            int interval = Math.max(1, (heals ? 50 : 25) / (amplifier + 1));
            return remaining % interval == 0;
        }

        @Override public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            // Heals even at full health, unlike Minecraft's regeneration, which heals only below
            // maximum health.
            if (heals) entity.heal(1.0F);
            else if (entity.getHealth() > 1.0F) entity.hurtServer(level, entity.damageSources().magic(), 1.0F);
            return true;
        }
    }
}
