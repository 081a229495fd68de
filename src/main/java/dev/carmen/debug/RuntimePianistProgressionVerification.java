/*
 * Drives one fake player through learning the Fire Suppression skill and through the Pianist
 * boss-progress migration, recording every outcome on the shared report. Both phases reuse the
 * same player, so verifyMigration starts from the data and items that verifyLearning left behind
 * and clears the inventory first. Requests that a client would send go through action and
 * PlayerDataManager.handle. Saved data is replaced directly with PlayerDataManager.commit. The
 * finally block clears Furioso state, logs the player out of abilities, forgets its data and
 * discards it, even when a phase throws.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.combat.FuriosoBuff;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.BlackSilenceEquipment;
import dev.carmen.core.player.BlackSilenceMaskGrants;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.PlayerProgressEvents;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayer;

final class RuntimePianistProgressionVerification {
    private static final String MONEY = "carmen:light_fragment";
    private static final String FIRE = "carmen:fire_suppression";
    /**
     * Skill ids bought in list order before Fire Suppression, both by prerequisites() on data
     * alone and by real skill requests after a reset.
     */
    private static final List<String> PREREQUISITES = List.of("carmen:basic_physical_enhancement",
            "carmen:basic_agility_enhancement", "carmen:perception_enhancement", "carmen:weapon_master");

    /**
     * Receives each pass or fail result together with its description.
     */
    private final FrameworkRuntimeVerification report;

    RuntimePianistProgressionVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        // A random UUID gives each run a fresh identity, so data left by an earlier run cannot
        // match this player.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Piano-Growth]"));
        try {
            verifyLearning(player);
            verifyMigration(player);
        } finally {
            FuriosoBuff.clear(player);
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Starts from empty data with both milestone flags set and 1,000 fragments. Each prerequisite
     * purchase returns new data that the next one builds on. The purchase result is unwrapped with
     * data() without looking at whether it succeeded.
     */
    private static CallOfCarmenPlayerData prerequisites() {
        CallOfCarmenPlayerData data = CurrencyManager.add(CallOfCarmenPlayerData.empty()
                .withMilestones(true, true), MONEY, 1_000L);
        for (String id : PREREQUISITES) data = SkillManager.purchase(CatalogLoader.current(), data, id).data();
        return data;
    }

    private static void action(FakePlayer player, String kind, String id) {
        // Advances the tick count by 5 before every request, so consecutive requests never share a
        // tick. Each request carries the current catalog revision.
        player.tickCount += 5;
        PlayerDataManager.handle(player, new NetworkHandler.Action(kind, id, CatalogLoader.revision()));
    }

    private void verifyLearning(FakePlayer player) {
        CallOfCarmenPlayerData before = prerequisites();
        PlayerDataManager.commit(player, before);
        // Slot 0 holds the badge and slots 1 to 35 hold full stone stacks. With gloves in the
        // offhand, no slot can take a sheet, so the first request must leave the data exactly
        // equal to before.
        player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
        for (int slot = 1; slot < 36; ++slot) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        action(player, "skill", FIRE);
        report.check(PlayerDataManager.get(player).equals(before),
                "Full inventory refuses Fire Suppression without spending or unlocking the skill");
        // A stack of 63 is one short of 64, so the granted sheet can only be placed by merging
        // into it. The expected cost is 50 fragments.
        player.getInventory().setItem(1, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 63));
        action(player, "skill", FIRE);
        CallOfCarmenPlayerData learned = PlayerDataManager.get(player);
        report.check(learned.hasSkill(FIRE)
                && learned.balance(MONEY) == before.balance(MONEY) - 50L
                && player.getInventory().getItem(1).getCount() == 64,
                "Fire Suppression grants one sheet by merging an existing stack even with no empty slot");

        action(player, "skill", FIRE);
        report.check(PlayerDataManager.get(player).equals(learned)
                && player.getInventory().getItem(1).getCount() == 64,
                "Repeated learning requests neither charge nor duplicate the sheet");
        // With slot 1 emptied, committing the already learned data must not grant the sheet again.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        PlayerDataManager.commit(player, learned);
        report.check(player.getInventory().getItem(1).isEmpty(),
                "Refreshing an already learned Fire Suppression save does not backfill a learning reward");
        player.getInventory().setItem(1, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 4));
        // reset reports success as a boolean. The 4 sheets that were already held must stay in
        // place.
        report.check(PlayerDataManager.reset(player)
                && player.getInventory().getItem(1).getCount() == 4,
                "Reset preserves existing sheets while removing the learned Fire Suppression skill");
        player.getInventory().clearContent();
        player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
        player.getInventory().setItem(1, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 4));
        // Relearning uses real requests, so each prerequisite is paid again from the reset
        // balance. The sheet count is expected to go from 4 to 5.
        for (String id : PREREQUISITES) action(player, "skill", id);
        action(player, "skill", FIRE);
        report.check(PlayerDataManager.get(player).hasSkill(FIRE)
                && player.getInventory().getItem(1).getCount() == 5,
                "Relearning after a real reset grants another sheet regardless of existing sheets");

        // Committing before restores the unlearned state. Slot 0 still holds the badge and every
        // other slot is stone, so the offhand stack of 63 is the only place the sheet fits.
        PlayerDataManager.commit(player, before);
        for (int slot = 1; slot < 36; ++slot) player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 63));
        action(player, "skill", FIRE);
        report.check(PlayerDataManager.get(player).hasSkill(FIRE)
                        && player.getOffhandItem().getCount() == 64,
                "Learning capacity includes an existing mergeable offhand sheet stack");
        // The shop purchase should take slot 1 from 1 sheet to 2 and cost 10 fragments.
        player.getInventory().setItem(1, new ItemStack(ModItems.BLOODSTAINED_SCORE.get(), 1));
        long beforeShop = PlayerDataManager.get(player).balance(MONEY);
        action(player, "shop", "carmen:bloodstained_score");
        report.check(player.getInventory().getItem(1).getCount() == 2
                        && PlayerDataManager.get(player).balance(MONEY) == beforeShop - 10L,
                "The actual score shop transaction charges ten fragments after Fire Suppression");
    }

    private void verifyMigration(FakePlayer player) {
        player.getInventory().clearContent();
        // Base data has the prerequisites and Fire Suppression already bought.
        CallOfCarmenPlayerData base = SkillManager.purchase(CatalogLoader.current(),
                prerequisites(), FIRE).data();
        // The extra receipts record 11 and 13 fragments, so a full refund adds 24 to the balance.
        // The record is rebuilt through the constructor with both flags true and the other fields
        // taken from base.
        HashMap<String, Map<String, Long>> purchases = new HashMap<>(base.purchases());
        purchases.put("carmen:black_silence", Map.of(MONEY, 11L));
        purchases.put("carmen:furioso", Map.of(MONEY, 13L));
        CallOfCarmenPlayerData legacy = new CallOfCarmenPlayerData(base.version(),
                base.currencies(), base.selectedTree(), base.branches(), purchases,
                true, true, base.completedBosses());
        PlayerDataManager.commit(player, legacy);
        ItemStack gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
        player.setItemInHand(InteractionHand.OFF_HAND, gloves);
        ItemStack weapon = new ItemStack(ModItems.DURANDAL.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, weapon);
        player.setData(ModAttachments.ROLAND_SUMMONED, true);
        player.setData(ModAttachments.ROLAND_CURRENT_WEAPON, "durandal");
        ItemStack mask = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
        // The mask is bound before it is copied. Copies go to the head slot, inventory slot 2, the
        // ender chest, the cursor and the returned-gloves queue. remoteMask stays outside the
        // player and is only used to check revocation.
        BlackSilenceMaskGrants.bindIfUnclaimed(player, mask);
        ItemStack remoteMask = mask.copy();
        player.setItemSlot(EquipmentSlot.HEAD, mask);
        player.getInventory().setItem(2, mask.copy());
        player.getEnderChestInventory().setItem(0, mask.copy());
        player.inventoryMenu.setCarried(mask.copy());
        // The refresh must come after the mask is equipped so that its effects are applied before
        // the fixture check.
        AbilityManager.refresh(player);
        player.setData(ModAttachments.RETURNED_GLOVES, List.of(mask.copy()));
        FuriosoBuff.switched(player, "wheels_industry", player.level().getGameTime());
        // This guard confirms that the migration below has mask effects and Furioso progress to
        // remove.
        report.check(FuriosoBuff.snapshot(player).mask() != 0
                        && player.hasEffect(ModEffects.BLACK_SILENCE)
                        && player.getData(ModAttachments.MASK_EQUIPPED),
                "Legacy migration fixture has real mask effects and collected Furioso progress");
        player.addEffect(new MobEffectInstance(ModEffects.FURIOSO, 200));

        PlayerProgressEvents.migrateBossProgress(player);

        CallOfCarmenPlayerData migrated = PlayerDataManager.get(player);
        // The purchases must match base again, which proves that only the two legacy receipts were
        // removed.
        report.check(!migrated.hasSkill("carmen:black_silence")
                        && !migrated.hasSkill("carmen:furioso")
                        && migrated.balance(MONEY) == legacy.balance(MONEY) + 24L
                        && migrated.purchases().equals(base.purchases())
                        && !migrated.hasDefeatedBoss("carmen:pianist"),
                "Runtime Pianist migration fully refunds saved receipts and preserves earlier progression without granting victory");
        report.check(!BlackSilenceEquipment.hasItem(player)
                        && player.getEnderChestInventory().isEmpty()
                        && BlackSilenceMaskGrants.get(player.level().getServer()).isRevoked(remoteMask)
                        && !player.hasEffect(ModEffects.BLACK_SILENCE)
                        && !player.getData(ModAttachments.MASK_EQUIPPED)
                        && player.getAttributeValue(Attributes.ARMOR) == 3.0,
                "Migration reclaims personal, equipped, cursor and queued masks, revokes remote copies and removes mask effects");
        // Identity comparisons prove that the migration leaves the very same glove and weapon
        // stacks in hand, not copies of them.
        report.check(player.getOffhandItem() == gloves
                        && player.getMainHandItem() == weapon
                        && RolandWeaponManager.unlockedMask(player) == 511
                        && player.getData(ModAttachments.ROLAND_SUMMONED)
                        && player.getData(ModAttachments.ROLAND_CURRENT_WEAPON)
                        .equals("durandal")
                        && FuriosoBuff.snapshot(player).mask() == 0
                        && FuriosoBuff.snapshot(player).ticks() == 0
                        && ModEffects.FURIOSO_PROGRESS.stream().noneMatch(player::hasEffect),
                "Migration preserves gloves, nine weapons and summon history while clearing Furioso collection and enhancement");

        // A second migration on already migrated data must change nothing, so no refund is paid
        // twice.
        PlayerProgressEvents.migrateBossProgress(player);
        report.check(PlayerDataManager.get(player).equals(migrated),
                "Repeated runtime migration cannot refund the removed skills twice");

        // Adding the Pianist victory to the legacy data is what lets the player keep both skills.
        CallOfCarmenPlayerData qualified = legacy
                .withDefeatedBoss("carmen:pianist");
        PlayerDataManager.commit(player, qualified);
        ItemStack retainedMask = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
        // A freshly bound mask is equipped and refreshed, so that keeping its effects can be
        // checked.
        BlackSilenceMaskGrants.bindIfUnclaimed(player, retainedMask);
        player.setItemSlot(EquipmentSlot.HEAD, retainedMask);
        AbilityManager.refresh(player);
        PlayerProgressEvents.migrateBossProgress(player);
        report.check(PlayerDataManager.get(player).equals(qualified)
                        && player.getItemBySlot(EquipmentSlot.HEAD) == retainedMask
                        && player.hasEffect(ModEffects.BLACK_SILENCE),
                "A recorded Pianist victor keeps learned skills, mask and effects");

        // Each receipt fits on its own: MAX minus 20 plus 13 is MAX minus 7, and MAX minus 20 plus
        // 11 is MAX minus 9. Their sum of 24 exceeds 20, so whichever receipt is refunded second
        // overflows. The stored data must then stay exactly equal to the overflow snapshot.
        CallOfCarmenPlayerData overflow = legacy.withCurrencies(Map.of(
                MONEY, Long.MAX_VALUE - 20L));
        PlayerDataManager.commit(player, overflow);
        PlayerProgressEvents.migrateBossProgress(player);
        // retainedMask is still on the head from the previous step. It must be neither removed nor
        // revoked.
        report.check(PlayerDataManager.get(player).equals(overflow)
                        && player.getItemBySlot(EquipmentSlot.HEAD) == retainedMask
                        && !BlackSilenceMaskGrants.get(player.level().getServer())
                        .isRevoked(retainedMask),
                "Overflow on the second receipt preserves the entire old snapshot and does not revoke equipment");
    }
}
