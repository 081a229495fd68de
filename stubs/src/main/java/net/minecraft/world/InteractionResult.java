// Stand-in for Minecraft's InteractionResult: the outcome of a use or interaction.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public sealed interface InteractionResult {
    Success SUCCESS = new Success(null);
    Success CONSUME = new Success(null);
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() { return false; }

    /** A successful result; it may carry the stack that replaced the held one. */
    final class Success implements InteractionResult {
        private final ItemStack heldItemTransformedTo;

        Success(ItemStack heldItemTransformedTo) { this.heldItemTransformedTo = heldItemTransformedTo; }

        public Success heldItemTransformedTo(ItemStack stack) { return new Success(stack); }
        public ItemStack heldItemTransformedTo() { return heldItemTransformedTo; }
        @Override public boolean consumesAction() { return true; }
    }

    final class Fail implements InteractionResult {}

    final class Pass implements InteractionResult {}
}
