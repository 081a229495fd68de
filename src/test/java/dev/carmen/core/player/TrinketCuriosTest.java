/*
 * Checks three worn trinkets by placing each one straight into its Curios slot on a freshly booted
 * server, ticking the game and reading health, attributes, effects and the idle counters kept in
 * player attachments. Every test builds its world through wearing, which boots a server without a
 * client and equips one item before the test starts. Putting the empty stack back through wear is
 * how each test takes an item off.
 */
package dev.carmen.core.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import start.CarmenStart;
import top.theillusivec4.curios.api.CuriosApi;

/** The Craving Heart, the Fluorescent Bracelet and the Revenge Book, worn in their curio slots. */
class TrinketCuriosTest {
    /**
     * Writes into index 0 of the named slot type's handler. The validity check is skipped for the
     * empty stack, because writing empty is how an item is taken off rather than a real item to
     * check.
     */
    private static void wear(ServerPlayer player, String slot, ItemStack stack) {
        var stacks = CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(slot).orElseThrow().getStacks();
        assertTrue(stack.isEmpty() || stacks.isItemValid(0, stack));
        stacks.setStackInSlot(0, stack);
    }

    /**
     * Boots without a joined client, so the test can reach the player's state only through the
     * server side.
     */
    private static CarmenStart wearing(String slot, Supplier<? extends Item> item) {
        CarmenStart start = CarmenStart.boot(false);
        wear(start.player, slot, new ItemStack(item.get()));
        return start;
    }

    @Test
    void cravingHeartAddsHealthAndSpeedAndConfusesWhenIdleUntilAFight() {
        CarmenStart start = wearing(CravingHeart.SLOT, ModItems.CRAVING_HEART);
        var player = start.player;
        double speed = player.getAttributeValue(Attributes.ATTACK_SPEED);
        // One tick applies the bonuses: max health goes from the default 20 to 30, and attack
        // speed becomes the value read before the tick times 1.1.
        start.tick();
        assertEquals(30.0F, player.getMaxHealth());
        assertEquals(speed * 1.1D, player.getAttributeValue(Attributes.ATTACK_SPEED), 1.0E-9);

        // Sets the counter one short of the limit, so the next tick reaches IDLE_TICKS and the
        // confusion effect appears.
        player.setData(ModAttachments.CRAVING_HEART_IDLE, CravingHeart.IDLE_TICKS - 1);
        start.tick();
        assertTrue(player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION));
        var zombie = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.COMMAND);
        // A zombie-sourced hit counts as a fight: it clears the effect and resets the idle counter
        // to 0.
        player.hurtServer(player.level(), player.damageSources().mobAttack(zombie), 2.0F);
        assertFalse(player.hasEffect(ModEffects.CRAVING_HEART_CONFUSION));
        assertEquals(0, player.getData(ModAttachments.CRAVING_HEART_IDLE));

        // Health is raised to the full 30 first, so the check after removal shows it cut down to
        // the restored maximum of 20.
        player.setHealth(30.0F);
        wear(player, CravingHeart.SLOT, ItemStack.EMPTY);
        start.tick();
        assertEquals(20.0F, player.getMaxHealth());
        assertEquals(20.0F, player.getHealth());
    }

    /** The bracelet heals one point every 40 ticks, and lashes out for 6 once the wearer has gone unhurt too long. */
    @Test
    void fluorescentBraceletHealsAndLashesOutWhenIdle() {
        CarmenStart start = wearing(FluorescentBracelet.SLOT, ModItems.FLUORESCENT_BRACELET);
        var player = start.player;
        player.setHealth(10.0F);
        // HEAL_TICKS ticks give exactly one heal, so health goes from 10 to 11.
        AbilityFixture.ticks(start, FluorescentBracelet.HEAL_TICKS);
        assertEquals(11.0F, player.getHealth());

        // Reaching the idle limit on this tick costs 6 health, taking 11 to 5. The counter then
        // reads IDLE_TICKS instead of going back to 0.
        player.setData(ModAttachments.FLUORESCENT_BRACELET_IDLE, FluorescentBracelet.IDLE_TICKS - 1);
        start.tick();
        assertEquals(5.0F, player.getHealth());
        assertEquals(FluorescentBracelet.IDLE_TICKS, player.getData(ModAttachments.FLUORESCENT_BRACELET_IDLE));
    }

    /** Each hit taken adds a REVENGE stack, and each stack makes the next hit 5% harder. */
    @Test
    void revengeBookStacksOnHitsAndRaisesDamageTaken() {
        CarmenStart start = wearing(RevengeBook.SLOT, ModItems.REVENGE_BOOK);
        var player = start.player;
        player.hurtServer(player.level(), player.damageSources().generic(), 4.0F);
        assertEquals(1, RevengeBook.stacks(player));
        // Twenty ticks pass so that the vanilla hurt cooldown from the first hit is over and the
        // second hit lands in full.
        AbilityFixture.ticks(start, 20);
        player.hurtServer(player.level(), player.damageSources().generic(), 10.0F);
        // Worked numbers: 20 - 4 = 16 after the first hit; with one stack the 10-point hit becomes
        // 10 × 1.05 = 10.5, leaving 16 - 10.5 = 5.5.
        assertEquals(5.5F, player.getHealth(), 1.0E-5F);
        assertEquals(2, RevengeBook.stacks(player));

        // Taking the book off takes both the stack count and the REVENGE effect to zero at once,
        // with no tick needed.
        wear(player, RevengeBook.SLOT, ItemStack.EMPTY);
        assertEquals(0, RevengeBook.stacks(player));
        assertFalse(player.hasEffect(ModEffects.REVENGE));
    }
}
