/*
 * Gives a player the Carmen Call item after a heavy hit and keeps Carmen items across death on the
 * server. refresh is the shared step, run on login, on every player tick and right after a
 * qualifying hit. It records the CARMEN_CALLED flag, delivers a pending Call item once there is
 * room, and switches each Call stack's model by the light fragment balance. At death, onDrops
 * moves retained items from the drop list back into the dying player's inventory, and onClone
 * copies them from there into the respawned player.
 */
package dev.carmen.core.player;

import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CarmenBadgeEvents {
    private CarmenBadgeEvents() {}

    public static void register(IEventBus bus) {
        bus.addListener(CarmenBadgeEvents::onLogin);
        bus.addListener(CarmenBadgeEvents::onDamage);
        bus.addListener(CarmenBadgeEvents::onTick);
        bus.addListener(CarmenBadgeEvents::onDrops);
        bus.addListener(CarmenBadgeEvents::onClone);
    }

    /**
     * Called status is sticky: holding a Call or Badge once sets CARMEN_CALLED, and the result
     * stays true after the item is gone. refresh calls this for that side effect and ignores the
     * result.
     */
    public static boolean canEarnFragments(ServerPlayer player) {
        if (player.getData(ModAttachments.CARMEN_CALLED)) return true;
        if (hasCarmenItem(player)) {
            player.setData(ModAttachments.CARMEN_CALLED, true);
            return true;
        }
        return false;
    }
    /**
     * Scans every slot the inventory reports, but not the stack carried on the cursor.
     */
    public static boolean hasCarmenItem(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModItems.CARMEN_CALL.get()) || stack.is(ModItems.CARMEN_BADGE.get())) return true;
        }
        return false;
    }

    /**
     * A single hit must remove at least 10 health from a living, non-spectating player who holds
     * no Carmen item.
     */
    private static void onDamage(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()
                || !player.isAlive() || event.getHealthDamage() < 10.0F || hasCarmenItem(player)) return;
        // The earlier pending value decides whether the inventory-full message is sent: it goes
        // out only when this hit creates the pending state and refresh cannot deliver, so further
        // hits while still pending stay silent.
        boolean wasPending = player.getData(ModAttachments.CARMEN_PENDING);
        player.setData(ModAttachments.CARMEN_PENDING, true);
        refresh(player);
        if (!wasPending && player.getData(ModAttachments.CARMEN_PENDING)) {
            player.sendSystemMessage(Component.translatable("message.carmen.carmen_call_inventory_full"));
        }
    }
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }
    private static void onTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) refresh(player);
    }

    /**
     * Dead or spectating players are skipped, so nothing is given or changed in those states.
     */
    public static void refresh(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()) return;
        canEarnFragments(player);
        // hasCarmenItem short-circuits the add, so a player who already holds a Call or Badge gets
        // no second copy. When add fails for lack of room, the flag stays pending and the next
        // tick tries again.
        if (player.getData(ModAttachments.CARMEN_PENDING) && (hasCarmenItem(player)
                || player.getInventory().add(new ItemStack(ModItems.CARMEN_CALL.get())))) {
            player.setData(ModAttachments.CARMEN_CALLED, true);
            player.setData(ModAttachments.CARMEN_PENDING, false);
            // Pushes the new item and flags to the client's inventory view.
            player.inventoryMenu.broadcastChanges();
        }
        // The ready model needs at least 10 light fragments; e.g. 9 gives carmen:carmen_call and
        // 10 gives carmen:carmen_call_ready.
        var model = Identifier.parse(PlayerDataManager.get(player)
                .balance("carmen:light_fragment") >= 10
                ? "carmen:carmen_call_ready" : "carmen:carmen_call");
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            // Stacks already showing the right model are skipped, so the per-tick pass changes a
            // component only when the balance crosses the threshold.
            if (stack.is(ModItems.CARMEN_CALL.get())
                    && !model.equals(stack.get(DataComponents.ITEM_MODEL)))
                stack.set(DataComponents.ITEM_MODEL, model);
        }
    }

    /**
     * Each retained drop is copied into the first empty slot and taken off the drop list; when no
     * slot is empty the drop stays in the list and falls into the world.
     */
    private static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var drops = event.getDrops().iterator();
        while (drops.hasNext()) {
            var drop = drops.next();
            if (!retained(drop.getItem())) continue;
            Inventory inventory = player.getInventory();
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                if (!inventory.getItem(slot).isEmpty()) continue;
                inventory.setItem(slot, drop.getItem().copy());
                drops.remove();
                break;
            }
        }
    }

    /**
     * Only death clones are handled; each retained stack goes back into the same slot of the new
     * inventory, and only when that slot is still empty.
     */
    private static void onClone(PlayerEvent.Clone event) {
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer)) return;
        Inventory original = event.getOriginal().getInventory(); Inventory restored = event.getEntity().getInventory();
        for (int slot = 0; slot < original.getContainerSize(); slot++) {
            var stack = original.getItem(slot);
            if (retained(stack) && restored.getItem(slot).isEmpty()) restored.setItem(slot, stack.copy());
        }
    }

    /**
     * Badges, Call items and any stack SoulboundItems reports as bound survive death.
     */
    private static boolean retained(ItemStack stack) {
        return stack.is(ModItems.CARMEN_BADGE.get()) || stack.is(ModItems.CARMEN_CALL.get())
                || SoulboundItems.isBound(stack);
    }
}
