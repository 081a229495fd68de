/*
 * Stores up to CAPACITY units of fuel in the tank's custom data tag and, on use, refills it by
 * absorbing sweeper fluid from the player's main inventory. fuel reads and clamps the stored
 * value, setFuel checks and writes it, and use computes the new level on the server, writing it
 * only when it changed. The item bar shows the fill level derived from fuel.
 */
package dev.carmen.item;

import dev.carmen.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class SweeperTankItem extends Item {
    public static final int CAPACITY = 1_000;
    /**
     * A missing key reads as zero, which is why setFuel removes it for an empty tank instead of
     * storing 0.
     */
    private static final String FUEL = "carmen_sweeper_fuel";

    public SweeperTankItem(Properties properties) { super(properties.stacksTo(1)); }

    public static int fuel(ItemStack stack) {
        // Clamping means any stored value outside [0, CAPACITY] reads as the nearest bound.
        return Math.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getIntOr(FUEL, 0), 0, CAPACITY);
    }

    public static void setFuel(ItemStack stack, int fuel) {
        // Throws unless the stack is exactly one sweeper tank and the fuel lies in [0, CAPACITY].
        if (!stack.is(ModItems.SWEEPER_TANK.get()) || stack.getCount() != 1
                || fuel < 0 || fuel > CAPACITY) {
            throw new IllegalArgumentException("Expected a single Sweeper tank with fuel in [0, " + CAPACITY + "]");
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (fuel == 0) tag.remove(FUEL);
            else tag.putInt(FUEL, fuel);
        });
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack tank = player.getItemInHand(hand);
        if (!player.isAlive() || player.isSpectator() || !tank.is(this) || tank.getCount() != 1) return InteractionResult.FAIL;
        if (player instanceof ServerPlayer serverPlayer) {
            int before = fuel(tank);
            int remaining = CAPACITY - before;
            Inventory inventory = player.getInventory();
            // Scans slots in order and stops once the tank is full; with 950 fuel there are 50
            // units of room, so a stack of 64 fluid drops to 14.
            for (int slot = 0; slot < Inventory.INVENTORY_SIZE && remaining > 0; slot++) {
                ItemStack fluid = inventory.getItem(slot);
                if (!fluid.is(ModItems.SWEEPER_FLUID.get())) continue;
                int absorbed = Math.min(remaining, fluid.getCount());
                fluid.shrink(absorbed);
                if (fluid.isEmpty()) inventory.setItem(slot, ItemStack.EMPTY);
                remaining -= absorbed;
            }
            // Writes and syncs only when fluid was absorbed, so a full tank or an inventory
            // without fluid causes no update.
            if (CAPACITY - remaining != before) {
                setFuel(tank, CAPACITY - remaining);
                inventory.setChanged();
                player.inventoryMenu.broadcastChanges();
            }
            serverPlayer.sendSystemMessage(Component.translatable("item.carmen.sweeper_tank.fuel", fuel(tank), CAPACITY), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override public boolean isBarVisible(ItemStack stack) { return fuel(stack) > 0; }
    /**
     * Maps fuel onto a 13-step bar: 500 of 1000 gives round(6.5) = 7.
     */
    @Override public int getBarWidth(ItemStack stack) { return Math.round(13F * fuel(stack) / CAPACITY); }
    @Override public int getBarColor(ItemStack stack) { return 0xC63232; }
}
