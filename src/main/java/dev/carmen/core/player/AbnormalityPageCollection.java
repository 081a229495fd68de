/*
 * Moves abnormality page items into the player's unlock attachment. A shift-click (quick move,
 * left button) on a page in the player's own inventory consumes one page and sets its bit. Before
 * that, any pages still stored inside book containers are migrated into the same attachment, so
 * pages from books and from clicks end up in one place. Creative players reach the same path
 * through collectCreative, which resyncs the whole menu when a page was claimed.
 */
package dev.carmen.core.player;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.stream.Collectors;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

public final class AbnormalityPageCollection {
    public static void collectCreative(ServerPlayer player, int inventorySlot) {
        // Only acts while the plain inventory menu is open, because the slot index is resolved
        // against inventoryMenu.
        if (!player.isCreative() || player.containerMenu != player.inventoryMenu) return;
        if (collectClick(player.inventoryMenu, inventorySlot, 0, ContainerInput.QUICK_MOVE, player)) {
            player.inventoryMenu.sendAllDataToRemote();
        }
    }

    /**
     * Returns true whenever the clicked stack is a page from some set, even when the unlock is
     * refused or already held. Returns false when the click is not a page collection at all.
     */
    public static boolean collectClick(AbstractContainerMenu menu, int slot, int button,
                                       ContainerInput input, Player player) {
        if (input != ContainerInput.QUICK_MOVE || button != 0 || slot < 0 || slot >= menu.slots.size()) {
            return false;
        }
        Slot source = menu.slots.get(slot);
        if (source.container != player.getInventory() || !source.mayPickup(player)) return false;
        ItemStack stack = source.getItem();
        for (AbnormalityPages.SetDefinition set : AbnormalityPages.SETS) {
            int page = set.pageIndex(stack);
            if (page < 0) continue;
            // On the client the click is claimed without changing any state.
            if (!(player instanceof ServerPlayer serverPlayer)) return true;
            // Being dead or spectating, a different open menu, a carried stack, or an active EGO
            // transformation each block the unlock but still claim the click.
            if (!player.isAlive() || player.isSpectator() || player.containerMenu != menu
                    || !menu.stillValid(player) || !menu.getCarried().isEmpty()
                    || BookEgoTransformation.active(player)) return true;
            // Migrating first folds book-stored pages into the attachment, so the check below sees
            // them and an already-held page is not consumed.
            migrateInventory(serverPlayer);
            AbnormalityPageUnlocks current = player.getData(ModAttachments.ABNORMALITY_PAGES);
            AbnormalityPageUnlocks updated = current.unlock(set.id(), page);
            // unlock returns the same instance when the bit is already set, so a duplicate page
            // stays in its slot.
            if (updated == current) return true;

            player.setData(ModAttachments.ABNORMALITY_PAGES, updated);
            stack.shrink(1);
            // An emptied slot is cleared through setByPlayer; otherwise the shrunk stack stays and
            // the slot is only marked changed.
            if (stack.isEmpty()) source.setByPlayer(ItemStack.EMPTY);
            else source.setChanged();

            player.getInventory().setChanged();
            menu.broadcastChanges();
            return true;
        }
        return false;
    }

    public static void migrateBook(Player player, ItemStack book) {
        // Only server-side abnormality books that carry a container component are migrated.
        if (!(player instanceof ServerPlayer) || !book.is(ModItems.ABNORMALITY_BOOK.get())) return;
        if (!book.has(DataComponents.CONTAINER)) return;
        ItemContainerContents contents = book.get(DataComponents.CONTAINER);
        var stored = contents.allItemsCopyStream().collect(Collectors.toCollection(ArrayList::new));
        AbnormalityPageUnlocks current = player.getData(ModAttachments.ABNORMALITY_PAGES);
        AbnormalityPageUnlocks updated = current;
        boolean changed = false;
        for (AbnormalityPages.SetDefinition set : AbnormalityPages.SETS) {
            // Each set reads four slots starting at its offset, clipped to the stored size. For
            // example, "nihil" at offset 4 reads slots 4–7, but a book with six stored items gives
            // it only slots 4 and 5.
            for (int i = set.offset(); i < Math.min(set.offset() + 4, stored.size()); i++) {
                ItemStack candidate = stored.get(i);
                int page = set.pageIndex(candidate);
                // Stacks of more than one page are left in the book and not unlocked.
                if (page < 0 || candidate.getCount() != 1) continue;
                updated = updated.unlock(set.id(), page);
                stored.set(i, ItemStack.EMPTY);
                changed = true;
            }
        }
        if (!changed) return;
        if (updated != current) player.setData(ModAttachments.ABNORMALITY_PAGES, updated);
        // The container component is dropped once every slot is empty; otherwise it is rewritten
        // without the migrated pages.
        if (stored.stream().allMatch(ItemStack::isEmpty)) book.remove(DataComponents.CONTAINER);
        else book.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(stored));
        player.getInventory().setChanged();
    }

    public static void migrateInventory(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            migrateBook(player, player.getInventory().getItem(slot));
        }
        // The equipped book is checked in addition to every inventory slot; an empty stack fails
        // the item check and is skipped.
        migrateBook(player, AbnormalityBook.equippedStack(player));
    }

    private AbnormalityPageCollection() {}
}
