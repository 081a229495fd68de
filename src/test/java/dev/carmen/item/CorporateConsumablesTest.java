/*
 * Exercises the corporate consumables through the player's game mode. The K-Corp ampule heals at
 * once and then over time, and a second dose during its sensitivity effect lowers maximum health.
 * The N-Corp can and the ice cream act when eaten, the U-Corp box opens into a random food, and a
 * server command runs the foods' built-in checks. The use and eat helpers share the setup: eat
 * relies on use having put the item in hand and started the use animation.
 */
package dev.carmen.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The K-Corp ampule, the N-Corp can, the U-Corp box and the mod's foods. */
class CorporateConsumablesTest {
    private static CarmenStart start() {
        CarmenStart start = CarmenStart.boot(false);
        // Every test in this class starts from a player placed four blocks above the level's
        // lowest Y.
        start.player.setPos(0.5, start.player.level().getMinY() + 4, 0.5);
        return start;
    }

    private static void use(CarmenStart start, ItemStack stack) {
        var player = start.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    /** Eats what is held: a use, then ticks until the player stops using it. */
    private static void eat(CarmenStart start, Item item) {
        use(start, new ItemStack(item));
        assertTrue(start.player.isUsingItem());
        // Eating finishes over several ticks; the loop stops as soon as the player stops using the
        // item, and it is capped at 100 ticks so a use that never ends can't hang the test.
        for (int i = 0; i < 100 && start.player.isUsingItem(); i++) start.tick();
    }

    @Test
    void kCorpAmpuleHealsOverTimeAndAReuseWhileSensitiveCutsMaxHealth() {
        CarmenStart start = start();
        var player = start.player;
        player.setHealth(4.0F);
        // Health goes from 4 to 10 on use, an instant six, and one of the two ampules is spent.
        use(start, new ItemStack(ModItems.K_CORP_AMPULE.get(), 2));
        assertEquals(1, player.getMainHandItem().getCount());
        assertEquals(10.0F, player.getHealth());
        assertTrue(player.hasEffect(ModEffects.K_CORP_SENSITIVITY));
        // Twenty more ticks of the healing effect bring health from 10 to 12.
        AbilityFixture.ticks(start, 20);
        assertEquals(12.0F, player.getHealth());

        // The second ampule is used while sensitivity is still active, which applies the health
        // penalty instead; after one tick, maximum health is 10 and current health is clamped down
        // to it.
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(player.hasEffect(ModEffects.K_CORP_HEALTH_PENALTY));
        start.tick();
        assertEquals(10.0F, player.getMaxHealth());
        assertEquals(10.0F, player.getHealth());
    }

    @Test
    void cannedExperienceAndIceCreamTakeEffectWhenEaten() {
        CarmenStart start = start();
        var player = start.player;
        // A food level of 4 leaves the player hungry, so both foods can be eaten; across the two
        // of them it rises to 12.
        player.getFoodData().setFoodLevel(4);
        eat(start, ModItems.N_CORP_CANNED_EXPERIENCE.get());
        assertEquals(20, player.totalExperience);
        assertTrue(player.getMainHandItem().isEmpty());
        assertFalse(player.hasEffect(MobEffects.NAUSEA));
        eat(start, ModItems.SARDINE_WHALE_ICE_CREAM.get());
        assertTrue(player.hasEffect(MobEffects.NAUSEA));
        assertEquals(12, player.getFoodData().getFoodLevel());
    }

    /** The last box turns into the food in hand; from a larger stack the food goes to the inventory. */
    @Test
    void preservationBoxOpensIntoAFood() {
        CarmenStart start = start();
        var player = start.player;
        List<Item> specials = List.of(ModItems.HOT_SCALLION_PANCAKE.get(), ModItems.WELL_CHEERS_SODA.get(),
                ModItems.DRY_CHICKEN_BREAST.get(), ModItems.JUICY_CHICKEN_DRUMETTE.get(),
                ModItems.EUNBONG_FRIED_CHICKEN_BUCKET.get(), ModItems.SARDINE_WHALE_ICE_CREAM.get());
        use(start, new ItemStack(ModItems.U_CORP_PRESERVATION_BOX.get()));
        Item reward = player.getMainHandItem().getItem();
        assertTrue(UCorpPreservationBoxItem.vanillaFoods().contains(reward) || specials.contains(reward));

        // The stack of two replaces the earlier reward in hand, so afterwards the only item that
        // isn't a box anywhere in the inventory is the new food, while one box stays in hand.
        use(start, new ItemStack(ModItems.U_CORP_PRESERVATION_BOX.get(), 2));
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(player.getInventory().contains(stack -> !stack.isEmpty() && !stack.is(ModItems.U_CORP_PRESERVATION_BOX.get())));
    }

    /** The foods' own in-world checks pass, the soda's voyages to the ocean and the can's experience among them. */
    @Test
    void theFoodsVerificationPasses() {
        // The command's first reply line must match exactly, including the assertion count the
        // check reports.
        assertEquals("The Call of Carmen runtime verification: PASS (assertions: progression=1353).",
                CarmenStart.boot(false).dispatch("/carmen verify foods").getFirst().getString());
    }
}
