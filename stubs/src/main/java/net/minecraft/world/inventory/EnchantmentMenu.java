// Stand-in for Minecraft's EnchantmentMenu: offers enchantments for the item in its slot, paid with levels and lapis.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public class EnchantmentMenu extends AbstractContainerMenu {
    private final Level level;
    private final SimpleContainer enchantSlots = new SimpleContainer(2) {
        @Override public void setChanged() { slotsChanged(); }
    };
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};

    public EnchantmentMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }

    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        // The null type makes getType throw here; Minecraft's enchanting menu has its own type.
        super(null, containerId);
        this.level = inventory.player.level();
        addSlot(new Slot(enchantSlots, 0, 15, 47) {
            @Override public int getMaxStackSize() { return 1; }
        });
        addSlot(new Slot(enchantSlots, 1, 35, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return stack.is(Items.LAPIS_LAZULI); }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    private List<Holder.Reference<Enchantment>> offers(ItemStack stack) {
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements()
                .filter(stack::supportsEnchantment).toList();
    }

    /** Offer i costs i + 1 levels and lapis and gives the i-th supported enchantment (wrapping) at level 1. */
    private void slotsChanged() {
        // Minecraft rolls random enchantments, possibly several at once, from nearby bookshelves
        // and the player's enchantment seed; this stub rolls none.
        ItemStack stack = enchantSlots.getItem(0);
        List<Holder.Reference<Enchantment>> offers = stack.isEmpty() || !stack.isEnchantable() ? List.of() : offers(stack);
        for (int i = 0; i < 3; i++) {
            costs[i] = offers.isEmpty() ? 0 : i + 1;
            enchantClue[i] = offers.isEmpty() ? -1 : i % offers.size();
            levelClue[i] = offers.isEmpty() ? -1 : 1;
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= costs.length || costs[id] <= 0) return false;
        ItemStack stack = enchantSlots.getItem(0);
        ItemStack lapis = enchantSlots.getItem(1);
        int price = id + 1;
        boolean free = player.getAbilities().instabuild;
        if (!free && (player.experienceLevel < costs[id] || lapis.getCount() < price)) return false;
        List<Holder.Reference<Enchantment>> offers = offers(stack);
        if (offers.isEmpty()) return false;
        stack.enchant(offers.get(enchantClue[id] % offers.size()), levelClue[id]);
        if (!free) {
            player.experienceLevel -= price;
            lapis.shrink(price);
        }
        enchantSlots.setItem(0, stack);
        return true;
    }

    /**
     * Always true here; Minecraft checks the table block and the player's reach.
     */
    @Override public boolean stillValid(Player player) { return true; }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveSlot(index, stack -> index < 2 ? moveItemStackTo(stack, 2, slots.size(), true)
                : stack.is(Items.LAPIS_LAZULI) ? moveItemStackTo(stack, 1, 2, true) : moveItemStackTo(stack, 0, 1, false));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, enchantSlots);
    }
}
