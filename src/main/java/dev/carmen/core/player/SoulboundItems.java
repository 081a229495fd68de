/*
 * Keeps a fixed set of items with their owner. These are the gloves, the mask, and every
 * SkillWeaponItem or RolandModelWeaponItem, as decided by isBound. Menu clicks, entity use, shelf
 * use and decorated-pot use that would move such items away are blocked. Tossing is cancelled, and
 * a copy is queued in the RETURNED_GLOVES attachment until returnPending can put it into an empty
 * main-inventory slot. Before a reset, missingForReset names the skill-linked items the player
 * lacks. removeForReset then strips every bound stack from all the places the player holds items.
 * Both removal and return end with sync, so the client sees the server's slots.
 */
package dev.carmen.core.player;

import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.item.RolandModelWeaponItem;
import dev.carmen.item.SkillWeaponItem;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.ShelfBlock;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class SoulboundItems {
    private SoulboundItems() {
    }

    /**
     * Builds a comma-separated list of names, one per skill whose required item cannot be found. A
     * separator is added only once the text is non-empty, so a player with weapon_master and kali
     * who lacks both gets the gloves name, then ", ", then the mimicry name. An empty result means
     * nothing is missing.
     */
    public static Component missingForReset(ServerPlayer player) {
        MutableComponent missing = Component.empty();
        CallOfCarmenPlayerData data = PlayerDataManager.get(player);
        if (data.hasSkill("carmen:weapon_master")
                && !contains(player, stack -> stack.is(ModItems.BLACK_SILENCE_GLOVES.get()))) {
            missing.append(new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()).getHoverName());
        }
        // A mask only counts if the server-wide grants say it belongs to this player or is
        // unclaimed, and if it is not revoked.
        if (data.hasSkill("carmen:black_silence")
                && !contains(player, stack -> stack.is(ModItems.BLACK_SILENCE_MASK.get())
                        && BlackSilenceMaskGrants.belongsToOrUnclaimed(player, stack)
                        && !BlackSilenceMaskGrants.get(player.level().getServer()).isRevoked(stack))) {
            if (!missing.getString().isEmpty()) missing.append(", ");
            missing.append(new ItemStack(ModItems.BLACK_SILENCE_MASK.get()).getHoverName());
        }
        if (data.hasSkill("carmen:kali")
                && !contains(player, stack -> stack.is(ModItems.MIMICRY.get()))) {
            if (!missing.getString().isEmpty()) missing.append(", ");
            missing.append(new ItemStack(ModItems.MIMICRY.get()).getHoverName());
        }
        if (data.hasSkill(XiaoEquipment.SKILL)
                && !contains(player, stack -> stack.is(ModItems.LONG_SHENG_JIU_ZI.get()))) {
            if (!missing.getString().isEmpty()) missing.append(", ");
            missing.append(new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()).getHoverName());
        }
        if (data.hasSkill("carmen:yang_bismok")
                && !contains(player, stack -> stack.is(ModItems.YANG_SWORD.get()))) {
            if (!missing.getString().isEmpty()) missing.append(", ");
            missing.append(new ItemStack(ModItems.YANG_SWORD.get()).getHoverName());
        }
        // A Roland weapon is required when the summoned flag is set or a current weapon id is
        // stored. With no stored id, any stack with a non-empty weapon id satisfies the check.
        // Otherwise the ids must match, and the message names that weapon's translation key.
        String expected = player.getData(ModAttachments.ROLAND_CURRENT_WEAPON);
        if ((player.getData(ModAttachments.ROLAND_SUMMONED) || !expected.isEmpty())
                && !contains(player, stack -> {
                    String id = RolandWeaponManager.weaponId(stack);
                    return !id.isEmpty() && (expected.isEmpty() || expected.equals(id));
                })) {
            if (!missing.getString().isEmpty()) missing.append(", ");
            missing.append(Component.translatable(expected.isEmpty()
                    ? "message.carmen.reset_summoned_weapon"
                    : "weapon.carmen." + expected));
        }
        // Bound stacks on the cursor or waiting in the pending-return list lie outside the
        // searched slots, so they add a generic entry asking for items to be returned.
        if (isBound(player.containerMenu.getCarried())
                || isBound(player.inventoryMenu.getCarried())
                || player.getData(ModAttachments.RETURNED_GLOVES).stream().anyMatch(SoulboundItems::isBound)) {
            if (!missing.getString().isEmpty()) missing.append(", ");
            missing.append(Component.translatable("message.carmen.reset_return_items"));
        }
        return missing;
    }

    /**
     * Scans every slot of the player's inventory, then falls back to the Curios slots handled by
     * MaskCurios.
     */
    private static boolean contains(ServerPlayer player, Predicate<ItemStack> predicate) {
        for (int index = 0; index < player.getInventory().getContainerSize(); index++) {
            if (predicate.test(player.getInventory().getItem(index))) return true;
        }
        return MaskCurios.contains(player, predicate);
    }

    /**
     * Looks wider than contains: it also checks both carried stacks and the pending-return list.
     */
    public static boolean hasItem(ServerPlayer player, Item item) {
        return contains(player, stack -> stack.is(item))
                || player.containerMenu.getCarried().is(item)
                || player.inventoryMenu.getCarried().is(item)
                || player.getData(ModAttachments.RETURNED_GLOVES).stream()
                        .anyMatch(stack -> stack.is(item));
    }

    /**
     * Clears Curios slots first, then the inventory and ender chest, both carried stacks and the
     * pending list. It then resets the Roland summon state and resyncs the menus so the client
     * drops the removed stacks.
     */
    public static void removeForReset(ServerPlayer player) {
        MaskCurios.removeMatching(player, SoulboundItems::isBound);
        for (Container container : List.of(player.getInventory(), player.getEnderChestInventory())) {
            for (int index = 0; index < container.getContainerSize(); index++) {
                if (isBound(container.getItem(index))) container.setItem(index, ItemStack.EMPTY);
            }
        }
        if (isBound(player.containerMenu.getCarried())) player.containerMenu.setCarried(ItemStack.EMPTY);
        if (isBound(player.inventoryMenu.getCarried())) player.inventoryMenu.setCarried(ItemStack.EMPTY);
        player.setData(ModAttachments.RETURNED_GLOVES,
                player.getData(ModAttachments.RETURNED_GLOVES).stream()
                        .filter(stack -> !isBound(stack)).toList());
        player.setData(ModAttachments.ROLAND_SUMMONED, false);
        player.setData(ModAttachments.ROLAND_CURRENT_WEAPON, "");
        sync(player);
    }

    /**
     * A true result means the click is refused. Slot ids outside the menu's range, negative ones
     * included, are never blocked here.
     */
    public static boolean blocksClick(AbstractContainerMenu menu, int slotId, int button,
                                      ContainerInput input, Player player) {
        if (slotId < 0 || slotId >= menu.slots.size()) return false;
        Slot slot = menu.slots.get(slotId);
        boolean personal = slot.container == player.getInventory();
        return switch (input) {
            // Placing a carried bound stack into a slot that is not the player's inventory is
            // refused. The exceptions are MaskCurios personal mask slots and the mask going into
            // slot 0 of an enchanting or anvil menu.
            case PICKUP, QUICK_CRAFT  -> !personal && isBound(menu.getCarried())
                    && !MaskCurios.personalMaskSlot(slot, player, menu.getCarried())
                    && !maskEnchantingInput(menu, slotId, menu.getCarried());
            // Number-key swaps only use hotbar indices 0–8 or 40. The swap is refused when it
            // would push a bound stack from that inventory index into a foreign slot, with the
            // same two exceptions as above.
            case SWAP -> !personal && (button >= 0 && button < 9 || button == 40)
                    && isBound(player.getInventory().getItem(button))
                    && !MaskCurios.personalMaskSlot(slot, player, player.getInventory().getItem(button))
                    && !maskEnchantingInput(menu, slotId, player.getInventory().getItem(button));
            // Shift-clicking a bound stack out of the player's own slots is refused in any menu
            // other than the player's inventory menu. It is allowed in a MaskCurios personal menu,
            // or for the mask when slot 0 of an enchanting or anvil menu is still empty.
            case QUICK_MOVE -> personal && isBound(slot.getItem()) && menu != player.inventoryMenu
                    && !MaskCurios.personalMenu(menu, player, slot.getItem())
                    && (!maskEnchantingInput(menu, 0, slot.getItem()) || menu.getSlot(0).hasItem());
            default -> false;
        };
    }

    /**
     * Slot 0 of an enchanting or anvil menu is the only foreign slot the mask may enter.
     */
    private static boolean maskEnchantingInput(AbstractContainerMenu menu, int slotId, ItemStack stack) {
        return slotId == 0 && stack.is(ModItems.BLACK_SILENCE_MASK.get())
                && (menu instanceof EnchantmentMenu || menu instanceof AnvilMenu);
    }

    public static void register(IEventBus bus) {
        bus.addListener(SoulboundItems::interactEntity);
        bus.addListener(SoulboundItems::interactEntityAt);
        bus.addListener(SoulboundItems::interactBlock);
    }

    private static void interactEntity(PlayerInteractEvent.EntityInteract event) {
        // Using a bound item on an entity is cancelled outright.
        if (isBound(event.getItemStack())) event.setCanceled(true);
    }

    private static void interactEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (isBound(event.getItemStack())) event.setCanceled(true);
    }

    /**
     * Shelves refuse the click if any of the first nine inventory slots holds a bound stack, not
     * just the held one. Decorated pots only check the stack in hand.
     */
    private static void interactBlock(PlayerInteractEvent.RightClickBlock event) {
        Block block = event.getLevel().getBlockState(event.getPos()).getBlock();
        if (block instanceof ShelfBlock) {
            for (int index = 0; index < 9; index++) {
                if (isBound(event.getEntity().getInventory().getItem(index))) {
                    event.setCanceled(true);
                    return;
                }
            }
            if (isBound(event.getItemStack())) event.setCanceled(true);
        } else if (block instanceof DecoratedPotBlock && isBound(event.getItemStack())) {
            event.setCanceled(true);
        }
    }

    public static boolean isBound(ItemStack stack) {
        // An empty stack is never bound, so empty slots and cursors pass every check.
        return !stack.isEmpty() && (stack.is(ModItems.BLACK_SILENCE_GLOVES.get())
                || stack.is(ModItems.BLACK_SILENCE_MASK.get())
                || stack.getItem() instanceof SkillWeaponItem
                || stack.getItem() instanceof RolandModelWeaponItem);
    }

    /**
     * Resends menu contents for server players, and reports false in every case.
     */
    public static boolean rejectDrop(Player player) {
        if (player instanceof ServerPlayer serverPlayer) sync(serverPlayer);
        return false;
    }

    private static void sync(ServerPlayer player) {
        player.inventoryMenu.sendAllDataToRemote();
        // The player's inventory menu is always resent. The open menu is resent only when it is a
        // different menu, so the same data is not sent twice.
        if (player.containerMenu != player.inventoryMenu) player.containerMenu.sendAllDataToRemote();
    }

    public static void onToss(ItemTossEvent event) {
        // Only bound stacks tossed by server players are intercepted. The entity is cancelled, and
        // a copy joins the pending list, which is stored as an immutable copy.
        if (!(event.getPlayer() instanceof ServerPlayer player) || !isBound(event.getEntity().getItem())) return;
        event.setCanceled(true);
        ArrayList<ItemStack> pending = new ArrayList<>(player.getData(ModAttachments.RETURNED_GLOVES));
        pending.add(event.getEntity().getItem().copy());
        player.setData(ModAttachments.RETURNED_GLOVES, List.copyOf(pending));
    }

    public static void returnPending(ServerPlayer player) {
        List<ItemStack> pending = player.getData(ModAttachments.RETURNED_GLOVES);
        // Nothing happens while the list is empty or the player is dead, so pending items wait for
        // a later call.
        if (pending.isEmpty() || !player.isAlive()) return;
        ArrayList<ItemStack> remaining = new ArrayList<>();
        boolean changed = false;
        for (ItemStack saved : pending) {
            boolean placed = false;
            // Each saved stack takes the first empty slot among indices 0–35. With two pending
            // stacks and one free slot, the first is placed and the second stays in the list.
            for (int index = 0; index < 36; index++) {
                if (player.getInventory().getItem(index).isEmpty()) {
                    player.getInventory().setItem(index, saved.copy());
                    placed = true;
                    changed = true;
                    break;
                }
            }
            if (!placed) remaining.add(saved);
        }
        player.setData(ModAttachments.RETURNED_GLOVES, List.copyOf(remaining));
        // A resync is sent only when at least one stack was placed.
        if (changed) sync(player);
    }
}
