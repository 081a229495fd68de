package dev.carmen.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.client.ClientWorld;
import dev.carmen.client.screen.TailoringScreen;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.item.LibraryOutfitItem;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractContainerWidget;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import start.CarmenStart;

/** The tailoring station's menu crafts outfits from wool and special fabric through its buttons. */
public class TailoringMenuTest {
    private static final int ROLAND = LibraryOutfitItem.Style.values().length;

    /** Opens the station's menu by a right click on the block, with the given inputs in place. */
    private static TailoringMenu open(CarmenStart start, int wool, int fabric) {
        ServerPlayer player = start.player;
        BlockPos pos = player.blockPosition().offset(2, 0, 0);
        player.level().setBlock(pos, ModBlocks.NUOVO_TAILORING_STATION.get().defaultBlockState(), Block.UPDATE_ALL);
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

    /** Moves the joined client's cursor to the screen's point. */
    public static void moveTo(double x, double y) {
        Window window = Minecraft.getInstance().getWindow();
        double scale = (double) window.getScreenWidth() / window.getGuiScaledWidth();
        Minecraft.getInstance().mouseHandler.onMove(window.handle(), x * scale, y * scale);
    }

    /** Moves the joined client's cursor to the screen's point and clicks the left button there. */
    static void clickAt(double x, double y) {
        moveTo(x, y);
        long window = Minecraft.getInstance().getWindow().handle();
        Minecraft.getInstance().mouseHandler.onButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        Minecraft.getInstance().mouseHandler.onButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
    }

    /** Clicks the open Tailoring screen's slots in turn, the screen's corner being at left, top. */
    private static void clickSlots(int left, int top, int... indices) {
        for (int index : indices) {
            Slot slot = ((TailoringScreen) Minecraft.getInstance().screen).getMenu().getSlot(index);
            clickAt(left + slot.x, top + slot.y);
        }
    }

    /**
     * Through the joined client's mouse: wool and fabric clicked from the hotbar into the station's
     * slots, then the style and craft buttons, tailor on the server; Escape closes the server's
     * menu, which hands back the jacket and the wool left. The wool left, clicked in again and handed
     * back again by Escape, is sent to the client, whose inventory then equals the server's.
     */
    @Test
    void clientClicksTailorOnTheServerAndEscapeHandsBackTheRest() {
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = start.player;
        player.getInventory().setItem(0, new ItemStack(Items.WHITE_WOOL, 8));
        player.getInventory().setItem(1, new ItemStack(ModItems.SPECIAL_FABRIC.get(), 4));
        TailoringMenu menu = open(start, 0, 0);
        Minecraft mc = Minecraft.getInstance();
        mc.setWindowActive(true);
        TailoringScreen screen = (TailoringScreen) mc.screen;
        int left = (screen.width - 300) / 2, top = (screen.height - 232) / 2;
        clickSlots(left, top, TailoringMenu.INVENTORY_START + 27, TailoringMenu.MATERIAL_SLOT,
                TailoringMenu.INVENTORY_START + 28, TailoringMenu.FABRIC_SLOT);
        AbstractWidget style = (AbstractWidget) ((AbstractContainerWidget) screen.children().getFirst()).children().getFirst();
        AbstractWidget craft = (AbstractWidget) screen.children().getLast();
        clickAt(style.getX() + 1, style.getY() + 1);
        clickAt(craft.getX() + 1, craft.getY() + 1);
        assertTrue(menu.getSlot(TailoringMenu.RESULT_SLOT).getItem().is(ModItems.LIBRARY_OUTFITS.get("malkuth_jacket").get()));
        assertEquals(2, menu.getSlot(TailoringMenu.MATERIAL_SLOT).getItem().getCount());

        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertNull(mc.screen);
        assertTrue(player.containerMenu == player.inventoryMenu);
        assertTrue(player.getInventory().contains(new ItemStack(ModItems.LIBRARY_OUTFITS.get("malkuth_jacket").get())));
        assertTrue(player.getInventory().contains(new ItemStack(Items.WHITE_WOOL, 2)));

        start.tick();
        open(start, 0, 0);
        clickSlots(left, top, TailoringMenu.HOTBAR_START, TailoringMenu.MATERIAL_SLOT);
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 0, 0));
        AbilityFixture.ticks(start, 3);
        assertTrue(ItemStack.matches(new ItemStack(Items.WHITE_WOOL, 2), player.getMainHandItem()));
        assertTrue(ItemStack.matches(player.getMainHandItem(), mc.player.getMainHandItem()));
        ClientWorld.assertInventoryMatches(player, mc.player);
    }

    /**
     * Through the joined client's wheel and clicks: the outfit list scrolled down to xiao, whose
     * craft button stays inactive and crafts nothing until Fervent Emotions is bought, which the
     * client learns from the menu's synced skill slot; then the click crafts the jacket.
     */
    @Test
    void wheelScrollsToXiaoWhoseCraftWaitsForItsSkill() {
        CarmenStart start = CarmenStart.boot(true);
        TailoringMenu menu = open(start, 12, 6);
        start.tick();
        Minecraft mc = Minecraft.getInstance();
        mc.setWindowActive(true);
        TailoringScreen screen = (TailoringScreen) mc.screen;
        AbstractContainerWidget list = (AbstractContainerWidget) screen.children().getFirst();
        AbstractWidget xiao = (AbstractWidget) list.children().get(ROLAND + 2);
        AbstractWidget craft = (AbstractWidget) screen.children().getLast();
        moveTo(list.getX() + 10, list.getY() + 10);
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, -5);
        clickAt(xiao.getX() + 1, xiao.getY() + 1);
        clickAt(craft.getX() + 1, craft.getY() + 1);
        assertFalse(screen.getMenu().meetsRequirements());
        assertFalse(craft.active);
        assertTrue(menu.getSlot(TailoringMenu.RESULT_SLOT).getItem().isEmpty());

        PlayerDataManager.set(start.player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
                Map.of("carmen:fervent_emotions", Map.of())));
        start.tick();
        assertTrue(screen.getMenu().meetsRequirements());
        assertTrue(craft.active);
        clickAt(craft.getX() + 1, craft.getY() + 1);
        assertTrue(menu.getSlot(TailoringMenu.RESULT_SLOT).getItem().is(ModItems.XIAO_JACKET.get()));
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
