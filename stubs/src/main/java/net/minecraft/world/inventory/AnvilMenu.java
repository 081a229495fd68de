// Stand-in for Minecraft's AnvilMenu: puts the right input's enchantments onto the left input.
package net.minecraft.world.inventory;

import net.minecraft.core.Holder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputs = new SimpleContainer(2);
    private final SimpleContainer result = new SimpleContainer(1);

    public AnvilMenu(int containerId, Inventory inventory) {
        // The null type makes getType throw here; Minecraft's anvil has its own menu type.
        super(null, containerId);
        addSlot(new Slot(inputs, 0, 27, 47));
        addSlot(new Slot(inputs, 1, 76, 47));
        addSlot(new Slot(result, 0, 134, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override public boolean stillValid(Player player) { return true; }

    /**
     * The left item with each enchantment of the right item that it supports and that does not clash with one it has;
     * nothing when no enchantment can be applied or one clashes.
     */
    public void createResult() {
        // Minecraft's anvil also repairs, renames, charges levels and skips a clashing enchantment
        // instead of giving nothing; this stub does none of these.
        ItemStack left = inputs.getItem(0);
        ItemStack right = inputs.getItem(1);
        result.setItem(0, ItemStack.EMPTY);
        if (left.isEmpty() || right.isEmpty()) return;
        ItemStack output = left.copy();
        boolean applied = false;
        for (Holder<Enchantment> enchantment : right.getEnchantments().keySet()) {
            if (!output.supportsEnchantment(enchantment)) continue;
            for (Holder<Enchantment> present : output.getEnchantments().keySet()) {
                if (present.value() != enchantment.value() && present.value().clashesWith(enchantment.value())) return;
            }
            int level = right.getEnchantments().getLevel(enchantment);
            int current = output.getEnchantments().getLevel(enchantment);
            output.enchant(enchantment, current == level ? Math.min(level + 1, enchantment.value().maxLevel()) : Math.max(level, current));
            applied = true;
        }
        if (applied) result.setItem(0, output);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveSlot(index, stack -> index < 3 ? moveItemStackTo(stack, 3, slots.size(), true) : moveItemStackTo(stack, 0, 2, false));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputs);
    }
}
