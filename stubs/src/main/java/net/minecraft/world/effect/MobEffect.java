// Stand-in for Minecraft's MobEffect: category, colour, attribute modifiers and the per-tick hook.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attribute;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, Template> modifiers = new LinkedHashMap<>();
    /**
     * Stays at this value until setDescriptionId is called; Minecraft builds the id from the
     * effect's registry name.
     */
    private String descriptionId = "effect.unregistered";

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }

    public String getDescriptionId() { return descriptionId; }
    public MobEffect setDescriptionId(String id) { this.descriptionId = id; return this; }
    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }

    /** Runs on each tick for which shouldApplyEffectTickThisTick said yes; false removes the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) { return true; }
    public boolean shouldApplyEffectTickThisTick(int remainingDuration, int amplifier) { return false; }
    public void onEffectStarted(LivingEntity entity, int amplifier) {}

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, Identifier id, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new Template(id, amount, operation));
        return this;
    }

    /** Each modifier is scaled by amplifier + 1. */
    public void addAttributeModifiers(AttributeMap attributes, int amplifier) {
        modifiers.forEach((attribute, template) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) {
                instance.removeModifier(template.id());
                instance.addPermanentModifier(template.create(amplifier));
            }
        });
    }

    public void removeAttributeModifiers(AttributeMap attributes) {
        modifiers.forEach((attribute, template) -> {
            AttributeInstance instance = attributes.getInstance(attribute);
            if (instance != null) instance.removeModifier(template.id());
        });
    }

    record Template(Identifier id, double amount, AttributeModifier.Operation operation) {
        AttributeModifier create(int amplifier) { return new AttributeModifier(id, amount * (amplifier + 1), operation); }
    }
}
