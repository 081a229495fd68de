/*
 * Handles the Abnormality Book key and the targeting modes on the client. register hooks up the
 * key mapping, a handler for the server's targeting payload that sets armed and swords, a per-tick
 * reset when the world or player changes or the book becomes unusable, and a centered HUD hint. A
 * key press either cancels with Escape, closes the cards screen, fires a sword, sends a target, or
 * opens the cards screen. select runs from the cards screen, and every request goes through send
 * with an operation code.
 */
package dev.carmen.client;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.client.screen.AbnormalityCardsScreen;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.AbnormalityBookTargeting;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.core.player.AbnormalityPages;
import dev.carmen.network.AbnormalityBookNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
Client key handling and targeting state for the equipped Abnormality Book.
 */
public final class AbnormalityBookClient {
    public static final KeyMapping KEY = new KeyMapping("key.carmen.abnormality_book", GLFW.GLFW_KEY_F, KeyMapping.Category.GAMEPLAY);
    /**
     * armed means a hunting-target page waits for a target; while swords is above zero, the key
     * sends operation 3 instead.
     */
    private static boolean armed;
    private static int swords;
    /**
     * Kept as plain Object and compared by reference only, to notice a change of world or player.
     */
    private static Object level;
    private static Object player;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterKeyMappingsEvent event) -> event.register(KEY));
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> event.register(AbnormalityBookNetwork.Targeting.TYPE, (state, context) -> {
            // canUse is checked first, so the server's payload cannot turn either mode on while
            // the book is unusable.
            armed = canUse() && state.armed();
            swords = canUse() ? state.swords() : 0;
        }));
        NeoForge.EVENT_BUS.addListener(AbnormalityBookClient::key);
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // Clears both modes when the world or the player object changes, or the book becomes
            // unusable, so the state does not carry over.
            if (level != mc.level || player != mc.player || !canUse()) {
                armed = false;
                swords = 0;
            }
            level = mc.level;
            player = mc.player;
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // Drawn only with no screen open and the GUI shown, centered horizontally and 18
            // pixels below the middle of the screen.
            if ((armed || swords > 0) && canUse() && !mc.options.hideGui && mc.screen == null) {
                net.minecraft.network.chat.MutableComponent hint = net.minecraft.network.chat.Component.translatable(
                        swords > 0 ? "hud.carmen.sword_of_tears" : "hud.carmen.book_aim", KEY.getTranslatedKeyMessage());
                event.getGuiGraphics()
                        .text(mc.font, hint, (mc.getWindow().getGuiScaledWidth() - mc.font.width(hint)) / 2, mc.getWindow().getGuiScaledHeight() / 2 + 18, 0xFFFFD98A, true);
            }
        });
    }

    /**
     * Every condition must hold; the key handler, the payload handler, the tick reset, the hint
     * and select all rely on it.
     */
    public static boolean canUse() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        return mc.player != null && mc.level != null
                && mc.getConnection() != null && mc.player.isAlive() && !mc.player.isSpectator()
                && !dev.carmen.core.ability.BookEgoTransformation.active(mc.player)
                && !AbnormalityBook.equippedStack(mc.player).isEmpty()
                && !BossExitMovement.frozen(mc.player) && !ZelkovaStatusEffects.isStunned(mc.player);
    }

    private static void key(InputEvent.Key event) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (event.getAction() == GLFW.GLFW_RELEASE) return;
        // Escape cancels only while a mode is on: it sends operation 2, and if a pause screen is
        // showing it is closed, so Escape only cancels.
        if (event.getAction() == GLFW.GLFW_PRESS && (armed || swords > 0) && event.getKeyEvent().key() == GLFW.GLFW_KEY_ESCAPE) {
            armed = false;
            swords = 0;
            send(2, 0);
            if (mc.screen instanceof net.minecraft.client.gui.screens.PauseScreen) mc.setScreen(null);
            return;
        }
        if (!canUse() || !KEY.matches(event.getKeyEvent()) || !mc.isWindowActive()) return;
        if (mc.screen != null && !(mc.screen instanceof AbnormalityCardsScreen)) {
            // Ignore the key while any other screen is open.
            return;
        }
        // If the book key shares a binding with swap-offhand, that mapping's queued clicks are
        // drained so the swap does not also fire.
        if (mc.options.keySwapOffhand.matches(event.getKeyEvent())) while (mc.options.keySwapOffhand.consumeClick()) {}
        while (KEY.consumeClick()) {}
        // The queued clicks are drained before this check, so key repeats do nothing.
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        if (mc.screen instanceof AbnormalityCardsScreen) {
            mc.setScreen(null);
        } else if (swords > 0) {
            send(3, 0);
        } else if (armed) {
            // If no entity is found, nothing is sent and the book stays armed.
            LivingEntity target = AbnormalityBookTargeting.find(mc.player, mc.level.entitiesForRendering(), mc.player.getLookAngle());
            if (target != null) send(1, target.getId());
        } else {
            mc.setScreen(new AbnormalityCardsScreen(
                    AbnormalityPages.selected(dev.carmen.core.player.AbnormalityBook.equippedStack(mc.player))));
        }
    }

    public static void select(int index) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!canUse()) return;
        AbnormalityPages.SetDefinition set = AbnormalityPages.SETS.get(
                AbnormalityPages.selected(dev.carmen.core.player.AbnormalityBook.equippedStack(mc.player)));
        // Only indices below 4 can turn on a mode. For example, an index whose page is
        // SWORD_OF_TEARS gives 4 swords and armed false. Higher indices clear both modes but are
        // still sent as operation 0.
        armed = index < 4
                && set.pages().get(index) == AbnormalityPages.Page.HUNTING_TARGET;
        swords = index < 4 && set.pages().get(index)
                == AbnormalityPages.Page.SWORD_OF_TEARS ? 4 : 0;
        send(0, index);
        mc.setScreen(null);
    }

    /**
     * Each request carries the player's current yaw and pitch; with no local player, nothing is
     * sent.
     */
    private static void send(int operation, int value) {
        net.minecraft.client.player.LocalPlayer p = net.minecraft.client.Minecraft.getInstance().player;
        if (p != null) {
            ClientPacketDistributor.sendToServer(new AbnormalityBookNetwork.Request(operation, value, p.getYRot(), p.getXRot()));
        }
    }

    private AbnormalityBookClient() { }
}
