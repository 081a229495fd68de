/*
 * Checks that a retired suit gift can no longer be bought and that resetting progress leaves the
 * three ordinary garments in place, then hands the garment list to the shared armor-equipment
 * checks. A fake player is given progress with every prerequisite skill and 1,000 fragments, then
 * sends a shop request for the retired entry, which must change neither its data nor its items.
 * Next it holds the required equipment, wears the three garments and resets. The reset must
 * succeed, remove the Black Silence skill and keep each garment. The fake player is logged out,
 * forgotten and discarded even when a check throws.
 */
package dev.carmen.debug;

import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimeRolandOutfitVerification {
    private static final String CURRENCY = "carmen:light_fragment";
    /**
     * The retired shop entry that the stale request names; the registry check tests the same
     * identifier as an item.
     */
    private static final String SHOP = "carmen:grade_nine_fixer_suit";

    private final FrameworkRuntimeVerification report;

    RuntimeRolandOutfitVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * Forwards to the shared report, so messages from both phases end up in one result list.
     */
    private void check(boolean value, String message) {
        report.check(value, message);
    }

    void verify(ServerLevel level) {
        verifyAcquisitionAndReset(level);
        // The acquisition and reset phase runs first; the armor checks then use the same three
        // pieces with 1.2 as their numeric argument.
        RuntimeArmorEquipmentVerification.verify(report, level, pieces(), 1.2, "Roland outfit");
    }

    private static List<net.minecraft.world.item.Item> pieces() {
        return List.of(ModItems.BLACK_SUIT.get(), ModItems.BLACK_TROUSERS.get(), ModItems.BLACK_SHOES.get());
    }

    private void verifyAcquisitionAndReset(ServerLevel level) {
        FakePlayer player = new FakePlayer(level,
                new com.mojang.authlib.GameProfile(UUID.randomUUID(), "[PM-Outfit]"));
        try {
            check(!BuiltInRegistries.ITEM.containsKey(Identifier.parse("carmen:grade_nine_fixer_suit"))
                            && !CatalogLoader.current().shops().containsKey(SHOP),
                    "Retired suit gift is absent from the item registry and loaded shop catalog");
            // Milestones, a defeated boss and 1,000 fragments come first, and each skill purchase
            // starts from the data the previous purchase returned.
            CallOfCarmenPlayerData progress = CurrencyManager.add(
                    CallOfCarmenPlayerData.empty().withMilestones(true, true).withDefeatedBoss("carmen:pianist"),
                    CURRENCY, 1_000L);
            for (String skill : List.of("basic_physical_enhancement", "basic_agility_enhancement",
                    "perception_enhancement", "weapon_master", "fire_suppression", "black_silence")) {
                progress = SkillManager.purchase(CatalogLoader.current(), progress, "carmen:" + skill).data();
            }
            PlayerDataManager.set(player, progress);
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            purchase(player);
            // Equal data proves no fragments were charged, and a zero count for each piece proves
            // nothing was issued.
            check(PlayerDataManager.get(player).equals(progress)
                            && pieces().stream().allMatch(item -> count(player, item) == 0),
                    "A stale gift purchase request cannot charge fragments or issue garments even with Black Silence");

            // The inventory is rebuilt with the badge, gloves and mask in fixed slots and the
            // three garments worn, which the reset is expected to accept.
            player.getInventory().clearContent();
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            player.getInventory().setItem(2, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
            player.getInventory().setItem(3, new ItemStack(ModItems.BLACK_SILENCE_MASK.get()));
            player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(ModItems.BLACK_SUIT.get()));
            player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(ModItems.BLACK_TROUSERS.get()));
            player.setItemSlot(EquipmentSlot.FEET, new ItemStack(ModItems.BLACK_SHOES.get()));
            check(PlayerDataManager.reset(player), "Suit owner can reset after returning required skill equipment");
            // Garments must still be counted once each after the reset, and a fresh stack of each
            // must not be soulbound.
            check(!PlayerDataManager.get(player).hasSkill("carmen:black_silence")
                            && pieces().stream().allMatch(item -> count(player, item) == 1
                            && !SoulboundItems.isBound(new ItemStack(item))),
                    "Reset removes the tailoring prerequisite but retains all three ordinary worn garments");
        } finally {
            clean(player);
        }
    }

    private static void purchase(FakePlayer player) {
        // Advancing tickCount by five keeps successive requests from sharing a tick count; the
        // request carries the current catalog revision.
        player.tickCount += 5;
        PlayerDataManager.handle(player, new NetworkHandler.Action("shop", SHOP, CatalogLoader.revision()));
    }

    /**
     * Sums stack counts over every slot the inventory reports; the reset check expects each worn
     * garment to be found here exactly once.
     */
    private static int count(FakePlayer player, net.minecraft.world.item.Item item) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    private static void clean(FakePlayer player) {
        AbilityManager.logout(player);
        PlayerDataManager.forget(player);
        player.discard();
    }
}
