/*
 * Checks the test light fragment and the skill tree reset. The fragment grants 5,000 fragments of
 * Carmen's Call currency and is used up, unless the player is in creative mode. Buying skills with
 * the badge in the inventory spends fragments and grants the Black Silence gloves. A plain use of
 * the reset item only shows a hint. A sneaking use clears the purchases, refunds half their cost
 * and takes the gloves back, but it is refused while the gloves are missing.
 */
package dev.carmen.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModItems;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The test fragment grants 5,000 fragments; the reset item refunds half and takes back the soulbound gear. */
class SkillTreeResetItemTest {
    /**
     * Returns the translation key of the last chat message, so each call both uses the item and
     * reports what the item answered.
     */
    private static String use(CarmenStart start, Item item) {
        var player = start.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        return ((TranslatableContents) start.messages().getLast().getContents()).getKey();
    }

    @Test
    void sneakUseResetsTheTreeWithRefundAndTakesTheGloves() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        use(start, ModItems.TEST_LIGHT_FRAGMENT.get());
        assertTrue(player.getMainHandItem().isEmpty());
        assertEquals(5_000L, PlayerDataManager.get(player).balance(CarmenCallItem.CURRENCY));
        // The badge is put in the inventory before buying, since the purchases below go through
        // it.
        player.getInventory().add(new ItemStack(ModItems.CARMEN_BADGE.get()));
        AbilityFixture.buy(start, "carmen:basic_physical_enhancement", "carmen:basic_agility_enhancement", "carmen:perception_enhancement", "carmen:weapon_master");
        // The four skills cost 80 in total: 5,000 - 4,920.
        assertEquals(4_920L, PlayerDataManager.get(player).balance(CarmenCallItem.CURRENCY));
        assertTrue(player.getInventory().contains(new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get())));

        // Without sneaking, the reset only returns its hint and leaves every purchase in place.
        assertEquals("message.carmen.reset_hint", use(start, ModItems.SKILL_TREE_RESET.get()));
        assertTrue(PlayerDataManager.get(player).hasSkill("carmen:weapon_master"));
        player.setShiftKeyDown(true);
        assertEquals("message.carmen.reset_done", use(start, ModItems.SKILL_TREE_RESET.get()));
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(PlayerDataManager.get(player).purchases().isEmpty());
        // Half of the 80 spent is refunded: 4,920 + 40 = 4,960.
        assertEquals(4_960L, PlayerDataManager.get(player).balance(CarmenCallItem.CURRENCY));
        assertFalse(player.getInventory().contains(new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get())));
    }

    /** A reset is refused, keeping the item, while granted soulbound gear is not held; a creative player keeps the test fragment. */
    @Test
    void resetNeedsTheGrantedGearAndCreativeKeepsTheTestFragment() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        // In creative mode the fragment still grants its currency but stays in hand with a count
        // of 1.
        player.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        use(start, ModItems.TEST_LIGHT_FRAGMENT.get());
        assertEquals(1, player.getMainHandItem().getCount());
        player.getInventory().add(new ItemStack(ModItems.CARMEN_BADGE.get()));
        AbilityFixture.buy(start, "carmen:basic_physical_enhancement", "carmen:basic_agility_enhancement", "carmen:perception_enhancement", "carmen:weapon_master");
        // Every slot holding the gloves is cleared, so the player holds none of the gear the
        // purchases granted.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.BLACK_SILENCE_GLOVES.get())) player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
        player.setShiftKeyDown(true);
        // With the gloves gone the reset is refused: the item stays, count 1, and the weapon
        // master skill is still owned.
        assertEquals("message.carmen.reset_missing_items", use(start, ModItems.SKILL_TREE_RESET.get()));
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(PlayerDataManager.get(player).hasSkill("carmen:weapon_master"));
    }
}
