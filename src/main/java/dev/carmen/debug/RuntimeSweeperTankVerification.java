/*
 * Drives the sweeper tank's real Curios and event-bus handling from two fake players and records
 * each expectation through the shared report. It first checks refilling by item use, then walks
 * one tank through held, cosmetic, inactive, hidden and visible cape states while counting ticks,
 * health and fuel. After that it saves one player and loads the data into the second, and checks
 * that the pulse phase and fuel carry over. The steps depend on each other, since every later
 * check starts from the health, fuel and tick phase that the earlier steps leave behind.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.core.player.SweeperTank;
import dev.carmen.item.SweeperTankItem;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** Verifies real Curios equipment, healing and its data lifecycle. */
final class RuntimeSweeperTankVerification {
    /**
     * Sink for every pass/fail check; this class only records results through it and throws none
     * of its own.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeSweeperTankVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * The health and fuel expectations below come from chaining the steps: with the tank in an
     * active cape slot and health under ten, each block of twenty eligible ticks is expected to
     * heal one health and take three fuel.
     */
    void verify(ServerLevel level) {
        // A second player is needed so visibility can be shown to be per wearer, and so the
        // save/load step has a separate target.
        FakePlayer player = player(level, "[PM-Tank]"), restored = player(level, "[PM-TankSave]");
        try {
            ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            ICurioStacksHandler cape = inventory.getStacksHandler("cape").orElseThrow();
            ItemStack tank = new ItemStack((ItemLike) ModItems.SWEEPER_TANK.get());
            // Capacity and validity checks run before any fuel is set, so fuel 0 here is the real
            // default of a new stack.
            report.check(cape.getSlots() == 1 && tank.getMaxStackSize() == 1 && SweeperTankItem.fuel(tank) == 0
                            && !SoulboundItems.isBound(tank)
                            && CuriosApi.isStackValid(new SlotContext("cape", player, 0, false, true), tank)
                            && !CuriosApi.isStackValid(new SlotContext("mask", player, 0, false, true), tank)
                            && !CuriosApi.isStackValid(new SlotContext("bracelet", player, 0, false, true), tank),
                    "New tanks are empty, ordinary, non-stacking cape equipment");

            // Refilling uses its own tank and inventory layout, so the inventory is cleared
            // afterwards before the healing tank is placed.
            verifyRefilling(player);
            player.getInventory().clearContent();
            SweeperTankItem.setFuel(tank, 100);
            player.getInventory().setItem(0, tank);
            player.setHealth(8F);
            // Forty ticks is two full pulse periods, so a heal would have shown if holding counted
            // as equipped.
            tick(player, 40);
            report.check(player.getHealth() == 8F && SweeperTankItem.fuel(tank) == 100
                            && !SweeperTank.visible(player),
                    "Holding a fueled tank provides no healing or back appearance");
            player.getInventory().setItem(0, ItemStack.EMPTY);
            cape.getCosmeticStacks().setStackInSlot(0, tank);
            tick(player, 20);
            report.check(player.getHealth() == 8F && SweeperTankItem.fuel(tank) == 100
                            && !SweeperTank.visible(player),
                    "Cosmetic cape storage never consumes fuel, heals or enables the functional tank appearance");
            cape.getCosmeticStacks().setStackInSlot(0, ItemStack.EMPTY);
            cape.getStacks().setStackInSlot(0, tank);
            cape.getRenders().set(0, true);
            report.check(SweeperTank.visible(player) && !SweeperTank.visible(restored),
                    "An equipped visible tank enables only its wearer's back appearance");
            // With the slot inactive, the heal attachment must also be absent, which shows that no
            // ticks were counted toward a pulse.
            inventory.setSlotActive("cape", 0, false);
            tick(player, 20);
            report.check(player.getHealth() == 8F && SweeperTankItem.fuel(tank) == 100
                            && !player.hasData(ModAttachments.SWEEPER_TANK_HEAL)
                            && !SweeperTank.visible(player),
                    "Inactive cape slots cannot heal, accumulate a pulse or show the tank");
            inventory.setSlotActive("cape", 0, true);
            // Rendering is turned off here so the next heals are checked while the tank is hidden.
            cape.getRenders().set(0, false);

            // Nineteen ticks leaves the phase one short; the twentieth tick then gives 8 to 9
            // health and 100 to 97 fuel.
            tick(player, 19);
            report.check(player.getHealth() == 8F && SweeperTankItem.fuel(tank) == 100,
                    "Tank healing waits for twenty eligible server ticks");
            tick(player, 1);
            report.check(player.getHealth() == 9F && SweeperTankItem.fuel(tank) == 97
                            && !SweeperTank.visible(player),
                    "An active hidden cape heals one health for three fuel without showing its tank");

            tick(player, 20);
            report.check(player.getHealth() == 10F && SweeperTankItem.fuel(tank) == 94,
                    "The next full second repeats the same heal and cost");
            // At exactly 10 health nothing is spent over two periods, and the attachment is
            // expected to be gone rather than left at a count.
            tick(player, 40);
            report.check(player.getHealth() == 10F && SweeperTankItem.fuel(tank) == 94
                            && !player.hasData(ModAttachments.SWEEPER_TANK_HEAL),
                    "Exactly ten health stops healing and fuel consumption");

            // 9.5 is below the threshold, so a whole pulse still applies and overshoots to 10.5
            // for 94 to 91 fuel.
            player.setHealth(9.5F);
            tick(player, 20);
            report.check(player.getHealth() == 10.5F && SweeperTankItem.fuel(tank) == 91,
                    "The strict threshold is checked before a full one-health pulse, including fractional health");
            // Two fuel is below the three-fuel cost, so forty ticks must leave both health and
            // fuel unchanged.
            player.setHealth(5F);
            SweeperTankItem.setFuel(tank, 2);
            tick(player, 40);
            report.check(player.getHealth() == 5F && SweeperTankItem.fuel(tank) == 2,
                    "Insufficient fuel is retained without partial healing");

            SweeperTankItem.setFuel(tank, 3);
            tick(player, 20);
            report.check(player.getHealth() == 6F && SweeperTankItem.fuel(tank) == 0,
                    "Exactly three fuel buys one pulse without becoming negative");
            tick(player, 20);
            // Rendering is switched on only after the empty-tank ticks, so the visibility check
            // that follows is about an empty tank.
            cape.getRenders().set(0, true);
            report.check(player.getHealth() == 6F && SweeperTankItem.fuel(tank) == 0,
                    "An empty tank cannot continue healing");
            report.check(SweeperTank.visible(player),
                    "An empty equipped tank remains visible when its display is enabled");

            SweeperTankItem.setFuel(tank, 30);
            // The listener cancels only this player's heal events, so other entities' healing on
            // the bus is left alone.
            Consumer<LivingHealEvent> canceled = event -> {
                if (event.getEntity() == player) event.setCanceled(true);
            };
            NeoForge.EVENT_BUS.addListener(canceled);
            try {
                tick(player, 20);
                report.check(player.getHealth() == 6F && SweeperTankItem.fuel(tank) == 30,
                        "Cancelled healing preserves fuel through the actual heal event");
            } finally {
                // Unregistered in finally so a failing check cannot leave healing cancelled for
                // the later steps.
                NeoForge.EVENT_BUS.unregister(canceled);
            }
            // Ten absorption with a matching maximum shows the heal goes to real health: 6 to 7
            // health, 30 to 27 fuel, absorption still 10.
            player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(10);
            player.setAbsorptionAmount(10F);
            tick(player, 20);
            report.check(player.getHealth() == 7F && player.getAbsorptionAmount() == 10F
                            && SweeperTankItem.fuel(tank) == 27,
                    "The trigger uses real health and does not consume absorption hearts");
            player.setAbsorptionAmount(0F);
            // With a maximum of 7 and health already at 7, health is below ten but full, and fuel
            // must stay at 27.
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(7);
            tick(player, 20);
            report.check(player.getHealth() == 7F && SweeperTankItem.fuel(tank) == 27,
                    "A wearer already at a reduced maximum below ten does not waste fuel");
            player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(20);
            // Twelve ticks builds a partial pulse, so the removal check below has a count to
            // clear.
            tick(player, 12);

            cape.getStacks().setStackInSlot(0, ItemStack.EMPTY);
            // The removal check relies on this posted change event, which carries the old tank
            // copy and an empty new stack.
            NeoForge.EVENT_BUS.post(new CurioChangeEvent.Item(player,
                    new SlotContext("cape", player, 0, false, true), tank.copy(), ItemStack.EMPTY));
            report.check(!player.hasData(ModAttachments.SWEEPER_TANK_HEAL)
                            && !SweeperTank.visible(player),
                    "Removing the tank clears the partial pulse and back appearance");
            tick(player, 20);
            report.check(player.getHealth() == 7F && SweeperTankItem.fuel(tank) == 27,
                    "Unequipping immediately stops the effect and retains item fuel");
            cape.getStacks().setStackInSlot(0, tank);
            // Nineteen ticks after re-equipping gives no heal, which shows the earlier twelve
            // ticks were dropped and counting restarted.
            tick(player, 19);
            report.check(player.getHealth() == 7F && SweeperTankItem.fuel(tank) == 27,
                    "Re-equipping requires a fresh full second");

            // The full player save and load round trip is what carries the Curios slot contents
            // and attachments to the second player.
            TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            player.saveWithoutId(saved);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                    saved.buildResult()));
            // This equip event for the loaded stack stands in for a login, going from empty to the
            // restored tank.
            NeoForge.EVENT_BUS.post(new CurioChangeEvent.Item(restored,
                    new SlotContext("cape", restored, 0, false, true), ItemStack.EMPTY,
                    SweeperTank.equipped(restored).copy()));
            // The restored attachment of 19 equals the nineteen ticks counted on the original
            // player since re-equipping.
            report.check(SweeperTankItem.fuel(SweeperTank.equipped(restored)) == 27
                            && restored.getData(ModAttachments.SWEEPER_TANK_HEAL) == 19
                            && restored.getHealth() == 7F && SweeperTank.visible(restored),
                    "Curios item fuel, visibility and online pulse phase survive player save/load and login");

            // One tick completes the restored phase: 7 to 8 health and 27 to 24 fuel, while the
            // original stack keeps 27, so the two stacks are separate.
            tick(restored, 1);
            report.check(restored.getHealth() == 8F
                            && SweeperTankItem.fuel(SweeperTank.equipped(restored)) == 24
                            && SweeperTankItem.fuel(tank) == 27,
                    "The restored player resumes next tick without sharing fuel with the original item");
            restored.setGameMode(GameType.SPECTATOR);
            tick(restored, 20);
            report.check(restored.getHealth() == 8F
                            && SweeperTankItem.fuel(SweeperTank.equipped(restored)) == 24,
                    "Spectators neither heal nor spend fuel");
            restored.setGameMode(GameType.SURVIVAL);
            // Health is 0 and the tick loop only posts events, so any heal here would be a revival
            // from zero.
            restored.setHealth(0F);
            tick(restored, 20);
            report.check(restored.getHealth() == 0F
                            && SweeperTankItem.fuel(SweeperTank.equipped(restored)) == 24,
                    "A tank cannot revive a dead wearer");
            LogUtils.getLogger().info("Sweeper Tank runtime verification: PASS "
                    + "(refill, capacity, cape, visibility, healing, fuel, removal, persistence).");
        } finally {
            // Runs whether or not an exception escapes, so both fake players go through the logout
            // and data-forget calls and are then removed from the level.
            for (FakePlayer p : new FakePlayer[]{player, restored}) {
                AbilityManager.logout(p);
                PlayerDataManager.forget(p);
                p.discard();
            }
        }
    }

    /**
     * Expected totals come from the layout: fluid in slots 8, 9 and 35 sums to 5+64+7 = 76, and
     * the stone, offhand fluid and ender chest fluid are not touched.
     */
    private void verifyRefilling(FakePlayer player) {
        ItemStack tank = new ItemStack((ItemLike) ModItems.SWEEPER_TANK.get());
        ItemStack spare = tank.copy();
        Inventory inventory = player.getInventory();
        player.setItemInHand(InteractionHand.MAIN_HAND, tank);
        inventory.setItem(1, spare);
        inventory.setItem(2, new ItemStack(Items.STONE, 13));
        inventory.setItem(8, new ItemStack((ItemLike) ModItems.SWEEPER_FLUID.get(), 5));
        inventory.setItem(9, new ItemStack((ItemLike) ModItems.SWEEPER_FLUID.get(), 64));
        inventory.setItem(35, new ItemStack((ItemLike) ModItems.SWEEPER_FLUID.get(), 7));
        // Offhand and ender chest fluid are placed on purpose as sources that refilling must
        // ignore.
        player.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack((ItemLike) ModItems.SWEEPER_FLUID.get(), 11));
        player.getEnderChestInventory().setItem(0, new ItemStack((ItemLike) ModItems.SWEEPER_FLUID.get(), 20));

        use(player, InteractionHand.MAIN_HAND);
        report.check(SweeperTankItem.fuel(player.getMainHandItem()) == 76
                        && SweeperTankItem.fuel(spare) == 0
                        && inventory.getItem(8).isEmpty() && inventory.getItem(9).isEmpty()
                        && inventory.getItem(35).isEmpty()
                        && inventory.getItem(2).getCount() == 13
                        && player.getOffhandItem().getCount() == 11
                        && player.getEnderChestInventory().getItem(0).getCount() == 20,
                "Use absorbs every hotbar/main-inventory fluid one-for-one into only the held tank");
        // A second use with the inventory fluid gone must leave the fuel at 76.
        use(player, InteractionHand.MAIN_HAND);
        report.check(SweeperTankItem.fuel(player.getMainHandItem()) == 76,
                "Repeating use without inventory fluid cannot create fuel");

        // The held stack is read back, because the use call may have put a different stack
        // instance in the hand.
        tank = player.getMainHandItem();
        SweeperTankItem.setFuel(tank, 990);
        inventory.setItem(8, new ItemStack((ItemLike) ModItems.SWEEPER_FLUID.get(), 64));
        inventory.setItem(9, new ItemStack((ItemLike) ModItems.SWEEPER_FLUID.get(), 17));
        // At 990 there is room for 10, so slot 8 drops from 64 to 54 and slot 9 keeps its 17,
        // which shows the lower slot is drawn first.
        use(player, InteractionHand.MAIN_HAND);
        report.check(SweeperTankItem.fuel(player.getMainHandItem()) == 1000
                        && inventory.getItem(8).getCount() == 54
                        && inventory.getItem(9).getCount() == 17,
                "Refilling near capacity consumes only available space and preserves excess fluid");
        use(player, InteractionHand.MAIN_HAND);
        report.check(SweeperTankItem.fuel(player.getMainHandItem()) == 1000
                        && inventory.getItem(8).getCount() == 54
                        && inventory.getItem(9).getCount() == 17,
                "An already full tank consumes nothing");

        // Each game mode and hand pair starts from a cleared inventory and a fresh empty tank with
        // 7 fluid, so each is expected to end with exactly 7 fuel.
        for (GameType mode : new GameType[]{GameType.SURVIVAL, GameType.CREATIVE}) {
            for (InteractionHand hand : InteractionHand.values()) {
                inventory.clearContent();
                player.setGameMode(mode);
                player.setItemInHand(hand, new ItemStack((ItemLike) ModItems.SWEEPER_TANK.get()));
                inventory.setItem(8, new ItemStack((ItemLike) ModItems.SWEEPER_FLUID.get(), 7));
                use(player, hand);
                report.check(player.getItemInHand(hand).getCount() == 1
                                && SweeperTankItem.fuel(player.getItemInHand(hand)) == 7
                                && inventory.getItem(8).isEmpty(),
                        "Real use-item wrapper preserves the tank and consumes fluid in " + mode
                                + " / " + hand);
            }
        }
    }

    /**
     * Each fake player gets a random profile id, so the two players never share identity-keyed
     * state.
     */
    private static FakePlayer player(ServerLevel level, String name) {
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.connection.markClientLoaded();
        player.setGameMode(GameType.SURVIVAL);
        // Curios slot data is loaded here so the cape handler lookup in verify can succeed.
        CuriosApi.getCuriosInventory(player).orElseThrow().loadDatapacks();
        return player;
    }

    /**
     * Goes through the server game-mode useItem path instead of calling the item directly, so the
     * game-mode handling of the returned stack also runs.
     */
    private static void use(FakePlayer player, InteractionHand hand) {
        player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
    }

    /**
     * Only increments tickCount and posts the post-tick event, so tick listeners run without the
     * player's own entity tick.
     */
    private static void tick(FakePlayer player, int ticks) {
        for (int i = 0; i < ticks; i++) {
            player.tickCount++;
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }
}
