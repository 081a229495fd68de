/*
 * Heals players at low health who wear a fuelled sweeper tank in the Curios cape slot. Each server
 * player tick, tick checks the conditions and advances a counter in the SWEEPER_TANK_HEAL
 * attachment. Every HEAL_TICKS ticks it heals HEAL_AMOUNT and spends FUEL_PER_HEAL fuel. The
 * counter is removed when the conditions fail, when the last real tank leaves the cape slot, and
 * on death. Tank tooltips show the stored fuel against MAX_FUEL.
 */
package dev.carmen.core.player;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.item.SweeperTankItem;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** 清洁机 Curios 斗篷 + 生命恢复状态。*/
public final class SweeperTank {
    public static final String SLOT = "cape";
    public static final int HEAL_TICKS = 20;
    public static final int FUEL_PER_HEAL = 3;
    public static final float HEALTH_THRESHOLD = 10;
    public static final float HEAL_AMOUNT = 1;
    private static final int MAX_FUEL = 1000;

    private SweeperTank() {}

    public static void register(IEventBus bus) {
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (event.getEntity() instanceof ServerPlayer player) tick(player);
        });
        // Clears only when a non-cosmetic cape slot changes from a tank to something else and no
        // other active tank remains equipped.
        bus.addListener((CurioChangeEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player
                    && event.getSlotContext().identifier().equals(SLOT)
                    && !event.getSlotContext().cosmetic()
                    && event.getFrom().is(ModItems.SWEEPER_TANK.get())
                    && !event.getTo().is(ModItems.SWEEPER_TANK.get())
                    && equipped(player).isEmpty()) clear(player);
        });
        // Runs at LOWEST priority so that cancellations by other listeners are already applied.
        // The counter is cleared only for deaths that stand.
        bus.addListener(EventPriority.LOWEST, (LivingDeathEvent event) -> {
            if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) clear(player);
        });
        bus.addListener((ItemTooltipEvent event) -> {
            if (event.getItemStack().is(ModItems.SWEEPER_TANK.get())) {
                event.getToolTip().add(Component.translatable("item.carmen.sweeper_tank.fuel",
                        SweeperTankItem.fuel(event.getItemStack()), MAX_FUEL)
                        .withStyle(ChatFormatting.GRAY));
            }
        });
    }

    public static ItemStack equipped(LivingEntity wearer) { return equipped(wearer, false); }

    public static boolean visible(LivingEntity wearer) { return !equipped(wearer, true).isEmpty(); }

    /**
     * Returns the first tank in an active cape slot whose count is exactly one. When rendered is
     * set, that slot's render flag must also be on. A missing Curios inventory or cape handler
     * yields EMPTY.
     */
    private static ItemStack equipped(LivingEntity wearer, boolean rendered) {
        return CuriosApi.getCuriosInventory(wearer).map(inventory -> {
            ICurioStacksHandler handler = inventory.getStacksHandler(SLOT).orElse(null);
            if (handler == null) return ItemStack.EMPTY;
            for (int index = 0; index < handler.getStacks().getSlots(); index++) {
                ItemStack stack = handler.getStacks().getStackInSlot(index);
                if (inventory.isSlotActive(SLOT, index) && stack.is(ModItems.SWEEPER_TANK.get())
                        && stack.getCount() == 1 && (!rendered || handler.getRenders().get(index))) return stack;
            }
            return ItemStack.EMPTY;
        }).orElse(ItemStack.EMPTY);
    }

    public static void tick(ServerPlayer player) {
        // During a book ego transformation the method returns before the clear below, so the
        // counter is kept rather than reset.
        if (BookEgoTransformation.active(player)) return;
        ItemStack tank = equipped(player);
        // Healing needs health below both 10 and the player's maximum, and at least 3 fuel.
        // Failing any condition restarts the cycle from zero.
        if (!player.isAlive() || player.isSpectator() || tank.isEmpty()
                || player.getHealth() >= HEALTH_THRESHOLD || player.getHealth() >= player.getMaxHealth()
                || SweeperTankItem.fuel(tank) < FUEL_PER_HEAL) {
            clear(player);
            return;
        }
        // The stored counter cycles through 0–19. A stored 19 becomes 20, which is saved as 0 and
        // triggers one heal.
        int ticks = player.getData(ModAttachments.SWEEPER_TANK_HEAL) + 1;
        player.setData(ModAttachments.SWEEPER_TANK_HEAL, ticks % HEAL_TICKS);
        if (ticks != HEAL_TICKS) return;
        float before = player.getHealth();
        player.heal(HEAL_AMOUNT);
        // Fuel is spent only if health actually rose, so a heal that other effects cancel or
        // absorb costs nothing.
        if (player.getHealth() > before) SweeperTankItem.setFuel(tank, SweeperTankItem.fuel(tank) - FUEL_PER_HEAL);
    }

    private static void clear(ServerPlayer player) { player.removeData(ModAttachments.SWEEPER_TANK_HEAL); }
}
