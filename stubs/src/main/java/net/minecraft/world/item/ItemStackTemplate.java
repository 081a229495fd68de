// Stand-in for Minecraft's ItemStackTemplate: an immutable description of a non-empty stack.
package net.minecraft.world.item;

/**
 * Copies the stack both in and out, so callers never share it.
 */
public record ItemStackTemplate(ItemStack stack) {
    public static ItemStackTemplate fromNonEmptyStack(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("Stack must not be empty");
        return new ItemStackTemplate(stack.copy());
    }

    public ItemStack create() { return stack.copy(); }

    @Override public boolean equals(Object o) { return o instanceof ItemStackTemplate other && ItemStack.matches(stack, other.stack); }
    @Override public int hashCode() { return stack.getItem().hashCode() * 31 + stack.getCount(); }
}
