/*
 * Checks the Fluorescent Bracelet on fake players: a currency-backed shop purchase, Curios slot
 * rules, one-health healing every forty ticks, six-damage backlash once the idle clock reaches
 * 2400 and then every twenty ticks, resets on real damage, and persistence through save and load.
 * Time advances only through tick, which posts PlayerTickEvent.Post, so every expected value is a
 * count of those posted ticks. The scenarios run in a fixed sequence, each starting from the
 * health and attachment clocks the previous one left. A second player receives the first one's
 * saved data to test restoration, and both are logged out, forgotten and discarded in the finally
 * block.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.FluorescentBracelet;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioChangeEvent;

/** Purchases through the shop, equips the bracelet, and proves healing and backlash. */
final class RuntimeFluorescentBraceletVerification {
    /**
     * Currency id the shop charges; verifyPurchase expects a price of exactly 50.
     */
    private static final String MONEY = "carmen:light_fragment";
    /**
     * Shop entry id sent with each purchase action.
     */
    private static final String SHOP = "carmen:fluorescent_bracelet";

    private final FrameworkRuntimeVerification report;

    RuntimeFluorescentBraceletVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    void verify(ServerLevel level) {
        // The second player only receives the first player's saved data.
        var player = player(level, "[PM-Bracelet]");
        var restored = player(level, "[PM-BraceletSave]");
        try {
            var inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            var slot = inventory.getStacksHandler("bracelet").orElseThrow();
            var item = new ItemStack(ModItems.FLUORESCENT_BRACELET.get());
            // One slot, stack size one, not soulbound, valid only in bracelet slots, and the
            // bracelet slot rejects unrelated items such as stone.
            report.check(slot.getSlots() == 1 && item.getMaxStackSize() == 1 &&
                            !SoulboundItems.isBound(item) &&
                            CuriosApi.isStackValid(new SlotContext("bracelet", player, 0, false, true), item) &&
                            !CuriosApi.isStackValid(new SlotContext("mask", player, 0, false, true), item) &&
                            !CuriosApi.isStackValid(new SlotContext("bracelet", player, 0, false, true),
                                    new ItemStack(Items.STONE)),
                    "Fluorescent Bracelet is ordinary, non-stacking equipment for one bracelet slot");

            verifyPurchase(player);

            // Health 50 of 100 leaves room to see any heal, and forty ticks is one full healing
            // interval.
            player.setHealth(50F);
            tick(player, 40);
            report.check(player.getHealth() == 50F &&
                            !FluorescentBracelet.equipped(player) &&
                            !player.hasData(ModAttachments.FLUORESCENT_BRACELET_IDLE),
                    "A purchased bracelet carried in the bag provides no healing or clock");

            slot.getCosmeticStacks().setStackInSlot(0, item.copy());
            tick(player, 40);
            report.check(player.getHealth() == 50F && !FluorescentBracelet.equipped(player),
                    "Cosmetic bracelet storage provides no effects");
            slot.getCosmeticStacks().setStackInSlot(0, ItemStack.EMPTY);

            slot.getStacks().setStackInSlot(0, item.copy());
            // Worn in the real slot, but the slot is deactivated.
            inventory.setSlotActive("bracelet", 0, false);
            tick(player, 40);
            report.check(player.getHealth() == 50F && !FluorescentBracelet.equipped(player),
                    "Disabled bracelet slots provide no healing");
            inventory.setSlotActive("bracelet", 0, true);

            // Hiding the render while the slot stays active must not stop effects; 39 ticks is one
            // short of the interval.
            slot.getRenders().set(0, false);
            tick(player, 39);
            report.check(player.getHealth() == 50F,
                    "Bracelet healing waits for the complete forty-tick interval");
            tick(player, 1);
            report.check(player.getHealth() == 51F && FluorescentBracelet.equipped(player),
                    "A hidden but active bracelet heals one health every two seconds");

            // The heal phase reaches 17 before the fall damage, and 2 damage takes health from 51
            // to 49.
            tick(player, 17);
            player.invulnerableTime = 0;
            player.hurtServer(level, player.damageSources().fall(), 2F);
            report.check(player.getHealth() == 49F && idle(player) == 0 &&
                            player.getData(ModAttachments.FLUORESCENT_BRACELET_HEAL) == 17,
                    "Actual environmental damage resets only the idle/backlash clocks");
            // 17 + 23 = 40, so the heal lands on schedule at 50 even though the idle clock was
            // reset.
            tick(player, 23);
            report.check(player.getHealth() == 50F,
                    "External hits do not postpone the next healing pulse");

            // Removing the bracelet for one tick and re-equipping it resets the clocks before the
            // long wait; at health 100 the sixty healing pulses in 2400 ticks change nothing.
            slot.getStacks().setStackInSlot(0, ItemStack.EMPTY);
            tick(player, 1);
            slot.getStacks().setStackInSlot(0, item.copy());
            player.setHealth(100F);
            tick(player, 2399);
            report.check(player.getHealth() == 100F && idle(player) == 2399,
                    "Full-health healing stays capped and backlash never begins before two minutes");
            // At idle 2400 backlash deals 6 (100 → 94) while idle stays at 2400.
            tick(player, 1);
            report.check(player.getHealth() == 94F && idle(player) == 2400,
                    "The two-minute boundary deals six damage without clearing its own curse");
            tick(player, 19);
            report.check(player.getHealth() == 94F,
                    "Backlash waits a full second between pulses");
            tick(player, 1);
            report.check(player.getHealth() == 88F && idle(player) == 2400,
                    "Backlash repeats each second until another damage source or removal");
            // These twenty ticks contain one backlash pulse and one heal pulse: 88 − 6 + 1 = 83.
            tick(player, 20);
            report.check(player.getHealth() == 83F,
                    "Healing continues alongside repeated backlash");

            // The hurt is rejected while invulnerable, so health and the idle clock are unchanged.
            player.setInvulnerable(true);
            player.hurtServer(level, player.damageSources().cactus(), 1F);
            report.check(player.getHealth() == 83F && idle(player) == 2400,
                    "An immune hit cannot end backlash");
            player.setInvulnerable(false);
            // Clearing the cooldown lets the hit apply: 83 → 82, and both the idle and backlash
            // clocks return to zero.
            player.invulnerableTime = 0;
            player.hurtServer(level, player.damageSources().cactus(), 1F);
            report.check(player.getHealth() == 82F &&
                            idle(player) == 0 &&
                            player.getData(ModAttachments.FLUORESCENT_BRACELET_BACKLASH) == 0,
                    "Actual cactus damage immediately ends backlash and restarts the two-minute wait");
            // 2399 ticks heal 82 back to the 100 cap, since 18 pulses need only 720 ticks, while
            // idle counts up again.
            tick(player, 2399);
            report.check(player.getHealth() == 100F && idle(player) == 2399,
                    "Another full two minutes is required after external damage");
            tick(player, 1);
            report.check(player.getHealth() == 94F,
                    "Backlash resumes at the new two-minute boundary");

            player.invulnerableTime = 0;
            // Max absorption is raised so four absorption points can be set; the 1-damage hit then
            // takes them from 4 to 3 and leaves health at 94.
            player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(4);
            player.setAbsorptionAmount(4F);
            player.hurtServer(level, player.damageSources().cactus(), 1F);
            report.check(player.getHealth() == 94F && player.getAbsorptionAmount() == 3F &&
                            idle(player) == 0,
                    "External damage absorbed by yellow hearts also ends backlash");
            player.setAbsorptionAmount(0F);

            // Mid-backlash state: idle at its limit, with the heal and backlash clocks each one
            // tick from a pulse, at health 80.
            player.setData(ModAttachments.FLUORESCENT_BRACELET_IDLE, 2400);
            player.setData(ModAttachments.FLUORESCENT_BRACELET_HEAL, 39);
            player.setData(ModAttachments.FLUORESCENT_BRACELET_BACKLASH, 19);
            player.setHealth(80F);
            player.invulnerableTime = 0;
            // Saves the first player to a tag and loads it into the second; DISCARDING drops any
            // problem reports.
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            player.saveWithoutId(saved);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), saved.buildResult()));
            // Posts the Curios equip event with the bracelet as the new stack; the restored clocks
            // must survive it.
            NeoForge.EVENT_BUS.post(new CurioChangeEvent.Item(restored,
                    new SlotContext("bracelet", restored, 0, false, true),
                    ItemStack.EMPTY, item.copy()));
            report.check(FluorescentBracelet.equipped(restored) && idle(restored) == 2400 &&
                            restored.getData(ModAttachments.FLUORESCENT_BRACELET_HEAL) == 39 &&
                            restored.getData(ModAttachments.FLUORESCENT_BRACELET_BACKLASH) == 19,
                    "Save/load and login keep worn time and both pulse phases without offline catch-up");
            // Both pulses fire on the first tick, 80 − 6 + 1 = 75, and idle stays at 2400.
            tick(restored, 1);
            report.check(restored.getHealth() == 75F && idle(restored) == 2400,
                    "Restored backlash and healing resume at their saved next tick");

            var restoredSlot = CuriosApi.getCuriosInventory(restored).orElseThrow()
                    .getStacksHandler("bracelet").orElseThrow();
            // Empties the slot and posts the matching removal event, which must remove all three
            // attachments.
            restoredSlot.getStacks().setStackInSlot(0, ItemStack.EMPTY);
            NeoForge.EVENT_BUS.post(new CurioChangeEvent.Item(restored,
                    new SlotContext("bracelet", restored, 0, false, true),
                    item.copy(), ItemStack.EMPTY));
            report.check(!restored.hasData(ModAttachments.FLUORESCENT_BRACELET_IDLE) &&
                            !restored.hasData(ModAttachments.FLUORESCENT_BRACELET_HEAL) &&
                            !restored.hasData(ModAttachments.FLUORESCENT_BRACELET_BACKLASH),
                    "Removing the bracelet clears every clock through the real Curios event");
            tick(restored, 40);
            report.check(restored.getHealth() == 75F,
                    "Removal stops healing and backlash together");

            // Re-equipped without posting an event, so the tick handler alone restarts idle from
            // zero.
            restoredSlot.getStacks().setStackInSlot(0, item.copy());
            tick(restored, 39);
            report.check(restored.getHealth() == 75F &&
                            idle(restored) == 39,
                    "Re-equipping starts fresh idle and healing intervals");
            tick(restored, 1);
            report.check(restored.getHealth() == 76F,
                    "Freshly re-equipped healing starts after forty ticks");

            // Spectator mode must stop healing and drop the idle clock.
            restored.setGameMode(GameType.SPECTATOR);
            tick(restored, 40);
            report.check(restored.getHealth() == 76F &&
                            !restored.hasData(ModAttachments.FLUORESCENT_BRACELET_IDLE),
                    "Spectators receive no bracelet effects");
            restored.setGameMode(GameType.SURVIVAL);
            // One survival tick brings back the idle clock, so the death event has something to
            // clear.
            tick(restored, 1);
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(
                    restored, restored.damageSources().genericKill()));
            report.check(!restored.hasData(ModAttachments.FLUORESCENT_BRACELET_IDLE),
                    "Death clears the worn timer instead of carrying backlash to the next life");
            LogUtils.getLogger().info("Fluorescent Bracelet runtime verification: PASS " +
                    "(shop, slot, healing, deadline, backlash, other damage, removal, persistence).");
        } finally {
            // Both players are torn down even if a check throws; their ability and player-data
            // records are cleared before discard.
            for (var actor : new FakePlayer[] {player, restored}) {
                AbilityManager.logout(actor);
                PlayerDataManager.forget(actor);
                actor.discard();
            }
        }
    }

    private void verifyPurchase(FakePlayer player) {
        // Slot 0 keeps the badge for all three attempts, so filling slots 1–35 later leaves no
        // free main slot.
        player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
        // Replaces the player's data with a fresh record holding 49 fragments.
        PlayerDataManager.set(player, CurrencyManager.add(
                CallOfCarmenPlayerData.empty(), MONEY, 49L));
        purchase(player);
        report.check(PlayerDataManager.get(player).balance(MONEY) == 49L && count(player) == 0,
                "Forty-nine fragments cannot buy a bracelet or consume funds");

        PlayerDataManager.set(player, CurrencyManager.add(
                CallOfCarmenPlayerData.empty(), MONEY, 50L));
        // Full stone stacks in slots 1–35, plus the badge, fill all 36 main inventory slots.
        for (int i = 1; i < 36; i++)
            player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        purchase(player);
        report.check(PlayerDataManager.get(player).balance(MONEY) == 50L && count(player) == 0,
                "Full inventory rejects the bracelet purchase without charging");

        // Freeing one slot is the only change, so this success shows that lack of space caused the
        // earlier rejection.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        purchase(player);
        report.check(PlayerDataManager.get(player).balance(MONEY) == 0L && count(player) == 1,
                "Real shop purchase grants one bracelet for exactly fifty fragments without learned skills");
    }

    private static FakePlayer player(ServerLevel level, String name) {
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.connection.markClientLoaded();
        player.setGameMode(GameType.SURVIVAL);
        player.setInvulnerable(false);
        // Max health 100 is set before health, because setHealth clamps to the maximum.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        player.setHealth(100F);
        // Loads Curios slot data before verify looks up the bracelet slot.
        CuriosApi.getCuriosInventory(player).orElseThrow().loadDatapacks();
        return player;
    }

    /**
     * Simulates ticks by raising tickCount, running the hurt cooldown down by one and posting only
     * the post-tick event. No vanilla player tick runs, so health changes come only from event
     * handlers and explicit hurts.
     */
    private static void tick(FakePlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player.tickCount++;
            player.invulnerableTime = Math.max(0, player.invulnerableTime - 1);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    private static int idle(FakePlayer player) {
        return player.getData(ModAttachments.FLUORESCENT_BRACELET_IDLE);
    }

    /**
     * Counts bracelets in the player's inventory, so it shows whether a purchase delivered the
     * item.
     */
    private static int count(FakePlayer player) {
        return player.getInventory().countItem(ModItems.FLUORESCENT_BRACELET.get());
    }

    private static void purchase(FakePlayer player) {
        // Advance the clock so the shop's request throttle accepts each purchase
        player.tickCount += 5;
        // Hands a shop action for SHOP, tagged with the current catalog revision, to
        // PlayerDataManager.handle; its effect is checked by balance and item count.
        PlayerDataManager.handle(player, new NetworkHandler.Action("shop", SHOP, CatalogLoader.revision()));
    }
}
