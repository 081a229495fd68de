/*
 * Drives a throwaway FakePlayer through the coat's whole lifecycle and records each expectation
 * through report.check. It runs a fixed sequence: Curios slot rules, shop attempts with and
 * without skills, reset, damage reduction, fire cancellation, wrong-slot placements, a Curios
 * save/load round trip and the void-damage exclusion. The steps share state only through the
 * player, its Curios inventory and the `learned`/`reset` data snapshots, so their order matters.
 * Later checks rely on the coat still sitting in the cape slot after reset. The finally block
 * tears the player down even when a lookup throws partway.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.combat.CombatEventBridge;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.LiuAssociationCoat;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** Runtime coverage for the retired shop entry and worn Curios coat. */
final class RuntimeLiuCoatVerification {
    /**
     * Currency id whose balance the purchase checks compare against the 1000 granted up front.
     */
    private static final String MONEY = "carmen:light_fragment";
    /**
     * Shop entry id sent with every purchase action; the catalog is expected to contain no shop
     * under this key.
     */
    private static final String SHOP = "carmen:liu_association_coat";

    /**
     * Sink for results; each check call pairs a boolean outcome with a description.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeLiuCoatVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        // A random UUID gives each run its own profile, so no earlier player data is picked up.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-LiuCoat]"));
        try {
            player.connection.markClientLoaded();
            player.setGameMode(GameType.SURVIVAL);
            // Invulnerability must be off for hurtServer in hurt() to lower health at all.
            player.setInvulnerable(false);
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            // Datapacks must be loaded before the "cape" handler is looked up; if either lookup
            // fails, orElseThrow skips straight to cleanup.
            inventory.loadDatapacks();
            ICurioStacksHandler cape = inventory.getStacksHandler("cape").orElseThrow();
            ItemStack coat = new ItemStack(ModItems.LIU_ASSOCIATION_COAT.get());
            // One combined check: exactly one cape slot, coat not soulbound, coat valid for cape
            // but not mask, and cape rejecting stone.
            report.check(cape.getSlots() == 1
                            && !SoulboundItems.isBound(coat)
                            && CuriosApi.isStackValid(new SlotContext("cape", player, 0, false, true), coat)
                            && !CuriosApi.isStackValid(new SlotContext("mask", player, 0, false, true), coat)
                            && !CuriosApi.isStackValid(
                                    new SlotContext("cape", player, 0, false, true),
                                    new ItemStack(Items.STONE)),
                    "Liu coat is ordinary equipment accepted only in the configured cape slot");

            // Starts from empty data holding 1000 fragments, so an unchanged balance proves no
            // charge.
            PlayerDataManager.set(player, CurrencyManager.add(
                    CallOfCarmenPlayerData.empty(), MONEY, 1000L));
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            purchase(player);
            report.check(PlayerDataManager.get(player).balance(MONEY) == 1000L
                            && count(player) == 0,
                    "Retired coat purchase without skills does not charge or grant");

            // Each successful skill purchase feeds its data into the next, so `learned`
            // accumulates milestones and all five skills. A failure is recorded but the loop
            // continues with whatever data that result returned.
            CallOfCarmenPlayerData learned = CurrencyManager.add(
                            CallOfCarmenPlayerData.empty().withMilestones(true, true),
                            MONEY,
                            1000L);
            for (String id : List.of("basic_physical_enhancement", "basic_agility_enhancement",
                    "perception_enhancement", "liu_association", "fervent_emotions")) {
                SkillManager.Result result = SkillManager.purchase(
                        CatalogLoader.current(), learned, "carmen:" + id);
                report.check(result.success(), "Liu coat fixture learns " + id);
                learned = result.data();
            }
            PlayerDataManager.set(player, learned);
            purchase(player);
            // Equality with `learned` shows the attempt spent nothing and changed no data.
            report.check(!CatalogLoader.current().shops().containsKey(SHOP)
                            && count(player) == 0
                            && PlayerDataManager.get(player).equals(learned),
                    "Retired coat purchase cannot charge or grant even with Fervent Emotions and free inventory space");

            // Places coats in three places at once: worn in the cape slot, carried in hotbar slot
            // 1, and stored in ender chest slot 0.
            cape.getStacks().setStackInSlot(0, coat.copy());
            player.getInventory().clearContent();
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            player.getInventory().setItem(1, coat.copy());
            player.getInventory().setItem(2, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            player.getEnderChestInventory().setItem(0, coat.copy());
            // count only sees the main inventory, so 1 means the carried coat survived; the cape
            // and ender chest are checked separately.
            report.check(PlayerDataManager.reset(player) && count(player) == 1
                            && cape.getStacks().getStackInSlot(0).is(coat.getItem())
                            && player.getEnderChestInventory().getItem(0).is(coat.getItem())
                            && LiuAssociationCoat.equipped(player),
                    "Reset keeps worn, carried and stored coats without recall or a wearing skill requirement");
            // Post-reset snapshot, used for the equality check below and restored after the
            // elation step.
            CallOfCarmenPlayerData reset = PlayerDataManager.get(player);
            purchase(player);
            report.check(PlayerDataManager.get(player).equals(reset) && count(player) == 1,
                    "Retired coat purchase after reset leaves existing coats and currency unchanged");

            // At full health a 10-point hit should cost 9, a 10% cut from the worn coat alone.
            float loss = hurt(level, player, player.damageSources().cactus(), 10.0F);
            report.check(close(loss, 9.0F),
                    "Worn coat reduces actual health damage by ten percent after reset");
            player.addEffect(new MobEffectInstance(ModEffects.STANDING_ALONE, 200));
            // 7.2 = 10 × 0.9 × 0.8, so Standing Alone is expected to contribute its own 0.8 factor
            // on top of the coat's 0.9.
            report.check(close(hurt(level, player, player.damageSources().cactus(), 10.0F), 7.2F),
                    "Coat stacks multiplicatively with Standing Alone mitigation");
            player.removeAllEffects();

            // With rendering off, visible() must be false while fall damage is still cut from 10
            // to 9.
            cape.getRenders().set(0, false);
            report.check(!LiuAssociationCoat.visible(player)
                            && close(hurt(level, player, player.damageSources().fall(), 10.0F), 9.0F),
                    "Curios visibility toggle hides the coat without disabling environmental protection");
            cape.getRenders().set(0, true);
            // With the slot inactive, the coat gives full 10 damage and no visibility; the slot is
            // re-enabled right after.
            inventory.setSlotActive("cape", 0, false);
            report.check(!LiuAssociationCoat.visible(player)
                            && close(hurt(level, player, player.damageSources().cactus(), 10.0F), 10.0F),
                    "Inactive Curios cape slot provides neither appearance nor damage reduction");
            inventory.setSlotActive("cape", 0, true);

            // The chestplate exposes armor wear. Each fire type at 8 damage must cost 0 health and
            // leave hurtTime, which hurt() zeroed, and durability at 0.
            ItemStack armor = new ItemStack(Items.IRON_CHESTPLATE);
            player.setItemSlot(EquipmentSlot.CHEST, armor);
            Registry<DamageType> registry = level.registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE);
            for (ResourceKey<DamageType> type : List.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE,
                    DamageTypes.LAVA, DamageTypes.HOT_FLOOR, DamageTypes.CAMPFIRE,
                    DamageTypes.FIREBALL, DamageTypes.UNATTRIBUTED_FIREBALL)) {
                report.check(hurt(level, player, new DamageSource(registry.getOrThrow(type)), 8.0F) == 0.0F
                                && player.hurtTime == 0 && armor.getDamageValue() == 0,
                        "Coat alone cancels fire before health, feedback and armor wear: " + type.identifier());
            }
            // Removes the armor so its reduction does not skew the later expected values.
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);

            // The learned data lets Fervent Emotions apply. Burning must persist despite fire
            // immunity for elation to be granted.
            PlayerDataManager.set(player, learned);
            player.igniteForSeconds(10.0F);
            FerventEmotions.refresh(player);
            report.check(player.isOnFire() && player.hasEffect(ModEffects.ELATION),
                    "Coat fire immunity preserves heat-triggered elation");
            // Restores reset data and clears effects and fire so the following damage numbers
            // start from a plain state.
            PlayerDataManager.set(player, reset);
            player.removeAllEffects();
            player.clearFire();

            // Snapshots the worn cape before emptying it. The coat in the chest armor slot and
            // hotbar slot 3 must then give full cactus damage and nonzero fire damage.
            ListTag saved = inventory.saveInventory(false);
            cape.getStacks().setStackInSlot(0, ItemStack.EMPTY);
            player.setItemSlot(EquipmentSlot.CHEST, coat.copy());
            player.getInventory().setItem(3, coat.copy());
            report.check(!LiuAssociationCoat.equipped(player)
                            && close(hurt(level, player, player.damageSources().cactus(), 10.0F), 10.0F)
                            && hurt(level, player, player.damageSources().inFire(), 4.0F) > 0.0F,
                    "Carried coats and wrong vanilla slots grant neither reduction nor fire immunity");
            player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            // A coat only in the cosmetic stack must not count as equipped.
            cape.getCosmeticStacks().setStackInSlot(0, coat.copy());
            report.check(!LiuAssociationCoat.equipped(player),
                    "Cosmetic storage cannot grant coat protection");
            cape.getCosmeticStacks().setStackInSlot(0, ItemStack.EMPTY);
            // Reloading the snapshot must re-equip the coat and restore the 9-of-10 reduction
            // while the data still has no skills.
            inventory.loadInventory(saved);
            report.check(LiuAssociationCoat.equipped(player) && LiuAssociationCoat.visible(player)
                            && close(hurt(level, player, player.damageSources().cactus(), 10.0F), 9.0F),
                    "Curios inventory serialization restores worn coat and protection without learned skills");

            // Feeds a void-damage event straight to the combat bridge; it must stay uncanceled at
            // the full 10.
            LivingIncomingDamageEvent bypass = new LivingIncomingDamageEvent(player,
                    new DamageContainer(player.damageSources().fellOutOfWorld(), 10.0F));
            CombatEventBridge.onIncomingDamage(bypass);
            report.check(!bypass.isCanceled() && bypass.getAmount() == 10.0F,
                    "Coat follows existing mitigation exclusions for void damage");
            LogUtils.getLogger().info(
                    "Liu Association coat runtime verification: PASS (shop removal, Curios, damage, fire, reset, persistence).");
        } finally {
            // Runs even after a failed lookup, dropping ability state and cached player data
            // before the entity is discarded.
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Float tolerance, so 7.2 computed from chained multiplications still matches.
     */
    private static boolean close(float a, float b) {
        return Math.abs(a - b) < 0.0001;
    }

    /**
     * Heals to max and zeroes invulnerableTime so back-to-back hits in one tick are not swallowed.
     * hurtTime is zeroed so the fire check can detect feedback. The loss cannot exceed max health,
     * and every amount used here stays at 10 or below.
     */
    private static float hurt(ServerLevel level, FakePlayer player, DamageSource source,
                              float amount) {
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        player.hurtTime = 0;
        float before = player.getHealth();
        player.hurtServer(level, source, amount);
        return before - player.getHealth();
    }

    /**
     * Counts only the main inventory, not Curios slots or the ender chest.
     */
    private static int count(FakePlayer player) {
        return player.getInventory().countItem(ModItems.LIU_ASSOCIATION_COAT.get());
    }

    /**
     * Advances the tick count by five before each attempt and tags the action with the current
     * catalog revision.
     */
    private static void purchase(FakePlayer player) {
        player.tickCount += 5;
        PlayerDataManager.handle(player,
                new NetworkHandler.Action("shop", SHOP, CatalogLoader.revision()));
    }
}
