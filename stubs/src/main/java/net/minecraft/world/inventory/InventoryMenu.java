// Stand-in for Minecraft's InventoryMenu: the player's own menu (crafting grid, armour, inventory, offhand).
package net.minecraft.world.inventory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final Identifier EMPTY_ARMOR_SLOT_HELMET = Identifier.withDefaultNamespace("container/slot/helmet");
    public static final Identifier EMPTY_ARMOR_SLOT_CHESTPLATE = Identifier.withDefaultNamespace("container/slot/chestplate");
    public static final Identifier EMPTY_ARMOR_SLOT_LEGGINGS = Identifier.withDefaultNamespace("container/slot/leggings");
    public static final Identifier EMPTY_ARMOR_SLOT_BOOTS = Identifier.withDefaultNamespace("container/slot/boots");
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final Player owner;

    /** Slot 0 is the crafting result, 1-4 the grid, 5-8 armour (head first), 9-35 the main inventory, 36-44 the hotbar, 45 the offhand. */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // No recipe fills slot 0 here, and the grid is not handed back when the menu closes, both
        // unlike Minecraft's inventory menu.
        SimpleContainer crafting = new SimpleContainer(5);
        addSlot(new Slot(crafting, 0, 154, 28) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int i = 0; i < 4; i++) addSlot(new Slot(crafting, i + 1, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = ARMOR[i];
            // Armour here can always be taken off; Minecraft blocks that for curse of binding
            // items outside creative mode.
            addSlot(new Slot(inventory, Inventory.INVENTORY_SIZE + slot.getIndex(), 8, 8 + i * 18) {
                @Override public boolean mayPlace(ItemStack stack) {
                    var equippable = stack.get(net.minecraft.core.component.DataComponents.EQUIPPABLE);
                    return equippable != null && equippable.slot() == slot;
                }

                @Override public int getMaxStackSize() { return 1; }
            });
        }
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override public boolean stillValid(Player player) { return true; }

    /** Armour goes to its slot, the rest moves between the main inventory and the hotbar. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMoveSlot(index, stack -> {
            if (index < 9) return moveItemStackTo(stack, 9, 45, false);
            if (index < 36) return moveItemStackTo(stack, 5, 9, false) || moveItemStackTo(stack, 36, 45, false);
            if (index < 45) return moveItemStackTo(stack, 5, 9, false) || moveItemStackTo(stack, 9, 36, false);
            return moveItemStackTo(stack, 9, 45, false);
        });
    }
}
