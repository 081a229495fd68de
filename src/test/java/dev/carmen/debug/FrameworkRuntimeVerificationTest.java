/*
 * Runs the /carmen verify command through the server dispatcher and compares the text it returns.
 * One test expects the Red Wolf group to pass. The other first starts a hunt, so the same group
 * fails, and then sends a group name the command does not accept.
 */
package dev.carmen.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.registry.ModItems;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** /carmen verify runs a group's in-world checks and reports PASS, or the first failure. */
class FrameworkRuntimeVerificationTest {
    /**
     * Turns chat components into plain strings so the messages can be compared as text.
     */
    private static List<String> text(List<Component> messages) {
        return messages.stream().map(Component::getString).toList();
    }

    @Test
    void aGroupPassesThroughTheCommand() {
        CarmenStart start = CarmenStart.boot(false);
        assertEquals(List.of("The Call of Carmen runtime verification: PASS (assertions: encounters=20)."),
                text(start.dispatch("/carmen verify red_wolf")));
    }

    @Test
    void aFailedCheckAndAnUnknownGroupAreReported() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        // The player's own hunt leaves the Red Wolf checks without the empty arena they need.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HUNTING_BOUNTY.get()));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // Reads the messages here and throws them away, so the hunt's own output stays apart from
        // the verify reply whose size is checked below.
        start.messages();
        List<String> failed = text(start.dispatch("/carmen verify red_wolf"));
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).contains("Runtime verification [encounters/red-wolf] failed: "
                + "[encounters/red-wolf] Red Wolf checks require no active encounters"), failed.get(0));

        // An unknown group name fails at command parsing, so the reply is the vanilla error and
        // not a verification report.
        List<String> unknown = text(start.dispatch("/carmen verify bogus"));
        assertEquals(1, unknown.size());
        assertTrue(unknown.get(0).startsWith("Unknown or incomplete command"), unknown.get(0));
    }
}
