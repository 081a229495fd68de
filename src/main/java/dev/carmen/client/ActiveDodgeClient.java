/*
 * Turns presses and releases of the sprint binding, whether a keyboard key or a mouse button, into
 * dodge requests to the server, and reconciles the server's State and Canceled replies with local
 * dodge state. A press sends a kind-0 request and records the player, level and binding string. A
 * release sends kind 1 with the held movement direction if it was a valid tap past the reuse
 * deadline, and kind 2 otherwise. A kind-1 request sets `awaiting` until a State reply arrives; an
 * accepted reply becomes `transaction` until `endTick`. Each tick resets everything when the
 * player or level object changes, and cancels stale or invalid work.
 */
package dev.carmen.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.combat.DodgeRules;
import dev.carmen.network.ActiveDodgeNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Client side of Active Dodge: turns sprint taps into dodge requests and tracks the server's answers. */
public final class ActiveDodgeClient {
    /**
     * Compared by identity with the current client player and level, so a respawn or world change
     * is seen as a different context.
     */
    private static Object player;
    private static Object level;
    private static boolean held;
    private static long pressed;
    private static String binding;
    private static boolean awaiting;
    private static long transaction;
    private static long endTick;
    private static long requestedAt;
    /**
     * Highest State sequence handled so far; it resets to 0 when the player or level changes.
     */
    private static long lastSequence;

    public static void register(IEventBus bus) {
        bus.addListener((RegisterClientPayloadHandlersEvent event) -> {
            event.register(ActiveDodgeNetwork.Canceled.TYPE, (canceled, context) -> {
                // A zero sequence names no transaction, so it only ends the wait for a reply.
                if (canceled.sequence() == 0) { awaiting = false; return; }
                refreshDeadline();
                ActiveDodge.cancelReceived(Minecraft.getInstance().player, canceled.sequence());
                // Only a cancel for the current transaction clears it; a cancel for another
                // sequence leaves it running.
                if (transaction == canceled.sequence()) { transaction = 0; awaiting = false; }
            });
            event.register(ActiveDodgeNetwork.State.TYPE, (state, context) -> {
                // Repeated or out-of-order replies are dropped; after sequence 5, a State with 4
                // or 5 is ignored.
                if (state.sequence() <= lastSequence) return;
                lastSequence = state.sequence();
                // A reply counts only if a kind-1 request is still outstanding, the press context
                // still holds and ActiveDodge accepts the state; otherwise a Cancel for that
                // sequence goes back to the server.
                boolean accepted = awaiting && validContext() && ActiveDodge.receive(Minecraft.getInstance().player, state);
                awaiting = false;
                // The next dodge is blocked until the current game time plus REUSE_TICKS.
                if (accepted) { transaction = state.sequence(); endTick = Minecraft.getInstance().level.getGameTime() + DodgeRules.REUSE_TICKS; }
                else ClientPacketDistributor.sendToServer(new ActiveDodgeNetwork.Cancel(state.sequence()));
            });
        });
        NeoForge.EVENT_BUS.addListener(ActiveDodgeClient::key);
        NeoForge.EVENT_BUS.addListener(ActiveDodgeClient::mouse);
        NeoForge.EVENT_BUS.addListener(ActiveDodgeClient::tick);
    }
    /**
     * Requires a player, level and connection, no open screen, a grabbed mouse and a focused OS
     * window; input outside these cancels a held press.
     */
    private static boolean focused() {
        var mc = Minecraft.getInstance();
        return mc.player != null && mc.level != null && mc.getConnection() != null && mc.screen == null
                && mc.mouseHandler.isMouseGrabbed() && GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_FOCUSED) != 0;
    }
    private static boolean validContext() {
        var mc = Minecraft.getInstance();
        // Adds that the press's player, level and saved sprint binding still match and the player
        // is still eligible.
        return focused() && player == mc.player && level == mc.level
                && mc.options.keySprint.saveString().equals(binding) && ActiveDodge.eligible(mc.player);
    }
    private static void key(InputEvent.Key e) {
        if ((e.getAction() == GLFW.GLFW_PRESS || e.getAction() == GLFW.GLFW_RELEASE)
                && Minecraft.getInstance().options.keySprint.matches(e.getKeyEvent())) edge(e.getAction() == GLFW.GLFW_PRESS);
    }
    private static void mouse(InputEvent.MouseButton.Post e) {
        // The saved binding string is parsed so that a sprint mapping bound to a mouse button is
        // also caught here.
        var key = InputConstants.getKey(Minecraft.getInstance().options.keySprint.saveString());
        if (key.getType() == InputConstants.Type.MOUSE && key.getValue() == e.getButton()
                && (e.getAction() == GLFW.GLFW_PRESS || e.getAction() == GLFW.GLFW_RELEASE)) edge(e.getAction() == GLFW.GLFW_PRESS);
    }
    /**
     * Only ever moves the deadline later, taking whichever of the local reuse deadline and the
     * reply-based one is further out.
     */
    private static void refreshDeadline() {
        endTick = Math.max(endTick, ActiveDodge.localReuseDeadline(Minecraft.getInstance().player));
    }

    private static void edge(boolean down) {
        refreshDeadline();
        var mc = Minecraft.getInstance();
        if (!focused()) { cancel(); return; }
        if (down) {
            // A second press while one is held or a reply is pending is ignored.
            if (held || awaiting || !ActiveDodge.eligible(mc.player)) return;
            held = true;
            pressed = mc.level.getGameTime();
            binding = mc.options.keySprint.saveString();
            player = mc.player;
            level = mc.level;
            send(0, 0, 0);
            return;
        }
        if (!held) return;
        // A release after the player, level or sprint binding changed since the press withdraws it
        // instead.
        if (player != mc.player || level != mc.level || !mc.options.keySprint.saveString().equals(binding)) { cancel(); return; }
        held = false;
        // A release inside the reuse window, or one held too long to count as a tap, or by an
        // ineligible player, aborts with kind 2.
        if (mc.level.getGameTime() < endTick || !DodgeRules.tap(mc.level.getGameTime() - pressed) || !ActiveDodge.eligible(mc.player)) {
            send(2, 0, 0); return;
        }
        var o = mc.options;
        // Each axis is -1, 0 or 1; holding forward and left gives (1, 1), and opposing keys cancel
        // to 0.
        int forward = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
        int left = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0);
        awaiting = true;
        requestedAt = mc.level.getGameTime();
        send(1, forward, left);
    }

    private static void cancelTransaction() {
        refreshDeadline();
        // The server is told to cancel a live transaction, and a pending request is aborted with
        // kind 2.
        if (transaction != 0 && Minecraft.getInstance().getConnection() != null) ClientPacketDistributor.sendToServer(new ActiveDodgeNetwork.Cancel(transaction));
        if (awaiting) send(2, 0, 0);
        ActiveDodge.clearClient();
        awaiting = false;
        transaction = 0;
    }

    /**
     * Withdraws only an unreleased press.
     */
    private static void cancel() { if (held) send(2, 0, 0); held = false; }

    private static void send(int kind, int forward, int left) {
        if (Minecraft.getInstance().getConnection() != null) {
            // Nothing is sent without a connection; the yaw is 0 when there is no player.
            ClientPacketDistributor.sendToServer(new ActiveDodgeNetwork.Request(kind, forward, left,
                    Minecraft.getInstance().player == null ? 0 : Minecraft.getInstance().player.getYRot()));
        }
    }
    private static void tick(ClientTickEvent.Pre e) {
        var mc = Minecraft.getInstance();
        if (player != mc.player || level != mc.level) { held = false; awaiting = false; transaction = 0; endTick = 0; lastSequence = 0; ActiveDodge.clearClient(); player = mc.player; level = mc.level; }
        refreshDeadline();
        // A pending request with no reply for more than 100 game ticks is cancelled.
        if ((awaiting || transaction != 0) && (!validContext() || awaiting && mc.level.getGameTime() - requestedAt > 100)) cancelTransaction();
        // Once the reuse deadline passes, the finished transaction is forgotten.
        if (!awaiting && transaction != 0 && mc.level.getGameTime() >= endTick) transaction = 0;
        // A press held past the tap window is withdrawn here, without waiting for its release.
        if (held && (!focused() || !mc.options.keySprint.saveString().equals(binding) || !ActiveDodge.eligible(mc.player)
                || !DodgeRules.tap(mc.level.getGameTime() - pressed))) cancel();
    }
    private ActiveDodgeClient() {
    }
}
