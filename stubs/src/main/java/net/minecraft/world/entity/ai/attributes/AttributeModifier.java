// Stand-in for Minecraft's AttributeModifier: an id, an amount and how it applies.
package net.minecraft.world.entity.ai.attributes;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** As an entity saves its permanent modifiers. */
    public static final Codec<AttributeModifier> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("id").forGetter(AttributeModifier::id),
            Codec.DOUBLE.fieldOf("amount").forGetter(AttributeModifier::amount),
            Codec.STRING.xmap(Operation::valueOf, Operation::name).fieldOf("operation").forGetter(AttributeModifier::operation))
            .apply(instance, AttributeModifier::new));

    public boolean is(Identifier other) { return id.equals(other); }

    public enum Operation {
        /** Added to the base value. */
        ADD_VALUE,
        /** Adds base * amount after the ADD_VALUE sum. */
        ADD_MULTIPLIED_BASE,
        /** Multiplies the running total by 1 + amount. */
        ADD_MULTIPLIED_TOTAL
    }
}
