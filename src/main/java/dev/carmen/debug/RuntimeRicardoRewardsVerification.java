/*
 * Runs live server checks on two reward items, a coupon that opens into a random wig and a Revenge
 * book worn in a Curios belt slot, and sends each result with its message to the shared report.
 * verify builds two fake-player wearers, runs the coupon checks on one, then the book checks on
 * both. It always logs both out, forgets their data and discards them afterwards. Item use goes
 * through the server game-mode handler and damage through hurtServer, so the mod's real listeners
 * react. The book checks share Revenge stacks and effect duration from step to step, so their
 * order matters.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;

import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.RevengeBook;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.item.WigItem;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

final class RuntimeRicardoRewardsVerification {
    private final FrameworkRuntimeVerification report;

    RuntimeRicardoRewardsVerification(FrameworkRuntimeVerification report) {
        this.report = report;
    }

    /**
     * The second wearer is a bystander with no book for the visibility and melee checks, and later
     * receives the first wearer's saved data.
     */
    void verify(ServerLevel level) {
        Wearer wearer = new Wearer(level);
        Wearer restored = new Wearer(level);
        try {
            coupons(wearer);
            book(wearer, restored);
        } finally {
            for (Wearer player : List.of(wearer, restored)) {
                AbilityManager.logout(player);
                PlayerDataManager.forget(player);
                player.discard();
            }
        }
    }

    private void coupons(Wearer player) {
        // Every hand is tried in survival and in creative, and each pass starts again from a
        // freshly refilled inventory.
        for (InteractionHand hand : InteractionHand.values()) {
            for (GameType mode : List.of(GameType.SURVIVAL, GameType.CREATIVE)) {
                player.setGameMode(mode);
                // All 36 main slots get full stone stacks, so a wig has nowhere to go; the coupon
                // is put in hand afterwards, replacing whatever stack that hand held.
                for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
                player.setItemInHand(hand, new ItemStack(ModItems.BARGAIN_HAIR_COUPON.get(), 2));
                report.check(use(player, hand) == InteractionResult.FAIL
                        && player.getItemInHand(hand).getCount() == 2, "A full inventory preserves a stacked coupon in either hand and game mode");
                // Freeing only slot 5 means one opened coupon's wig must land exactly there while
                // the remaining coupon stays in hand.
                player.getInventory().setItem(5, ItemStack.EMPTY);
                use(player, hand);
                report.check(player.getItemInHand(hand).getCount() == 1
                        && player.getInventory().getItem(5).getItem() instanceof WigItem,
                        "A reserved main-inventory slot receives exactly one wig for one coupon");
                // With one coupon left, using it empties the hand, so the wig is expected in the
                // hand itself and must not be soulbound.
                use(player, hand);
                report.check(player.getItemInHand(hand).getItem() instanceof WigItem
                        && !SoulboundItems.isBound(player.getItemInHand(hand)),
                        "The last coupon transforms through the real use-item wrapper without dropping or binding its wig");
            }
        }

        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
        WigItem.Style[] styles = WigItem.Style.values();
        report.check(styles.length == 5, "The coupon pool contains the five registered character wigs");
        for (int index = 0; index < styles.length; index++) {
            // Find a seed whose first roll selects this style
            long seed = 0;
            while (RandomSource.create(seed).nextInt(styles.length) != index) seed++;
            // Seeding the player's random with the found seed makes a coupon that draws its style
            // with nextInt(5) from that random grant styles[index]; any other draw fails the
            // check.
            player.getRandom().setSeed(seed);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BARGAIN_HAIR_COUPON.get()));
            use(player, InteractionHand.MAIN_HAND);
            report.check(player.getMainHandItem().is(ModItems.WIGS.get(styles[index]).get()),
                    "Each uniform server random result grants its corresponding wig: " + styles[index]);
        }

        // In spectator the use call must return PASS and leave the coupon untouched.
        player.setGameMode(GameType.SPECTATOR);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BARGAIN_HAIR_COUPON.get()));
        report.check(use(player, InteractionHand.MAIN_HAND) == InteractionResult.PASS
                && player.getMainHandItem().is(ModItems.BARGAIN_HAIR_COUPON),
                "Spectator use cannot consume or open a coupon");
        player.setGameMode(GameType.SURVIVAL);
        player.getInventory().clearContent();
    }

    private void book(Wearer player, Wearer restored) {
        // Both orElseThrow calls abort the book checks if Curios offers no inventory or no belt
        // handler; cleanup in verify still runs.
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
        ICurioStacksHandler belt = inventory.getStacksHandler("belt").orElseThrow();
        ItemStack book = new ItemStack(ModItems.REVENGE_BOOK.get());
        // One belt slot and a stack size of 1 mean exactly one book can be worn; the slot contexts
        // differ only in their identifier, so the validity checks isolate belt from cape.
        report.check(belt.getSlots() == 1 && book.getMaxStackSize() == 1
                        && !SoulboundItems.isBound(book)
                        && CuriosApi.isStackValid(new SlotContext("belt", player, 0, false, true), book)
                        && !CuriosApi.isStackValid(new SlotContext("cape", player, 0, false, true), book),
                "The ordinary non-stacking book fits one belt slot, independently of cape equipment");

        player.setItemInHand(InteractionHand.MAIN_HAND, book.copy());
        hurt(player, player.damageSources().generic(), 1);
        report.check(!player.hasEffect(ModEffects.REVENGE) && !RevengeBook.visible(player),
                "Holding the book does not grant Revenge or a waist appearance");
        player.getInventory().clearContent();

        // The cosmetic stack sits apart from the functional belt stack and must give neither the
        // effect nor the waist appearance.
        belt.getCosmeticStacks().setStackInSlot(0, book.copy());
        hurt(player, player.damageSources().generic(), 1);
        report.check(!player.hasEffect(ModEffects.REVENGE) && !RevengeBook.visible(player),
                "Cosmetic belt storage cannot grant Revenge");
        belt.getCosmeticStacks().setStackInSlot(0, ItemStack.EMPTY);

        belt.getStacks().setStackInSlot(0, book.copy());
        // The render switch decides visibility, and the bystander with no book must stay
        // invisible.
        belt.getRenders().set(0, true);
        report.check(RevengeBook.visible(player) && !RevengeBook.visible(restored),
                "Waist appearance is derived from each wearer's active belt and render switch");
        // Rendering is switched off for the rest of the checks, so later Revenge effects come from
        // the worn book alone.
        belt.getRenders().set(0, false);

        // Baseline attack speed is taken with the book worn but no Revenge active, and later
        // checks compare against it.
        double speed = player.getAttributeValue(Attributes.ATTACK_SPEED);
        // Each 10-damage hit is scaled by the stacks held before it, then adds one capped at five:
        // hit 1 deals 10, hit 3 deals 11 and ends at 3 stacks, hit 6 deals 12.5 and stays at 5.
        // Each hit also resets the duration to 100 and sets attack speed to speed × (1 + 0.05 ×
        // stacks).
        for (int hit = 1; hit <= 6; hit++) {
            float before = player.getHealth();
            hurt(player, player.damageSources().generic(), 10);
            int stacks = Math.min(hit, 5);
            report.check(close(before - player.getHealth(), 10.0 * (1.0 + 0.05 * Math.min(hit - 1, 5)))
                            && RevengeBook.stacks(player) == stacks
                            && duration(player) == 100
                            && close(player.getAttributeValue(Attributes.ATTACK_SPEED), speed * (1.0 + 0.05 * stacks)),
                    "Real hits use previous incoming stacks, then add/refresh player Revenge and attack speed: " + hit);
        }
        report.check(!RevengeBook.visible(player) && RevengeBook.equipped(player),
                "Hiding the accessory leaves its functional effects active");

        float before = restored.getHealth();
        // The player-attack source carries five stacks onto the bystander, so 10 becomes 12.5; the
        // Wearer override of canHarmPlayer lets this player-to-player hit land.
        hurt(restored, player.damageSources().playerAttack(player), 10);
        report.check(close(before - restored.getHealth(), 12.5),
                "Full player Revenge increases actual outgoing melee damage by one quarter");

        // Two effect ticks bring the duration from 100 to 98, and the check after both blocked
        // hits expects it to stay at 98.
        player.effects(2);
        // The listener cancels incoming damage only for the first wearer and is unregistered in
        // finally, so later hurt calls are not cancelled.
        Consumer<LivingIncomingDamageEvent> cancel = event -> {
            if (event.getEntity() == player) event.setCanceled(true);
        };
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, cancel);
        try {
            hurt(player, player.damageSources().generic(), 1);
        } finally {
            NeoForge.EVENT_BUS.unregister(cancel);
        }
        player.setInvulnerable(true);
        hurt(player, player.damageSources().generic(), 1);
        player.setInvulnerable(false);
        report.check(duration(player) == 98 && RevengeBook.stacks(player) == 5,
                "Cancelled and invulnerable contacts cannot add or refresh Revenge");

        // Maximum absorption is raised so the 20 set next is allowed; a 4-damage hit at five
        // stacks becomes 5, which leaves 15 absorption and full health.
        player.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0);
        player.setAbsorptionAmount(20);
        before = player.getHealth();
        hurt(player, player.damageSources().generic(), 4);
        report.check(player.getHealth() == before && close(player.getAbsorptionAmount(), 15)
                        && duration(player) == 100,
                "Actual absorption loss refreshes capped Revenge without requiring red-health damage");
        player.setAbsorptionAmount(0);

        // From 100, 99 ticks leave 1 remaining tick, and the next tick must remove the effect and
        // its speed bonus together.
        player.effects(99);
        report.check(duration(player) == 1 && close(player.getAttributeValue(Attributes.ATTACK_SPEED), speed * 1.25),
                "All five stacks and speed persist to the final tick");
        player.effects(1);
        report.check(!player.hasEffect(ModEffects.REVENGE)
                        && close(player.getAttributeValue(Attributes.ATTACK_SPEED), speed),
                "Natural five-second expiry clears the whole stack and its speed modifier immediately");
        player.effects(2);
        report.check(!player.hasEffect(ModEffects.REVENGE), "No hidden lower-amplifier effect returns after expiration");

        // A single hit gives 1 stack at 100 ticks, and 23 ticks leave 77; the saved data is then
        // loaded into the bystander and ticked once.
        hurt(player, player.damageSources().generic(), 1);
        player.effects(23);
        TagValueOutput saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.level().registryAccess());
        player.saveWithoutId(saved);
        restored.load(TagValueInput.create(
                ProblemReporter.DISCARDING, player.level().registryAccess(), saved.buildResult()));
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(restored));
        // Speed must be exactly 1.05 × baseline after loading and a tick, meaning one stack's
        // modifier applied once.
        report.check(RevengeBook.equipped(restored) && RevengeBook.stacks(restored) == 1
                        && duration(restored) == 77
                        && close(restored.getAttributeValue(Attributes.ATTACK_SPEED), speed * 1.05),
                "Player save/load retains the worn book and remaining effect without duplicating attack speed");

        belt.getStacks().setStackInSlot(0, ItemStack.EMPTY);
        // The change event is posted alongside the direct slot edit, describing the book leaving
        // belt slot 0.
        NeoForge.EVENT_BUS.post(new CurioChangeEvent.Item(
                player, new SlotContext("belt", player, 0, false, true), book, ItemStack.EMPTY));
        report.check(!player.hasEffect(ModEffects.REVENGE)
                        && close(player.getAttributeValue(Attributes.ATTACK_SPEED), speed),
                "Real Curios removal immediately clears Revenge and attack speed");
        // Re-equipping and taking a hit restores Revenge before each following removal check, so
        // each one starts with an active effect.
        belt.getStacks().setStackInSlot(0, book.copy());
        hurt(player, player.damageSources().generic(), 1);

        // The book stays in the slot while the slot itself is deactivated, then one player tick
        // must clear the effect.
        inventory.setSlotActive("belt", 0, false);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        report.check(!player.hasEffect(ModEffects.REVENGE) && !RevengeBook.visible(player),
                "A disabled belt slot clears the effect and appearance");
        inventory.setSlotActive("belt", 0, true);
        hurt(player, player.damageSources().generic(), 1);

        player.setGameMode(GameType.SPECTATOR);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        report.check(!player.hasEffect(ModEffects.REVENGE), "Spectators cannot retain book Revenge");
        player.setGameMode(GameType.SURVIVAL);
        hurt(player, player.damageSources().generic(), 1);

        // The death event is posted directly, without killing the 1000-health wearer.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(player, player.damageSources().genericKill()));
        report.check(!player.hasEffect(ModEffects.REVENGE), "Death clears book Revenge instead of carrying it to the next life");
    }

    /**
     * Passes through the server game-mode handler, so game-mode rules such as spectator's PASS
     * apply as in real play.
     */
    private static InteractionResult use(Wearer player, InteractionHand hand) {
        return player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand);
    }

    private static void hurt(Wearer player, DamageSource source, float amount) {
        // Clearing the hurt cooldown first lets back-to-back calls on the same tick each apply
        // their damage.
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), source, amount);
    }

    /**
     * Dereferences getEffect directly, so callers use it only while Revenge is expected to be
     * active.
     */
    private static int duration(Wearer player) {
        return player.getEffect(ModEffects.REVENGE).getDuration();
    }

    /**
     * An absolute tolerance of 0.0001 absorbs float rounding in health, absorption and attribute
     * values.
     */
    private static boolean close(double a, double b) {
        return Math.abs(a - b) < 0.0001;
    }

    private static final class Wearer extends FakePlayer {
        /**
         * High health keeps the wearer alive through every damage step; loading Curios datapacks
         * gives it the belt and cape slots that the book checks need.
         */
        Wearer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Rewards]"));
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
            setHealth(1000.0f);
            CuriosApi.getCuriosInventory(this).orElseThrow().loadDatapacks();
        }

        @Override
        public boolean canHarmPlayer(Player other) {
            return true;
        }

        /**
         * Each tickEffects call advances every active effect by one tick, so count is the number
         * of ticks elapsed.
         */
        void effects(int count) {
            for (int i = 0; i < count; i++) tickEffects();
        }
    }
}
