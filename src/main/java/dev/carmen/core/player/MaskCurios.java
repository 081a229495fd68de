/*
 * Gathers the curios handling for the black silence mask. register hooks two Curios events: one
 * strips all attribute modifiers from the mask, and one sets the unequip result for a player's
 * mask slot. hasActiveMask checks the player's active, non-cosmetic mask slots against a caller's
 * test. forEachStack, contains and removeMatching visit both regular and cosmetic stacks of every
 * slot type. personalMaskSlot and personalMenu recognise a menu slot that is the player's own
 * non-cosmetic mask slot.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioAttributeModifierEvent;
import top.theillusivec4.curios.api.event.CurioCanUnequipEvent;
import top.theillusivec4.curios.api.type.ICurioSlot;
import top.theillusivec4.curios.api.type.ICuriosMenu;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class MaskCurios {
    public static final String SLOT = "mask";

    private MaskCurios() {
    }

    public static void register(IEventBus bus) {
        bus.addListener(MaskCurios::attributes);
        bus.addListener(MaskCurios::unequip);
    }

    private static void attributes(CurioAttributeModifierEvent event) {
        // Clears modifiers for a mask stack in any slot, not just the mask slot.
        if (event.getItemStack().is(ModItems.BLACK_SILENCE_MASK.get()))
            event.clearModifiers();
    }

    private static void unequip(CurioCanUnequipEvent event) {
        // Applies only to players and only in the mask slot; other entities and slots keep the
        // default result.
        if (event.getStack().is(ModItems.BLACK_SILENCE_MASK.get())
                && event.getEntity() instanceof Player
                && SLOT.equals(event.getSlotContext().identifier()))
            event.setUnequipResult(true);
    }

    /**
     * Reads only the regular stacks of active mask slots, never cosmetic ones. The stack must be a
     * mask and pass the caller's test.
     */
    public static boolean hasActiveMask(Player player, Predicate<ItemStack> valid) {
        return CuriosApi.getCuriosInventory(player).map(inventory -> {
            var handler = inventory.getStacksHandler(SLOT).orElse(null);
            if (handler == null)
                return false;
            for (int slot = 0; slot < handler.getStacks().getSlots(); slot++) {
                var stack = handler.getStacks().getStackInSlot(slot);
                if (inventory.isSlotActive(SLOT, slot)
                        && stack.is(ModItems.BLACK_SILENCE_MASK.get()) && valid.test(stack))
                    return true;
            }
            return false;
        }).orElse(false);
    }

    private static void forEachStorage(Player player, Consumer<IDynamicStackHandler> action) {
        // Visits every slot type's regular handler, then its cosmetic one.
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> inventory.getCurios().values().forEach(
                handler -> List.of(handler.getStacks(), handler.getCosmeticStacks()).forEach(action)));
    }

    public static void forEachStack(Player player, Consumer<ItemStack> action) {
        forEachStorage(player, storage -> {
            for (int slot = 0; slot < storage.getSlots(); slot++)
                action.accept(storage.getStackInSlot(slot));
        });
    }

    public static boolean contains(Player player, Predicate<ItemStack> predicate) {
        // A one-element array holds the result because the lambda can only capture effectively
        // final locals. The scan does not stop at the first match.
        var found = new boolean[] { false };
        forEachStack(player, stack -> {
            if (predicate.test(stack))
                found[0] = true;
        });
        return found[0];
    }

    /**
     * Empties every matching stack in regular and cosmetic storage across all slot types. Returns
     * true if at least one stack was emptied.
     */
    public static boolean removeMatching(Player player, Predicate<ItemStack> predicate) {
        var changed = new boolean[] { false };
        forEachStorage(player, storage -> {
            for (int slot = 0; slot < storage.getSlots(); slot++) {
                if (predicate.test(storage.getStackInSlot(slot))) {
                    storage.setStackInSlot(slot, ItemStack.EMPTY);
                    changed[0] = true;
                }
            }
        });
        return changed[0];
    }

    public static boolean personalMaskSlot(Slot slot, Player player, ItemStack stack) {
        // True only for a mask stack and a Curios slot that belongs to this same player (an
        // identity comparison), is the mask slot, and is not cosmetic.
        if (!stack.is(ModItems.BLACK_SILENCE_MASK.get()) || !(slot instanceof ICurioSlot curio))
            return false;
        SlotContext context = curio.getSlotContext();
        return context.entity() == player && SLOT.equals(context.identifier()) && !context.cosmetic();
    }

    public static boolean personalMenu(AbstractContainerMenu menu, Player player, ItemStack stack) {
        // True when the menu is a Curios menu and any of its slots passes personalMaskSlot for
        // this stack.
        return menu instanceof ICuriosMenu
                && menu.slots.stream().anyMatch(slot -> personalMaskSlot(slot, player, stack));
    }
}
