/*
 * Tracks whether a player counts as wearing the Black Silence mask and keeps their items
 * consistent with the grant ledger. refresh is the central step. It first strips masks whose grant
 * was revoked, then recomputes the equipped flag stored on the player, applies or removes the
 * head-slot armor bonuses, and clears combat state when the mask is inactive. The other entry
 * points bind unclaimed masks to a player or remove masks on reset. They search the inventory,
 * Curios slots, carried stacks and the returned-gloves list; removal also searches the ender
 * chest.
 */
package dev.carmen.core.player;

import dev.carmen.combat.BlackSilenceCombat;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class BlackSilenceEquipment {
    public static final String SKILL = "carmen:black_silence";
    private static final Identifier ARMOR = Identifier.parse("carmen:black_silence_mask.armor");
    private static final Identifier TOUGHNESS = Identifier.parse("carmen:black_silence_mask.toughness");

    public static boolean unlocked(ServerPlayer player) {
        // The skill must be owned by the player and also present in the current catalog, so a
        // catalog without it disables the mask for everyone.
        return PlayerDataManager.get(player).hasSkill(SKILL)
                && CatalogLoader.current().skills().containsKey(SKILL);
    }

    /** On the server revoked masks don't count; elsewhere the stored equipped flag is used. */
    public static boolean isEquipped(Player player) {
        if (!player.isAlive() || player.isSpectator()) return false;
        if (player instanceof ServerPlayer serverPlayer) {
            if (!unlocked(serverPlayer)) return false;
            BlackSilenceMaskGrants ledger = BlackSilenceMaskGrants.get(serverPlayer.level().getServer());
            // && binds tighter than ||, so this is true when the head slot holds a non-revoked
            // mask, or when a Curios slot holds an active non-revoked one.
            return isMask(player.getItemBySlot(EquipmentSlot.HEAD))
                    && !ledger.isRevoked(player.getItemBySlot(EquipmentSlot.HEAD)) || MaskCurios.hasActiveMask(player,
                    stack -> !ledger.isRevoked(stack));
        }
        // The stored flag alone is not enough: a mask must still sit in the head slot or an active
        // Curios slot.
        return player.getData(ModAttachments.MASK_EQUIPPED) && (isMask(player.getItemBySlot(EquipmentSlot.HEAD))
                || MaskCurios.hasActiveMask(player, stack -> true));
    }

    public static boolean hasItem(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isMask(player.getInventory().getItem(slot))) return true;
        }
        // Stacks carried in both the open menu and the inventory menu, and pending returned
        // gloves, also count, so a mask that is mid-drag is still found.
        return MaskCurios.contains(player, BlackSilenceEquipment::isMask)
                || isMask(player.containerMenu.getCarried()) || isMask(player.inventoryMenu.getCarried())
                || player.getData(ModAttachments.RETURNED_GLOVES).stream()
                        .anyMatch(BlackSilenceEquipment::isMask);
    }

    public static void refresh(ServerPlayer player) {
        // Removal runs before the equipped check, so a revoked mask in the head slot cannot keep
        // the flag or the bonuses.
        removeRevoked(player);
        boolean active = isEquipped(player);
        // The attachment is written only when the value changes.
        if (player.getData(ModAttachments.MASK_EQUIPPED) != active) {
            player.setData(ModAttachments.MASK_EQUIPPED, active);
        }
        // Armor and toughness apply only to a head-slot mask; a mask worn only in a Curios slot
        // sets the flag but grants no bonuses.
        boolean headArmor = active && isMask(player.getItemBySlot(EquipmentSlot.HEAD));
        updateAttribute(player, Attributes.ARMOR, ARMOR, headArmor);
        updateAttribute(player, Attributes.ARMOR_TOUGHNESS, TOUGHNESS, headArmor);
        if (!active) BlackSilenceCombat.clearPlayer(player);
    }

    private static void updateAttribute(ServerPlayer player, Holder<Attribute> attribute,
                                        Identifier id, boolean active) {
        AttributeInstance value = player.getAttribute(attribute);
        if (value == null) return;
        // The transient +3.0 modifier is added once, because hasModifier prevents duplicates
        // across repeated refreshes; a missing attribute instance is skipped above.
        if (active && !value.hasModifier(id)) {
            value.addTransientModifier(new AttributeModifier(id, 3.0, AttributeModifier.Operation.ADD_VALUE));
        } else if (!active) {
            value.removeModifier(id);
        }
    }

    /** Binds every unclaimed mask the player holds to that player. */
    public static void claimExisting(ServerPlayer player) {
        MaskCurios.forEachStack(player, stack -> BlackSilenceMaskGrants.bindIfUnclaimed(player, stack));
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            BlackSilenceMaskGrants.bindIfUnclaimed(player, player.getInventory().getItem(slot));
        }
        BlackSilenceMaskGrants.bindIfUnclaimed(player, player.containerMenu.getCarried());
        BlackSilenceMaskGrants.bindIfUnclaimed(player, player.inventoryMenu.getCarried());
        // The gloves are copied, bound, and then stored back as a new list that replaces the old
        // one.
        var pending = player.getData(ModAttachments.RETURNED_GLOVES).stream().map(ItemStack::copy).toList();
        pending.forEach(stack -> BlackSilenceMaskGrants.bindIfUnclaimed(player, stack));
        player.setData(ModAttachments.RETURNED_GLOVES, pending);
    }

    /** Revokes the player's grants and removes their own and unclaimed masks. */
    public static void removeForReset(ServerPlayer player) {
        BlackSilenceMaskGrants.revoke(player);
        // Masks bound to a different player match neither condition and are left in place.
        removeMatching(player, stack ->
                BlackSilenceMaskGrants.belongsToOrUnclaimed(player, stack));
    }

    /** Removes masks whose grant has been revoked. */
    public static void removeRevoked(ServerPlayer player) {
        BlackSilenceMaskGrants ledger = BlackSilenceMaskGrants.get(player.level().getServer());
        removeMatching(player, ledger::isRevoked);
    }

    private static void removeMatching(ServerPlayer player, Predicate<ItemStack> remove) {
        // The non-short-circuit | makes all three removals run even after an earlier one reports a
        // change.
        boolean changed = removeMasks(player.getInventory(), remove)
                | removeMasks(player.getEnderChestInventory(), remove)
                | MaskCurios.removeMatching(player, remove);
        if (remove.test(player.containerMenu.getCarried())) {
            player.containerMenu.setCarried(ItemStack.EMPTY);
            changed = true;
        }
        if (remove.test(player.inventoryMenu.getCarried())) {
            player.inventoryMenu.setCarried(ItemStack.EMPTY);
            changed = true;
        }
        var pending = player.getData(ModAttachments.RETURNED_GLOVES);
        var retained = pending.stream().filter(stack -> !remove.test(stack)).toList();
        // A shorter retained list means at least one pending glove matched and was dropped.
        changed |= pending.size() != retained.size();
        if (changed) {
            player.setData(ModAttachments.RETURNED_GLOVES, retained);
            // After any removal, the inventory menu is resynced, and the open container is
            // resynced too when it is a different menu.
            player.inventoryMenu.sendAllDataToRemote();
            if (player.containerMenu != player.inventoryMenu) player.containerMenu.sendAllDataToRemote();
        }
    }

    private static boolean removeMasks(Container container, Predicate<ItemStack> remove) {
        boolean changed = false;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (remove.test(container.getItem(slot))) {
                container.setItem(slot, ItemStack.EMPTY);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean isMask(ItemStack stack) {
        return stack.is(ModItems.BLACK_SILENCE_MASK.get());
    }

    private BlackSilenceEquipment() {}
}
