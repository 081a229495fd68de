/*
 * Sends a jump request to the server when the jump key is newly pressed while the player is in the
 * air and BlackSilenceJump.eligible allows it. held keeps the previous key state for edge
 * detection. When the player or level object changes, or a screen is open or the mouse is not
 * grabbed, the baseline is reset to the current key state, so a key already held then never counts
 * as a new press.
 */
package dev.carmen.client;

import dev.carmen.core.ability.BlackSilenceJump;
import dev.carmen.network.BlackSilenceJumpNetwork;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class BlackSilenceJumpClient {

    private static boolean held;
    private static Object player;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(BlackSilenceJumpClient::tick);
    }

    private static void tick(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        boolean down = mc.options.keyJump.isDown();
        if (player != mc.player || level != mc.level
                || mc.screen != null || !mc.mouseHandler.isMouseGrabbed()) {
            player = mc.player;
            level = mc.level;
            held = down;
            return;
        }

        // Only a false-to-true change counts, so holding jump sends a single request.
        boolean pressed = down && !held;
        held = down;
        if (!pressed || mc.player == null || mc.getConnection() == null
                || mc.player.onGround() || !BlackSilenceJump.eligible(mc.player)) {
            return;
        }

        ClientPacketDistributor.sendToServer(new BlackSilenceJumpNetwork.Request());
    }

    private static Object level;

    private BlackSilenceJumpClient() {
    }
}
