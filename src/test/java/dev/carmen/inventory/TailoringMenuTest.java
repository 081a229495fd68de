package dev.carmen.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.client.screen.TailoringScreen;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.item.LibraryOutfitItem;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** I.66: the tailoring station's menu crafts outfits from wool and special fabric through its buttons. */
class TailoringMenuTest {
    private static final int ROLAND = LibraryOutfitItem.Style.values().length;

    /** Opens the station's menu by a right click on the block, with the given inputs in place. */
    private static TailoringMenu open(CarmenStart start, int wool, int fabric) {
        ServerPlayer player = start.player;
        BlockPos pos = player.blockPosition().offset(2, 0, 0);
        player.level().setBlock(pos, ModBlocks.NUOVO_TAILORING_STATION.get().defaultBlockState(), 3);
        AbilityFixture.click(player, pos);
        TailoringMenu menu = (TailoringMenu) player.containerMenu;
        menu.getSlot(TailoringMenu.MATERIAL_SLOT).set(new ItemStack(Items.WHITE_WOOL, wool));
        menu.getSlot(TailoringMenu.FABRIC_SLOT).set(new ItemStack(ModItems.SPECIAL_FABRIC.get(), fabric));
        return menu;
    }

    private static void click(ServerPlayer player, int button) {
        player.connection.handleContainerButtonClick(new ServerboundContainerButtonClickPacket(player.containerMenu.containerId, button));
    }

    @Test
    void stationCraftsALibraryJacketFromWoolAndFabric() {
        CarmenStart start = CarmenStart.boot(false);
        TailoringMenu menu = open(start, 8, 4);
        click(start.player, TailoringMenu.STYLE_BUTTON);
        click(start.player, TailoringMenu.CRAFT_BUTTON);
        assertTrue(menu.getSlot(TailoringMenu.RESULT_SLOT).getItem().is(ModItems.LIBRARY_OUTFITS.get("malkuth_jacket").get()));
        assertEquals(2, menu.getSlot(TailoringMenu.MATERIAL_SLOT).getItem().getCount());
        assertEquals(1, menu.getSlot(TailoringMenu.FABRIC_SLOT).getItem().getCount());

        start.player.closeContainer();
        assertTrue(start.player.getInventory().contains(new ItemStack(ModItems.LIBRARY_OUTFITS.get("malkuth_jacket").get())));
        assertTrue(start.player.getInventory().contains(new ItemStack(Items.WHITE_WOOL, 2)));
    }

    /**
     * The joined client shows the station's screen over its own copy of the menu the server opened,
     * is sent the menu's slots as they change, and closes the screen when the server closes the menu.
     */
    @Test
    void theClientShowsTheStationsScreen() {
        CarmenStart start = CarmenStart.boot(true);
        TailoringMenu menu = open(start, 8, 4);
        assertTrue(Minecraft.getInstance().screen instanceof TailoringScreen screen
                && screen.getMenu() != menu && screen.getMenu().containerId == menu.containerId);
        start.tick();
        assertEquals(8, Minecraft.getInstance().player.containerMenu.getSlot(TailoringMenu.MATERIAL_SLOT).getItem().getCount());
        start.player.closeContainer();
        assertNull(Minecraft.getInstance().screen);
    }

    /** Roland's suit needs Black Silence and costs double; shoes need leather, not wool. */
    @Test
    void lockedOutfitsNeedTheirSkillAndDoubleCostAndShoesNeedLeather() {
        CarmenStart start = CarmenStart.boot(false);
        TailoringMenu menu = open(start, 12, 6);
        click(start.player, TailoringMenu.STYLE_BUTTON + ROLAND);
        click(start.player, TailoringMenu.CRAFT_BUTTON);
        assertTrue(menu.getSlot(TailoringMenu.RESULT_SLOT).getItem().isEmpty());

        PlayerDataManager.set(start.player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
                Map.of("carmen:black_silence", Map.of())));
        click(start.player, TailoringMenu.PART_BUTTON + TailoringMenu.Part.SHOES.ordinal());
        click(start.player, TailoringMenu.CRAFT_BUTTON);
        assertTrue(menu.getSlot(TailoringMenu.RESULT_SLOT).getItem().isEmpty());

        click(start.player, TailoringMenu.PART_BUTTON + TailoringMenu.Part.JACKET.ordinal());
        click(start.player, TailoringMenu.CRAFT_BUTTON);
        assertTrue(menu.getSlot(TailoringMenu.RESULT_SLOT).getItem().is(ModItems.BLACK_SUIT.get()));
        assertTrue(menu.getSlot(TailoringMenu.MATERIAL_SLOT).getItem().isEmpty());
        assertTrue(menu.getSlot(TailoringMenu.FABRIC_SLOT).getItem().isEmpty());
    }
}
