/*
 * Checks the sweeper tank. Using it draws sweeper fluid from the inventory up to a capacity of
 * 1,000 fuel and reports the fill as a message. Once the tank is placed in its Curios cape slot, a
 * hurt wearer is healed every HEAL_TICKS ticks at a cost in fuel, and the tooltip event shows the
 * remaining fuel. Healing stops when fuel runs too low or health is at the threshold.
 */
package dev.carmen.item;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.player.SweeperTank;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.Test;

import start.CarmenStart;
import top.theillusivec4.curios.api.CuriosApi;

/** The sweeper tank takes in sweeper fluid and, worn as a cape, heals a hurt wearer for fuel. */
class SweeperTankItemTest {
    @Test
    void tankFillsUpToItsCapacityAndHealsAsACape() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        // Slots 1 to 16 hold 16 × 64 = 1,024 fluid, more than the tank can take.
        for (int slot = 1; slot <= 16; slot++) player.getInventory().setItem(slot, new ItemStack(ModItems.SWEEPER_FLUID.get(), 64));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SWEEPER_TANK.get()));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        ItemStack tank = player.getMainHandItem();
        assertEquals(1_000, SweeperTankItem.fuel(tank));
        // Filling takes 1,000 fluid for 1,000 fuel: the 15 full stacks in slots 1 to 15 give 960,
        // and 40 more come from slot 16, leaving 24 there.
        assertEquals(24, player.getInventory().getItem(16).getCount());
        assertArrayEquals(new Object[] {1_000, 1_000}, ((TranslatableContents) start.messages().getLast().getContents()).getArgs());

        // The tank is put straight into the first stack of the sweeper tank's Curios slot, which
        // is where healing reads it from.
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(SweeperTank.SLOT).orElseThrow().getStacks()
                .setStackInSlot(0, tank);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.setHealth(8.0F);
        AbilityFixture.ticks(start, SweeperTank.HEAL_TICKS);
        // One heal cycle raises health from 8 to 9 and uses 3 fuel, 1,000 becoming 997.
        assertEquals(9.0F, player.getHealth());
        assertEquals(997, SweeperTankItem.fuel(tank));

        List<Component> tooltip = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(tank, player, tooltip));
        assertArrayEquals(new Object[] {997, 1_000}, ((TranslatableContents) tooltip.getLast().getContents()).getArgs());
    }

    /** Healing stops at the health threshold and when less than one heal's fuel is left. */
    @Test
    void tankDoesNotHealAboveTheThresholdOrWithoutEnoughFuel() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        ItemStack tank = new ItemStack(ModItems.SWEEPER_TANK.get());
        // Two fuel is less than the 3 one heal costs, so health stays at 8.
        SweeperTankItem.setFuel(tank, 2);
        CuriosApi.getCuriosInventory(player).orElseThrow().getStacksHandler(SweeperTank.SLOT).orElseThrow().getStacks()
                .setStackInSlot(0, tank);
        player.setHealth(8.0F);
        AbilityFixture.ticks(start, SweeperTank.HEAL_TICKS);
        assertEquals(8.0F, player.getHealth());

        SweeperTankItem.setFuel(tank, 500);
        // Health equal to the threshold already counts as too high to heal, so both health and the
        // 500 fuel stay unchanged.
        player.setHealth(SweeperTank.HEALTH_THRESHOLD);
        AbilityFixture.ticks(start, SweeperTank.HEAL_TICKS);
        assertEquals(SweeperTank.HEALTH_THRESHOLD, player.getHealth());
        assertEquals(500, SweeperTankItem.fuel(tank));
    }
}
