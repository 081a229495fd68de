/*
 * Checks that Carmen's Call turns into a badge only once the player holds at least ten fragments
 * of its currency, charging those ten. With too few fragments the call stays in hand and a waiting
 * message is shown. Using the resulting badge then sends a snapshot payload that asks the client
 * to open the skill screen.
 */
package dev.carmen.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModItems;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Carmen's Call becomes the badge for ten fragments; the badge opens the skill screen. */
class CarmenCallItemTest {
    private static void use(CarmenStart start) {
        start.player.gameMode.useItem(start.player, start.player.level(), start.player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    @Test
    void callTurnsIntoBadgeThatOpensTheSkillScreen() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        // Nine fragments is one short of the price, so the first use must only post the waiting
        // message and keep the call.
        start.dispatch("/carmen currency add 9");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CARMEN_CALL.get()));
        use(start);
        assertEquals("message.carmen.carmen_call_waiting",
                ((TranslatableContents) start.messages().getLast().getContents()).getKey());
        assertTrue(player.getMainHandItem().is(ModItems.CARMEN_CALL.get()));

        // Topping up by three gives twelve; the exchange takes ten, so the balance asserted below
        // is 12 - 10 = 2.
        start.dispatch("/carmen currency add 3");
        use(start);
        assertTrue(player.getMainHandItem().is(ModItems.CARMEN_BADGE.get()));
        assertEquals(2L, PlayerDataManager.get(player).balance(CarmenCallItem.CURRENCY));

        use(start);
        // The last snapshot sent to this player must carry open set to true, which is the badge's
        // request to show the skill screen.
        assertTrue(AbilityFixture.payloads(player, NetworkHandler.Snapshot.class).getLast().open());
    }
}
