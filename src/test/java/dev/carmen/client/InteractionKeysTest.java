package dev.carmen.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.carmen.client.screen.AbnormalityBookScreen;
import dev.carmen.client.screen.TailoringScreen;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.ability.BookEgoTest;
import dev.carmen.core.ability.CrimsonScarTransformation;
import dev.carmen.network.AbnormalityBookNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBlocks;
import dev.carmen.registry.ModItems;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.lwjgl.glfw.GLFW;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * The attack and use buttons on the joined client, clicked through the window's mouse callback and
 * handled on the client's tick at what the player looks at (along +Z from a block's centre).
 */
public class InteractionKeysTest {
    private static CarmenStart boot() {
        CarmenStart start = CarmenStart.boot(true);
        start.player.snapTo(0.5, AbilityFixture.ground(start.player), 0.5);
        Minecraft.getInstance().setWindowActive(true);
        return start;
    }

    /** A press and release of the button, then a tick of the game. */
    public static void click(CarmenStart start, int button) {
        Minecraft mc = Minecraft.getInstance();
        mc.mouseHandler.onButton(mc.getWindow().handle(), button, GLFW.GLFW_PRESS, 0);
        mc.mouseHandler.onButton(mc.getWindow().handle(), button, GLFW.GLFW_RELEASE, 0);
        start.tick();
    }

    /** A right click opens the book in hand (not while stunned, on the client either), then the station ahead. */
    @Test
    void rightClicksOpenTheBookAndTheStation() {
        CarmenStart start = boot();
        ServerPlayer player = start.player;
        Minecraft mc = Minecraft.getInstance();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ABNORMALITY_BOOK.get()));
        ZelkovaStatusEffects.stunFor(player, null, 5);
        click(start, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertNull(mc.screen);
        assertFalse(mc.player.swinging);
        AbilityFixture.ticks(start, 5);
        click(start, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertTrue(mc.screen instanceof AbnormalityBookScreen);

        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.level().setBlock(player.blockPosition().offset(0, 1, 2), ModBlocks.NUOVO_TAILORING_STATION.get().defaultBlockState(), Block.UPDATE_ALL);
        click(start, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        assertTrue(mc.screen instanceof TailoringScreen);
    }

    /** A left click with Durandal only cuts (the hand's vanilla attack is cancelled, unswung); with an empty hand it hits. */
    @Test
    void leftClicksCutWithDurandalAndHitBareHanded() {
        CarmenStart start = boot();
        ServerPlayer player = start.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
        Cow cut = cow(start);
        click(start, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        AbilityFixture.ticks(start, 20);
        assertTrue(cut.getHealth() < cut.getMaxHealth());
        assertFalse(Minecraft.getInstance().player.swinging);

        cut.discard();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Cow hit = cow(start);
        click(start, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        assertTrue(hit.getHealth() < hit.getMaxHealth());
    }

    /** With no screen open the wheel (up selects the slot to the left, wrapping) and a hotbar key change the held item on the client and the server. */
    @Test
    void theWheelAndTheHotbarKeysChangeTheHeldItem() {
        CarmenStart start = boot();
        ServerPlayer player = start.player;
        Minecraft mc = Minecraft.getInstance();
        player.getInventory().setItem(8, new ItemStack(ModItems.DURANDAL.get()));
        player.getInventory().setItem(2, new ItemStack(ModItems.ABNORMALITY_BOOK.get()));
        start.tick();
        scroll(start);
        assertTrue(player.getMainHandItem().is(ModItems.DURANDAL.get()) && mc.player.getMainHandItem().is(ModItems.DURANDAL.get()));
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_3, 0, 0));
        // The key's slot is selected after this tick's send of the slot, so it reaches the server on the next.
        AbilityFixture.ticks(start, 2);
        assertTrue(player.getMainHandItem().is(ModItems.ABNORMALITY_BOOK.get()) && mc.player.getMainHandItem().is(ModItems.ABNORMALITY_BOOK.get()));
    }

    /** While the Crimson Scar form is active the wheel keeps the selected slot. */
    @Test
    void theWheelKeepsTheSlotInTheCrimsonScarForm() {
        CarmenStart start = boot();
        ServerPlayer player = BookEgoTest.readyForEgo(start, 0);
        NetworkRegistry.deliverToServer(player, new AbnormalityBookNetwork.Request(0, 4, 0, 0));
        assertTrue(CrimsonScarTransformation.active(Minecraft.getInstance().player));
        scroll(start);
        assertEquals(0, Minecraft.getInstance().player.getInventory().getSelectedSlot());
        assertEquals(0, player.getInventory().getSelectedSlot());
    }

    /** In the Crimson Scar form a lock key bound to a mouse button marks the creature looked at. */
    @Test
    void aLockOnAMouseButtonMarksTheTargetInTheCrimsonScarForm() {
        CarmenStart start = boot();
        ServerPlayer player = BookEgoTest.readyForEgo(start, 0);
        NetworkRegistry.deliverToServer(player, new AbnormalityBookNetwork.Request(0, 4, 0, 0));
        Cow cow = cow(start);
        CrimsonScarClient.LOCK.setKey(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_4));
        try {
            click(start, GLFW.GLFW_MOUSE_BUTTON_4);
        } finally {
            CrimsonScarClient.LOCK.setKey(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_R));
        }
        assertEquals(cow.getId(), player.getData(ModAttachments.CRIMSON_SCAR).target());
    }

    /**
     * After a teleport into the Nether the client's new player has the form's synced state, the ego cast the owner alone
     * sees, and the server's selected slot and held item.
     */
    @Test
    void theClientsNewPlayerKeepsTheFormAndTheSlotInTheNether() {
        CarmenStart start = boot();
        ServerPlayer player = BookEgoTest.readyForEgo(start, 0);
        Minecraft mc = Minecraft.getInstance();
        player.getInventory().setItem(3, new ItemStack(Items.IRON_SWORD));
        mc.keyboardHandler.keyPress(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_4, 0, 0));
        AbilityFixture.ticks(start, 2);
        NetworkRegistry.deliverToServer(player, new AbnormalityBookNetwork.Request(0, 4, 0, 0));
        LocalPlayer before = mc.player;
        player.teleportTo(start.server.getLevel(Level.NETHER), 0.5, 100, 0.5, Set.of(), 0, 0, true);
        assertNotSame(before, mc.player);
        assertTrue(CrimsonScarTransformation.active(mc.player));
        assertEquals(player.getData(ModAttachments.ABNORMALITY_BOOK), mc.player.getData(ModAttachments.ABNORMALITY_BOOK));
        assertEquals(3, mc.player.getInventory().getSelectedSlot());
        assertTrue(mc.player.getMainHandItem().is(Items.IRON_SWORD));
    }

    /** One notch of the wheel up, then a tick of the game. */
    private static void scroll(CarmenStart start) {
        Minecraft mc = Minecraft.getInstance();
        mc.mouseHandler.onScroll(mc.getWindow().handle(), 0, 1);
        start.tick();
    }

    /** A still cow two blocks ahead at the player's eye height, sent to the client with what the player holds. */
    private static Cow cow(CarmenStart start) {
        Cow cow = AbilityFixture.spawn(start.player.level(), EntityType.COW, Cow::new, 0.5, start.player.getY() + 0.5, 2.5);
        cow.setNoAi(true);
        cow.setNoGravity(true);
        start.tick();
        return cow;
    }
}
