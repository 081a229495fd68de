/*
 * Checks the Abnormality Book's menu from both sides of the connection. On the server, using the
 * held book opens an AbnormalityBookMenu whose set is picked by button clicks and stored on the
 * book. Pages are collected into the player's page-unlock attachment, either by shift-clicks
 * routed through AbnormalityPageCollection or by the creative-mode CollectPage payload. The client
 * tests go through the joined client's real mouse input. The old-book test checks that pages
 * stored in a book's container component move into the unlocks when it is opened.
 */
package dev.carmen.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.InteractionKeysTest;
import dev.carmen.client.screen.AbnormalityBookScreen;
import dev.carmen.core.player.AbnormalityPageCollection;
import dev.carmen.core.player.AbnormalityPageUnlocks;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.network.AbnormalityBookNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import start.CarmenStart;

/** The held Abnormality Book opens its menu; shift-clicking a page there collects it. */
class AbnormalityBookMenuTest {
    /**
     * Puts the book in the main hand and uses it through the game-mode handler, as a right click
     * would. The cast works because that use leaves the book's menu as the player's open
     * container.
     */
    private static AbnormalityBookMenu openBook(CarmenStart start, ItemStack book) {
        var player = start.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, book);
        player.gameMode.useItem(player, player.level(), book, InteractionHand.MAIN_HAND);
        return (AbnormalityBookMenu) player.containerMenu;
    }

    @Test
    void bookOpensItsMenuWhereAShiftClickedPageIsCollected() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        AbnormalityBookMenu menu = openBook(start, book);
        assertEquals("scars", menu.set().id());
        // Button 1 moves from "scars" to "nihil", and the choice is written onto the book as
        // selected index 1.
        player.connection.handleContainerButtonClick(new ServerboundContainerButtonClickPacket(menu.containerId, 1));
        assertEquals("nihil", menu.set().id());
        assertEquals(1, AbnormalityPages.selected(book));

        // Inventory slot 10 is menu slot 1; the mixin hands the click to the collection first.
        player.getInventory().setItem(10, new ItemStack(ModItems.SWORD_OF_TEARS_PAGE.get(), 2));
        // Menu slots 0 to 26 map to inventory slots 9 to 35, so menu slot 1 is inventory 10. The
        // shift-click takes one of the two pages, leaving a count of 1.
        assertTrue(AbnormalityPageCollection.collectClick(menu, 1, 0, ContainerInput.QUICK_MOVE, player));
        assertEquals(1, player.getInventory().getItem(10).getCount());
        // Collecting that page sets bit 1 of the nihil set's mask, giving 0b10.
        assertEquals(0b10, menu.available());
        // A page already collected stays where it is.
        assertTrue(AbnormalityPageCollection.collectClick(menu, 1, 0, ContainerInput.QUICK_MOVE, player));
        assertEquals(1, player.getInventory().getItem(10).getCount());

        // The book's own slot (hotbar 0, menu slot 27) cannot be picked up or swapped away.
        menu.clicked(27, 0, ContainerInput.PICKUP, player);
        assertTrue(menu.getCarried().isEmpty());
        menu.clicked(5, 0, ContainerInput.SWAP, player);
        assertTrue(player.getInventory().getItem(0).is(ModItems.ABNORMALITY_BOOK.get()));
        // A click on the book's own slot is not handled as a page collection, so it returns false
        // and the normal menu rules apply.
        assertFalse(AbnormalityPageCollection.collectClick(menu, 27, 0, ContainerInput.QUICK_MOVE, player));
    }

    /**
     * Through the joined client's mouse, the screen opened by a right click shows the server's set,
     * and its first set button switches the server's menu to that set, which the open screen's menu
     * then shows with its pages.
     */
    @Test
    void theScreensSetButtonSwitchesTheSetOnTheServer() {
        CarmenStart start = CarmenStart.boot(true);
        // Unlocks a page in the scars set, so its mask is not empty when the screen switches to
        // it.
        start.player.setData(ModAttachments.ABNORMALITY_PAGES, AbnormalityPageUnlocks.EMPTY.unlock("scars", 2));
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        AbnormalityPages.select(book, 1);
        start.player.setItemInHand(InteractionHand.MAIN_HAND, book);
        // The tick sends the held book, and its selected set index of 1, to the client before the
        // right click.
        start.tick();
        Minecraft mc = Minecraft.getInstance();
        mc.setWindowActive(true);
        InteractionKeysTest.click(start, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        AbnormalityBookMenu menu = (AbnormalityBookMenu) start.player.containerMenu;
        var screen = (AbnormalityBookScreen) mc.screen;
        assertEquals(menu.selected(), screen.getMenu().selected());
        // The screen's first child is the set list, and its first entry is the scars button.
        // Clicking one pixel inside its corner hits that button.
        var sets = (AbstractContainerWidget) screen.children().getFirst();
        AbstractWidget scars = (AbstractWidget) sets.children().getFirst();
        TailoringMenuTest.clickAt(scars.getX() + 1, scars.getY() + 1);
        // The click sends a button packet, and the tick lets the server apply it and sync it back.
        // The same screen instance stays open; it is not reopened.
        start.tick();
        assertEquals("scars", menu.set().id());
        assertSame(screen, mc.screen);
        assertEquals(menu.selected(), screen.getMenu().selected());
        assertEquals(menu.available(), screen.getMenu().available());
    }

    /** Pages left inside an old book's container are turned into unlocks when it is opened. */
    @Test
    void openingAnOldBookMovesItsStoredPagesIntoTheUnlocks() {
        CarmenStart start = CarmenStart.boot(false);
        ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
        // An eight-slot container holding a scar page at index 1 and a venom page at index 7.
        book.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(ItemStack.EMPTY,
                new ItemStack(ModItems.SCAR_PAGE.get()), ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY,
                ItemStack.EMPTY, ItemStack.EMPTY, new ItemStack(ModItems.VENOM_PAGE.get()))));
        AbnormalityBookMenu menu = openBook(start, book);
        // Traced through the asserts: index 1 becomes bit 1 of scars (0b10), index 7 becomes bit 3
        // of nihil (0b1000), and the container component is removed.
        assertEquals(0b10, menu.available());
        assertEquals(0b1000, start.player.getData(ModAttachments.ABNORMALITY_PAGES).available("nihil"));
        assertFalse(book.has(DataComponents.CONTAINER));
    }

    /** In the creative inventory the client sends the page's inventory-menu slot; only a creative player collects it. */
    @Test
    void creativeInventoryCollectsAPageThroughItsPayload() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        ItemStack page = new ItemStack(ModItems.HUNTING_TARGET_PAGE.get());
        player.getInventory().setItem(12, page);
        // Inventory index 12 and inventory-menu slot numbers differ. The menu slot is found by
        // matching the very stack that was placed there.
        int slot = player.inventoryMenu.slots.stream().filter(s -> s.getItem() == page).findFirst().orElseThrow().index;
        NetworkRegistry.deliverToServer(player, new AbnormalityBookNetwork.CollectPage(slot));
        assertEquals(0, player.getData(ModAttachments.ABNORMALITY_PAGES).available("scars"));
        // The first payload is ignored in survival, so the scars mask stays 0. In creative the
        // same payload sets bit 0 and empties inventory slot 12.
        player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        NetworkRegistry.deliverToServer(player, new AbnormalityBookNetwork.CollectPage(slot));
        assertEquals(0b1, player.getData(ModAttachments.ABNORMALITY_PAGES).available("scars"));
        assertTrue(player.getInventory().getItem(12).isEmpty());
    }
}
