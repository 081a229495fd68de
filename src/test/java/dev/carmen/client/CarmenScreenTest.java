package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.screen.CarmenScreen;
import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.inventory.TailoringMenuTest;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import start.CarmenStart;

/** The badge opens the skill screen; a purchase click from it is checked and answered by the server. */
class CarmenScreenTest {
    @Test
    void badgeOpensTheScreenAndAShopClickBuysIntoIt() {
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = start.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CARMEN_BADGE.get()));
        start.dispatch("/carmen currency add 40");
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        CarmenScreen screen = assertInstanceOf(CarmenScreen.class, Minecraft.getInstance().screen);
        assertEquals(CatalogLoader.revision(), CallOfCarmenClient.revision);

        click(screen, "screen.carmen.shop");
        click(screen, "shop.carmen.abnormality_book");
        assertEquals(1, player.getInventory().countItem(ModItems.ABNORMALITY_BOOK.get()));
        assertEquals(Map.of("carmen:light_fragment", 10L), PlayerDataManager.get(player).currencies());
        assertEquals(10L, CallOfCarmenClient.progress.currencies().get("carmen:light_fragment"));
        assertEquals("success", lastReply(player));
        assertSame(screen, Minecraft.getInstance().screen);
    }

    /** The checks run in order: badge, then the 4-tick rate limit, then the catalog revision. */
    @Test
    void requestsAreRefusedWithoutBadgeTooFastOrStale() {
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = start.player;
        start.dispatch("/carmen currency add 200");
        int revision = CatalogLoader.revision();
        send(player, new NetworkHandler.Action("shop", "carmen:abnormality_book", revision));
        assertEquals("badge_required", lastReply(player));

        player.getInventory().add(new ItemStack(ModItems.CARMEN_BADGE.get()));
        send(player, new NetworkHandler.Action("shop", "carmen:abnormality_book", revision + 1));
        assertEquals("stale", lastReply(player));
        // The stale request was timed: three ticks later is too fast, the fourth is accepted.
        AbilityFixture.ticks(start, 3);
        send(player, new NetworkHandler.Action("shop", "carmen:abnormality_book", revision));
        assertEquals("too_fast", lastReply(player));
        start.tick();
        send(player, new NetworkHandler.Action("shop", "carmen:abnormality_book", revision));
        assertEquals("success", lastReply(player));
        assertEquals(1, player.getInventory().countItem(ModItems.ABNORMALITY_BOOK.get()));
    }

    /**
     * Through the client's mouse at the 427x240 GUI: weapon_master sits above the tree's view;
     * the wheel zooms out, a drag pans down to it; a press on it dragged 6 px aside and back buys
     * nothing (zoomed out, the tree does not pan sideways), a click buys it on the server.
     */
    @Test
    void wheelZoomsDragPansAndOnlyAClickBuysANode() {
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = start.player;
        Minecraft mc = Minecraft.getInstance();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CARMEN_BADGE.get()));
        start.dispatch("/carmen currency add 80");
        AbilityFixture.buy(start, "carmen:basic_physical_enhancement", "carmen:basic_agility_enhancement",
                "carmen:perception_enhancement");
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        CarmenScreen screen = assertInstanceOf(CarmenScreen.class, mc.screen);
        mc.setWindowActive(true);
        AbstractWidget node = widget(screen, "skill.carmen.weapon_master");
        assertFalse(node.isMouseOver(node.getX() + 1, node.getY() + 1));

        mouse(start, 200, 80);
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, -1);
        assertEquals(21, widget(screen, "skill.carmen.weapon_master").getWidth());
        mouse(start, 200, 80, GLFW.GLFW_PRESS);
        mouse(start, 200, 130);
        mouse(start, 200, 175, GLFW.GLFW_RELEASE);
        node = widget(screen, "skill.carmen.weapon_master");
        int nodeX = node.getX() + 10, nodeY = node.getY() + 10;
        mouse(start, nodeX, nodeY, GLFW.GLFW_PRESS);
        mouse(start, nodeX + 6, nodeY);
        mouse(start, nodeX, nodeY, GLFW.GLFW_RELEASE);
        assertFalse(PlayerDataManager.get(player).hasSkill("carmen:weapon_master"));
        mouse(start, nodeX, nodeY, GLFW.GLFW_PRESS, GLFW.GLFW_RELEASE);
        assertTrue(PlayerDataManager.get(player).hasSkill("carmen:weapon_master"));
    }

    /** Moves the mouse to the GUI point and ticks (a held button drags there), then sends the left button's actions. */
    private static void mouse(CarmenStart start, double x, double y, int... actions) {
        TailoringMenuTest.moveTo(x, y);
        start.tick();
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        for (int action : actions) mouse.onButton(Minecraft.getInstance().getWindow().handle(), GLFW.GLFW_MOUSE_BUTTON_LEFT, action, 0);
    }

    private static void send(ServerPlayer player, NetworkHandler.Action action) {
        NetworkRegistry.deliverToServer(player, action);
    }

    /** Clicks the screen's button whose text is the given key, as the mouse would. */
    private static void click(CarmenScreen screen, String key) {
        AbstractWidget button = widget(screen, key);
        MouseButtonEvent event = new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0, 0);
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    /** The screen's widget whose text is the given key (a tree node's tooltip text starts with the skill's name). */
    private static AbstractWidget widget(CarmenScreen screen, String key) {
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(widget -> widget.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .findFirst().orElseThrow();
    }

    private static String lastReply(ServerPlayer player) {
        return AbilityFixture.payloads(player, NetworkHandler.Snapshot.class).getLast().message();
    }
}
