// Stand-in for Minecraft's AttributeModifier: an id, an amount and how it applies.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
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
