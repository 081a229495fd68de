// Stand-in for Minecraft's RemoteSlot: what the client is believed to hold in one slot.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface RemoteSlot {
    /** A remote slot that tracks nothing. */
    RemoteSlot PLACEHOLDER = new RemoteSlot() {
        @Override public void force(ItemStack stack) {}
        @Override public boolean matches(ItemStack stack) { return true; }
    };

    void force(ItemStack stack);

    boolean matches(ItemStack stack);
}
