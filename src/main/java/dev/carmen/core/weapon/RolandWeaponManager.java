/*
 * Keeps the server's map from Roland weapon ids to item suppliers and answers which weapon a stack
 * is, which ids are registered or unlocked, and whether a player may pick one. An id counts for
 * weaponId, the masks and select only after register. select runs canOpen and the masks, then
 * removes every registered weapon from the inventory, the cursor and the returned-gloves list
 * before handing over the new one.
 */
package dev.carmen.core.weapon;

import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.GlovesEquipment;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Server-side registry and selection of summoned Roland weapons. */
public final class RolandWeaponManager {
    private static final Map<String, Supplier<? extends Item>> ITEMS =
            new HashMap<>();

    private RolandWeaponManager() {
    }

    /**
     * Accepts only ids from RolandWeapons.IDS, each once; requireNonNull rejects a null supplier.
     */
    public static void register(String id, Supplier<? extends Item> supplier) {
        if (!RolandWeapons.IDS.contains(id) || ITEMS.containsKey(id))
            throw new IllegalArgumentException(
                    "Invalid/duplicate Roland weapon: " + id);
        ITEMS.put(id, Objects.requireNonNull(supplier));
    }

    /**
     * Scans the map and calls every supplier; an empty stack or an unregistered item gives an
     * empty string.
     */
    public static String weaponId(ItemStack stack) {
        if (!stack.isEmpty())
            for (var entry : ITEMS.entrySet())
                if (stack.is(entry.getValue().get()))
                    return entry.getKey();
        return "";
    }

    /**
     * Bit i follows IDS order: if only durandal and zelkova_workshop are registered, bits 0 and 8
     * give 257.
     */
    public static int availableMask() {
        int mask = 0;
        for (int i = 0; i < RolandWeapons.IDS.size(); i++)
            if (ITEMS.containsKey(RolandWeapons.IDS.get(i)))
                mask |= 1 << i;
        return mask;
    }

    /**
     * A skill counts only if the player has it and the current catalogue still defines it.
     */
    public static int unlockedMask(ServerPlayer player) {
        if (!GlovesEquipment.unlocked(player))
            return 0;
        int mask = 0;
        CallOfCarmenPlayerData data = PlayerDataManager.get(player);
        for (int i = 0; i < RolandWeapons.IDS.size(); i++) {
            var skill = RolandWeapons.requiredSkill(RolandWeapons.IDS.get(i));
            if (data.hasSkill(skill) && CatalogLoader.current().skills()
                    .containsKey(skill))
                mask |= 1 << i;
        }
        return mask;
    }

    public static boolean canOpen(ServerPlayer player) {
        return RolandWeapons.canOpen(GlovesEquipment.unlocked(player)
                        && player.getOffhandItem().is(
                                ModItems.BLACK_SILENCE_GLOVES.get()),
                player.isAlive(), player.isSpectator(),
                player.getData(ModAttachments.ROLAND_SUMMONED),
                player.getMainHandItem().isEmpty(),
                !weaponId(player.getMainHandItem()).isEmpty());
    }

    public static String select(ServerPlayer player, String id) {
        if (!canOpen(player))
            return "unavailable";
        if (!RolandWeapons.IDS.contains(id))
            return "unknown";
        // << binds tighter than &, so this tests the id's own bit in the unlocked mask.
        if ((unlockedMask(player) & 1 << RolandWeapons.IDS.indexOf(id)) == 0)
            return "locked";
        Supplier<? extends Item> factory = ITEMS.get(id);
        if (factory == null)
            return "unfinished";
        ItemStack next = new ItemStack(factory.get());
        if (next.isEmpty())
            return "unfinished";
        // The main hand is one of these slots, so a weapon held there is cleared too.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (!weaponId(player.getInventory().getItem(i)).isEmpty())
                player.getInventory().setItem(i, ItemStack.EMPTY);
        if (!weaponId(player.containerMenu.getCarried()).isEmpty())
            player.containerMenu.setCarried(ItemStack.EMPTY);
        player.setData(ModAttachments.RETURNED_GLOVES,
                player.getData(ModAttachments.RETURNED_GLOVES).stream()
                        .filter(stack -> weaponId(stack).isEmpty())
                        .toList());
        // The flags are set after the item is placed, and the broadcast sends the slot changes to
        // the client.
        player.setItemInHand(InteractionHand.MAIN_HAND, next);
        player.setData(ModAttachments.ROLAND_SUMMONED, true);
        player.setData(ModAttachments.ROLAND_CURRENT_WEAPON, id);
        player.inventoryMenu.broadcastChanges();
        return "success";
    }
}
