package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.carmen.client.screen.CarmenScreen;
import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** I.65: the badge opens the skill screen; a purchase click from it is checked and answered by the server. */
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

    private static void send(ServerPlayer player, NetworkHandler.Action action) {
        NetworkRegistry.deliverToServer(player, action);
    }

    /** Clicks the screen's button whose text is the given key, as the mouse would. */
    private static void click(CarmenScreen screen, String key) {
        AbstractWidget button = screen.children().stream().filter(AbstractWidget.class::isInstance)
                .map(AbstractWidget.class::cast)
                .filter(widget -> widget.getMessage().getContents() instanceof TranslatableContents t && t.getKey().equals(key))
                .findFirst().orElseThrow();
        MouseButtonEvent event = new MouseButtonEvent(button.getX() + 1, button.getY() + 1, 0, 0);
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    private static String lastReply(ServerPlayer player) {
        return AbilityFixture.payloads(player, NetworkHandler.Snapshot.class).getLast().message();
    }
}
