/*
 * Drives the mod's progression features end to end on a live server level. Fake players and
 * unspawned entities are built for each scenario. Each is pushed through real item use, event-bus
 * posts, the network action handler, attachment copies and NBT round trips, and every outcome goes
 * to the shared report with a message naming the expected behaviour. Player data lives in
 * PlayerDataManager and other per-player state in attachments, so scenarios seed that state
 * themselves and, in finally blocks, log out, forget and discard what they created so the next
 * scenario starts clean. Inside a method the steps build on each other: the balance, item, flag or
 * health left by one check is the input of the next, so reordering or deleting a step changes what
 * later checks measure. Some entry points first run other verifier classes or private helpers, and
 * the skill-weapon helper hands its prepared player on to the two invitation helpers.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.PianistWaveDamage;
import dev.carmen.combat.AllasCharge;
import dev.carmen.combat.CombatEventBridge;
import dev.carmen.combat.WeaponActionRegistry;
import dev.carmen.combat.WheelsGuard;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.ActiveDodge;
import dev.carmen.core.ability.FerventEmotions;
import dev.carmen.core.ability.KCorpAmpuleEffects;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.AbnormalityBook;
import dev.carmen.core.player.BlackSilenceMaskGrants;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.CarmenBadgeEvents;
import dev.carmen.core.player.GlovesEquipment;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.PlayerProgressEvents;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.core.shop.ShopManager;
import dev.carmen.core.skill.SkillManager;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.core.weapon.RolandWeapons;
import dev.carmen.item.FieryInvitationItem;
import dev.carmen.item.PairedModelWeaponItem;
import dev.carmen.item.UCorpPreservationBoxItem;
import dev.carmen.item.WellCheersVoyage;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.stats.Stats;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;

/**
 * Groups runtime checks for consumables, currency, skills, combat modifiers, equipment and stage
 * progress; it is package-private and built around the report that records results.
 */
final class RuntimeProgressionVerification {
    /**
     * Shared result sink; this class only forwards outcomes to it and never reads results back.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeProgressionVerification(FrameworkRuntimeVerification report) { this.report = report; }

    /**
     * Every assertion in the class funnels through this one forwarder, so changing how outcomes
     * are recorded only touches the report.
     */
    private void check(boolean condition, String message) { report.check(condition, message); }

    // N Corp's canned experience starts an ordinary vanilla eating action;
    // the experience and consumption are applied exactly once only when that
    // action completes.
    void verifyCannedExperience(ServerLevel level) {
        // The fake player is not added to the level here; it only gives item use, food data and
        // experience a real player to act on, and it is discarded in finally.
        final var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[N-Can]"));
        final var can = ModItems.N_CORP_CANNED_EXPERIENCE.get();
        try {
            // Survival is set explicitly because the consumption expectations below depend on the
            // non-creative branch of vanilla item use.
            player.setGameMode(GameType.SURVIVAL);
            // Full hunger with a known saturation proves the can can be eaten when ordinary food
            // would be refused, and later proves it leaves both values exactly as set.
            player.getFoodData().setFoodLevel(20);
            player.getFoodData().setSaturation(5.0F);
            // 1395 points is the vanilla total for exactly level 30 with an empty bar; level 31
            // needs 112 more, so a gain of 20 that still reads level 30 shows points, not levels,
            // were granted.
            player.giveExperiencePoints(1395);
            // Two cans let one completion show as a count drop from 2 to 1 before the last can is
            // finished from the offhand.
            final var stack = new ItemStack(can, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            // Baseline total; every experience check below is an offset from it, growing by 20 per
            // completed can.
            final int before = player.totalExperience;

            // 32 ticks is the vanilla eating duration; together with the EAT animation it shows
            // the can rides the ordinary consumption path.
            check(stack.getUseAnimation() == ItemUseAnimation.EAT && stack.getUseDuration(player) == 32,
                    "Experience can uses vanilla eating animation and duration");
            // Starting use may only begin the action: CONSUME, an active use, unchanged experience
            // and both cans still in hand.
            check(can.use(level, player, InteractionHand.MAIN_HAND) == InteractionResult.CONSUME
                    && player.isUsingItem() && player.totalExperience == before && stack.getCount() == 2,
                    "Full-hunger player can begin eating without early XP or consumption");

            // Releasing with 20 ticks still remaining mimics letting go mid-meal; stopUsingItem
            // then clears the use state so the next attempt starts fresh.
            stack.releaseUsing(level, player, 20);
            player.stopUsingItem();
            check(player.totalExperience == before && stack.getCount() == 2,
                    "Interrupted can use gives no XP and consumes no item");

            // Use is started again so finishUsingItem runs inside an active eating action, as it
            // would when the timer runs out.
            can.use(level, player, InteractionHand.MAIN_HAND);
            final var remainder = stack.finishUsingItem(level, player);
            player.stopUsingItem();
            // Expected: before + 20 points, count 2 → 1, and level still 30 because 20 is below
            // the 112 needed for level 31.
            check(player.totalExperience == before + 20 && remainder.getCount() == 1
                    && player.experienceLevel == 30,
                    "Completed can grants twenty XP points, not levels, and consumes one can");
            // Hunger 20 and saturation 5.0 were set at the start; exact equality shows the can
            // carries no nutrition at all.
            check(player.getFoodData().getFoodLevel() == 20
                    && player.getFoodData().getSaturationLevel() == 5.0F,
                    "Experience can does not alter hunger or saturation");

            // Clearing the main hand before moving the last can makes the offhand the only place a
            // can is held.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setItemInHand(InteractionHand.OFF_HAND, remainder);
            can.use(level, player, InteractionHand.OFF_HAND);
            // Finishing the final can returns an empty stack and raises the total to before + 40.
            final var empty = remainder.finishUsingItem(level, player);
            player.stopUsingItem();
            check(empty.isEmpty() && player.totalExperience == before + 40,
                    "Offhand completion consumes final can and grants XP");
            // Calling the item's finish directly with the empty result checks that the grant
            // depends on the stack actually holding a can.
            can.finishUsingItem(empty, level, player);
            check(player.totalExperience == before + 40, "Empty stack cannot grant additional experience");

            // In creative the vanilla exemption should leave the count at 1 while experience still
            // rises to before + 60.
            player.setGameMode(GameType.CREATIVE);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(can));
            final var creative = player.getMainHandItem().finishUsingItem(level, player);
            check(creative.getCount() == 1 && player.totalExperience == before + 60,
                    "Creative mode follows vanilla consumption exemption while granting XP");

            // Spectators are refused when use starts, so no action begins and nothing is granted.
            player.setGameMode(GameType.SPECTATOR);
            check(can.use(level, player, InteractionHand.MAIN_HAND) == InteractionResult.FAIL,
                    "Spectators cannot consume canned experience");
            LogUtils.getLogger().info("N Corp canned experience runtime verification: PASS (eating, interruption, twenty XP, consumption, offhand).");
        } finally {
            // Stops any use a failed check left running before the player is discarded.
            player.stopUsingItem();
            player.discard();
        }
    }

    // A player whose drop records the dropped stack, letting the
    // verification observe the drop fallback through the real code path.
    private static final class BoxPlayer extends net.neoforged.neoforge.common.util.FakePlayer {
        /**
         * Copy of the last stack passed to drop; EMPTY until a drop happens, and the scenario
         * resets it by hand between phases.
         */
        ItemStack dropped = ItemStack.EMPTY;

        /**
         * Survival by default so boxes are consumed normally; later phases switch the mode
         * explicitly.
         */
        BoxPlayer(final ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[U-Box]"));
            setGameMode(GameType.SURVIVAL);
        }

        /**
         * Records a copy and returns an ItemEntity that is not added to the level, so a dropped
         * reward can be inspected without spawning anything.
         */
        @Override
        public ItemEntity drop(final ItemStack stack, final boolean retain) {
            dropped = stack.copy();
            return new ItemEntity(level(), getX(), getY(), getZ(), stack.copy());
        }
    }

    // A deterministic generator returning a fixed percentile, then fixed
    // uniform food-pool selections by successive calls.
    private static RandomSource boxRoll(final int percentile, final int foodIndex) {
        // Only nextInt(int) is overridden; any other random method the box code calls falls
        // through to the seeded base generator and is not scripted.
        return new LegacyRandomSource(0L) {
            // Counts calls so the first draw can differ from every later one.
            private int draws;

            @Override
            public int nextInt(final int bound) {
                // The first call yields the percentile, every later call the food index;
                // boxRoll(12, 3) therefore answers 12, then 3, 3, and so on.
                final int value = draws++ == 0 ? percentile : foodIndex;
                // Throwing on an out-of-range value turns a disagreement between the bound the box
                // requests and the intended roll into a visible failure instead of an impossible
                // result.
                if (value < 0 || value >= bound) {
                    throw new IllegalArgumentException("Test roll outside requested bound");
                }
                return value;
            }
        };
    }

    /**
     * Checks the reward table with scripted rolls first, then the real use path with a player
     * whose drops are recorded, and finally the nutrition and side effects of the special foods.
     */
    void verifyPreservationBox(final ServerLevel level) {
        // Ordinary pool exactly as the box item publishes it; the uniform-index loop below walks
        // it in this order.
        final List<Item> pool = UCorpPreservationBoxItem.vanillaFoods();
        // Every ordinary entry must be a vanilla-namespace item carrying both the food and
        // consumable components; an empty pool also fails here.
        check(!pool.isEmpty() && pool.stream().allMatch(item ->
                        BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("minecraft")
                                && item.components().has(DataComponents.FOOD)
                                && item.components().has(DataComponents.CONSUMABLE)),
                "Preservation box ordinary pool contains only directly edible vanilla items");
        // Raw meats, harmful foods and both golden apples must never appear in the ordinary pool.
        check(Collections.disjoint(pool, List.of(Items.ROTTEN_FLESH, Items.BEEF, Items.PORKCHOP,
                        Items.CHICKEN, Items.MUTTON, Items.RABBIT, Items.COD, Items.SALMON,
                        Items.TROPICAL_FISH, Items.PUFFERFISH, Items.SPIDER_EYE,
                        Items.POISONOUS_POTATO, Items.SUSPICIOUS_STEW,
                        Items.GOLDEN_APPLE, Items.ENCHANTED_GOLDEN_APPLE)),
                "Food pool excludes raw flesh, negative-effect foods and both golden apples");

        // Order matters: the special index fed to boxRoll must select the food at the same
        // position in this list.
        final List<Item> specialFoods = List.of(ModItems.HOT_SCALLION_PANCAKE.get(), ModItems.WELL_CHEERS_SODA.get(), ModItems.DRY_CHICKEN_BREAST.get(), ModItems.JUICY_CHICKEN_DRUMETTE.get(), ModItems.EUNBONG_FRIED_CHICKEN_BUCKET.get(), ModItems.SARDINE_WHALE_ICE_CREAM.get());
        // Tally of how many percentiles landed on each special food.
        final int[] specialCounts = new int[specialFoods.size()];
        int ordinary = 0;
        // 100 percentiles × 6 special indices = 600 scripted rolls.
        for (int roll = 0; roll < 100; roll++) {
            for (int specialIndex = 0; specialIndex < specialFoods.size(); specialIndex++) {
                final ItemStack reward = UCorpPreservationBoxItem.rollReward(boxRoll(roll, specialIndex));
                // A stack of more than one item would mean the table returns multiples, so every
                // roll is checked for count 1.
                check(reward.getCount() == 1, "Every preservation box yields exactly one food item");
                // Percentiles 0–14 form the special band; the second draw then picks the special
                // food by index.
                if (roll < 15) {
                    check(reward.is(specialFoods.get(specialIndex)),
                            "Special roll selects the expected food at every percentile");
                    specialCounts[specialIndex]++;
                } else {
                    // Percentiles 15–99 go to the ordinary pool; the same scripted index is reused
                    // for the pool draw, which only needs to land inside the pool.
                    check(pool.contains(reward.getItem()), "Ordinary reward belongs to vanilla food pool");
                    ordinary++;
                }
            }
        }
        // Each special food collects 15 hits, one per special percentile, and 85 × 6 = 510 rolls
        // are ordinary; 15 percent shared by six foods is 2.5 percent each.
        check(Arrays.stream(specialCounts).allMatch(count -> count == 15)
                        && ordinary == 85 * specialFoods.size(),
                "Six special foods split fifteen percent equally at 2.5 percent each; vanilla foods retain eighty-five percent");
        // Percentile 99 forces the ordinary band, so index i must return pool entry i, proving
        // every pool entry can be reached.
        for (int index = 0; index < pool.size(); index++) {
            check(UCorpPreservationBoxItem.rollReward(boxRoll(99, index)).is(pool.get(index)),
                    "Every ordinary food is reachable through its uniform index");
        }

        // The recording player makes a fallback drop observable through the real code path.
        final BoxPlayer player = new BoxPlayer(level);
        final Item box = ModItems.U_CORP_PRESERVATION_BOX.get();
        try {
            // Fill the whole inventory so the reward cannot be inserted.
            for (int slot = 0; slot < 36; slot++) {
                // Slots 0–35 are the main inventory including the hotbar, so the selected slot,
                // which is the main hand, is filled too and overwritten next.
                player.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }

            // A single box replaces the stone in the selected slot.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(box));
            // Goes through the server game-mode interaction path rather than calling the item
            // directly, so mode checks and hand handling are exercised.
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            // With one box, the hand slot it empties takes the reward, so nothing is dropped even
            // though every other slot is full.
            check(player.getMainHandItem().has(DataComponents.FOOD)
                            && player.getMainHandItem().getCount() == 1 && player.dropped.isEmpty(),
                    "Last box replaces itself with reward even with full inventory");

            // A stack of two: one box is consumed, the second remains with the
            // reward dropped at the player's feet because the inventory is full.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(box, 2));
            // With two boxes the hand keeps one, so the reward has nowhere to go but the
            // overridden drop.
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            check(player.getMainHandItem().is(box) && player.getMainHandItem().getCount() == 1
                            && player.dropped.has(DataComponents.FOOD) && player.dropped.getCount() == 1,
                    "Stacked box consumes one and drops one reward when inventory is full");

            // Clears inventory and the drop record so the offhand case starts from a known state.
            player.getInventory().clearContent();
            player.dropped = ItemStack.EMPTY;
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(box));
            // The offhand must behave like the main hand: the last box turns into the food.
            player.gameMode.useItem(player, level, player.getOffhandItem(), InteractionHand.OFF_HAND);
            check(player.getOffhandItem().has(DataComponents.FOOD) && player.dropped.isEmpty(),
                    "Offhand box also replaces itself");

            // Creative still consumes the opened box.
            player.setGameMode(GameType.CREATIVE);
            // Creative with two boxes must still end at one, so opening ignores the vanilla
            // creative exemption.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(box, 2));
            player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
            check(player.getMainHandItem().getCount() == 1,
                    "Opened box disappears in creative as specified");

            // Spectators can neither open nor delete an ordinary box.
            player.setGameMode(GameType.SPECTATOR);
            // The main hand still holds the single box left by the creative step; FAIL with count
            // 1 shows nothing was opened or removed.
            check(box.use(level, player, InteractionHand.MAIN_HAND) == InteractionResult.FAIL
                            && player.getMainHandItem().getCount() == 1,
                    "Spectator cannot open a preservation box");
            // Back to survival for the nutrition checks, which rely on normal consumption.
            player.setGameMode(GameType.SURVIVAL);

            // Hot Scallion Pancake's real consumable completion.
            final var pancake = new ItemStack(ModItems.HOT_SCALLION_PANCAKE.get(), 2);
            // Two pancakes, so one finish leaves a remainder for the cap check.
            player.setItemInHand(InteractionHand.MAIN_HAND, pancake);
            // Hunger 5 and saturation 0 leave room for the full nutrition to show.
            player.getFoodData().setFoodLevel(5);
            player.getFoodData().setSaturation(0.0F);
            // finishUsingItem is called without starting use; the nutrition is applied on finish
            // alone.
            var remainder = pancake.finishUsingItem(level, player);
            // 5 + 10 = 15 hunger and 0 + 10 = 10 saturation, with one pancake gone.
            check(player.getFoodData().getFoodLevel() == 15
                            && player.getFoodData().getSaturationLevel() == 10.0F
                            && remainder.getCount() == 1,
                    "Eating pancake adds ten hunger and ten actual saturation and consumes one");
            // 19 + 10 would be 29 and 18 + 10 would be 28; vanilla caps hunger at 20 and
            // saturation at the current hunger, so both read 20.
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(18.0F);
            remainder.finishUsingItem(level, player);
            check(player.getFoodData().getFoodLevel() == 20
                            && player.getFoodData().getSaturationLevel() == 20.0F,
                    "Pancake respects vanilla hunger and saturation caps");

            // Parallel to chickenNutrition by index: breast 6, drumette 6, bucket 10.
            final List<Item> chickenFoods = List.of(ModItems.DRY_CHICKEN_BREAST.get(), ModItems.JUICY_CHICKEN_DRUMETTE.get(), ModItems.EUNBONG_FRIED_CHICKEN_BUCKET.get());
            final int[] chickenNutrition = {6, 6, 10};
            for (int index = 0; index < chickenFoods.size(); index++) {
                final Item food = chickenFoods.get(index);
                final int nutrition = chickenNutrition[index];
                // Each food runs once per hand, so every phase below repeats for main hand and
                // offhand.
                for (final InteractionHand hand : InteractionHand.values()) {
                    final var meal = new ItemStack(food, 2);
                    player.setItemInHand(hand, meal);
                    // Every pass starts at hunger 5 and saturation 0, so the expected values are 5
                    // + nutrition and nutrition.
                    player.getFoodData().setFoodLevel(5);
                    player.getFoodData().setSaturation(0.0F);
                    // The component may be absent; the null test in the check comes before
                    // onConsumeEffects is read.
                    final var consumable = meal.get(DataComponents.CONSUMABLE);
                    check(meal.getUseAnimation() == ItemUseAnimation.EAT && meal.getUseDuration(player) == 32
                                    && consumable != null && consumable.onConsumeEffects().isEmpty(),
                            "Chicken food uses normal eating with no added status effects: " + food);
                    // Starting use must not consume anything; the count stays 2.
                    player.gameMode.useItem(player, level, meal, hand);
                    check(player.isUsingItem() && player.getUsedItemHand() == hand
                                    && meal.getCount() == 2,
                            "Chicken food starts eating in either hand without early consumption: " + food);
                    // Releasing with 20 ticks left and stopping use simulates an interrupted meal.
                    meal.releaseUsing(level, player, 20);
                    player.stopUsingItem();
                    check(meal.getCount() == 2 && player.getFoodData().getFoodLevel() == 5
                                    && player.getFoodData().getSaturationLevel() == 0.0F,
                            "Interrupted chicken meal does not consume or restore nutrition: " + food);
                    // Restart and complete the meal in the same hand.
                    player.gameMode.useItem(player, level, meal, hand);
                    final var leftover = meal.finishUsingItem(level, player);
                    player.stopUsingItem();
                    // For the bucket: hunger 5 + 10 = 15 and saturation 10; the leftover is the
                    // same food with count 1.
                    check(leftover.is(food) && leftover.getCount() == 1
                                    && player.getFoodData().getFoodLevel() == 5 + nutrition
                                    && player.getFoodData().getSaturationLevel() == nutrition,
                            "Chicken meal restores specified hunger and actual saturation and consumes once: " + food);
                    // 19/18 again, so finishing the last item runs into both caps.
                    player.getFoodData().setFoodLevel(19);
                    player.getFoodData().setSaturation(18.0F);
                    // The last item finishes to an empty stack, proving no bowl or other container
                    // is handed back.
                    check(leftover.finishUsingItem(level, player).isEmpty()
                                    && player.getFoodData().getFoodLevel() == 20
                                    && player.getFoodData().getSaturationLevel() == 20.0F,
                            "Chicken meal respects vanilla caps and leaves no container: " + food);
                    // Hunger sits at 20 after the cap step, so a fresh single item must be refused
                    // in survival and stay unused.
                    final var fullHungerMeal = new ItemStack(food);
                    player.setItemInHand(hand, fullHungerMeal);
                    check(player.gameMode.useItem(player, level, fullHungerMeal, hand)
                                    == InteractionResult.FAIL
                                    && !player.isUsingItem() && fullHungerMeal.getCount() == 1,
                            "Full-hunger survival player cannot eat chicken food: " + food);
                }
            }

            for (final InteractionHand hand : InteractionHand.values()) {
                // Clears the nausea left by the previous hand so the no-early-nausea check cannot
                // be fooled.
                player.removeAllEffects();
                final var iceCream = new ItemStack(ModItems.SARDINE_WHALE_ICE_CREAM.get(), 2);
                player.setItemInHand(hand, iceCream);
                player.getFoodData().setFoodLevel(5);
                player.getFoodData().setSaturation(0.0F);
                // Starting use must not apply nausea; that effect belongs to completion only.
                player.gameMode.useItem(player, level, iceCream, hand);
                check(player.isUsingItem() && player.getUsedItemHand() == hand
                                && iceCream.getUseDuration(player) == 32
                                && !player.hasEffect(MobEffects.NAUSEA),
                        "Ice cream starts normal eating in either hand without early nausea");
                // Interrupted: count 2, hunger 5, saturation 0 and still no nausea.
                iceCream.releaseUsing(level, player, 20);
                player.stopUsingItem();
                check(iceCream.getCount() == 2 && player.getFoodData().getFoodLevel() == 5
                                && player.getFoodData().getSaturationLevel() == 0.0F
                                && !player.hasEffect(MobEffects.NAUSEA),
                        "Interrupted ice cream restores nothing, consumes nothing and applies no nausea");
                // Restart and finish.
                player.gameMode.useItem(player, level, iceCream, hand);
                final var leftover = iceCream.finishUsingItem(level, player);
                player.stopUsingItem();
                // Read once so duration and amplifier come from the same instance.
                final var nausea = player.getEffect(MobEffects.NAUSEA);
                // 5 + 8 = 13 hunger, 6 saturation, nausea 120 ticks (6 seconds at 20 ticks per
                // second) at amplifier 0, which is level I, and it is the only active effect.
                check(leftover.getCount() == 1 && player.getFoodData().getFoodLevel() == 13
                                && player.getFoodData().getSaturationLevel() == 6.0F
                                && nausea != null && nausea.getDuration() == 120
                                && nausea.getAmplifier() == 0 && player.getActiveEffects().size() == 1,
                        "Ice cream restores eight hunger and six actual saturation, consumes once and gives six seconds of nausea I");
                // Caps again: hunger and saturation both stop at 20.
                player.getFoodData().setFoodLevel(19);
                player.getFoodData().setSaturation(18.0F);
                check(leftover.finishUsingItem(level, player).isEmpty()
                                && player.getFoodData().getFoodLevel() == 20
                                && player.getFoodData().getSaturationLevel() == 20.0F,
                        "Ice cream respects vanilla nutrition caps and leaves no container");
                // Removes the finished ice cream's nausea so the refusal check starts with none.
                player.removeAllEffects();
                final var fullHungerIceCream = new ItemStack(ModItems.SARDINE_WHALE_ICE_CREAM.get());
                player.setItemInHand(hand, fullHungerIceCream);
                // Hunger is 20, so a single ice cream is refused and cannot apply nausea.
                check(player.gameMode.useItem(player, level, fullHungerIceCream, hand)
                                == InteractionResult.FAIL && fullHungerIceCream.getCount() == 1
                                && !player.hasEffect(MobEffects.NAUSEA),
                        "Full-hunger survival player cannot eat ice cream or receive its nausea");
            }

            // Soda's exact component and real drinking lifecycle.
            final var soda = new ItemStack(ModItems.WELL_CHEERS_SODA.get(), 2);
            // Read before any use so the checked component is the one on the fresh stack.
            final var drink = soda.get(DataComponents.CONSUMABLE);
            // Drink animation, 32 ticks, the generic drink sound, no particles and no consume
            // effects.
            check(soda.getUseAnimation() == ItemUseAnimation.DRINK
                            && soda.getUseDuration(player) == 32 && drink != null
                            && drink.sound().equals(SoundEvents.GENERIC_DRINK)
                            && !drink.hasConsumeParticles()
                            && drink.onConsumeEffects().isEmpty(),
                    "Soda uses vanilla drinking duration and sound, without food particles or status effects");
            // Hunger is still at the 20 cap from the ice-cream phase, so the first use must follow
            // food rules and fail.
            player.setItemInHand(InteractionHand.MAIN_HAND, soda);
            check(player.gameMode.useItem(player, level, soda, InteractionHand.MAIN_HAND)
                            == InteractionResult.FAIL && !player.isUsingItem()
                            && soda.getCount() == 2,
                    "Soda follows ordinary food rules at full hunger");
            // Hunger 5 and saturation 0 open room to drink.
            player.getFoodData().setFoodLevel(5);
            player.getFoodData().setSaturation(0.0F);
            player.gameMode.useItem(player, level, soda, InteractionHand.MAIN_HAND);
            // The start of drinking: in use, still two cans, hunger unchanged.
            check(player.isUsingItem() && soda.getCount() == 2
                            && player.getFoodData().getFoodLevel() == 5,
                    "Starting a drink does not consume soda or restore hunger early");
            // The interrupted drink also leaves no voyage pending, so the voyage is tied to
            // completion.
            soda.releaseUsing(level, player, 20);
            player.stopUsingItem();
            check(soda.getCount() == 2 && player.getFoodData().getFoodLevel() == 5
                            && player.getFoodData().getSaturationLevel() == 0.0F
                            && !WellCheersVoyage.isPending(player),
                    "Interrupted drinking consumes nothing and restores no nutrition");
            // Moving the stack itself to the offhand and emptying the main hand makes the offhand
            // the only source.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            player.setItemInHand(InteractionHand.OFF_HAND, soda);
            player.gameMode.useItem(player, level, soda, InteractionHand.OFF_HAND);
            check(player.isUsingItem() && player.getUsedItemHand() == InteractionHand.OFF_HAND,
                    "Soda can be drunk from the offhand");
            // Reuses the variable; its earlier value came from the pancake phase.
            remainder = soda.finishUsingItem(level, player);
            player.stopUsingItem();
            // 5 + 4 = 9 hunger, 2 saturation, one can left, and a voyage now pending.
            check(player.getFoodData().getFoodLevel() == 9
                            && player.getFoodData().getSaturationLevel() == 2.0F
                            && remainder.is(ModItems.WELL_CHEERS_SODA.get())
                            && remainder.getCount() == 1
                            && WellCheersVoyage.isPending(player),
                    "Drinking soda restores four hunger and two actual saturation and consumes one can");
            // While the voyage is pending, starting another drink fails before anything is queued.
            check(remainder.use(level, player, InteractionHand.OFF_HAND)
                            == InteractionResult.FAIL,
                    "A pending voyage rejects another drink instead of queuing duplicate boats");
            // A direct finish bypasses the use gate and drains the last can; 19 + 4 and 19 + 2
            // both cap at 20.
            player.getFoodData().setFoodLevel(19);
            player.getFoodData().setSaturation(19.0F);
            check(remainder.finishUsingItem(level, player).isEmpty()
                            && player.getFoodData().getFoodLevel() == 20
                            && player.getFoodData().getSaturationLevel() == 20.0F,
                    "Soda respects vanilla nutrition caps and leaves no empty container");

            // Creative mode keeps the soda.
            player.setGameMode(GameType.CREATIVE);
            // A single can in creative: finishing keeps count 1 under the vanilla exemption.
            final var creativeSoda = new ItemStack(ModItems.WELL_CHEERS_SODA.get());
            check(creativeSoda.finishUsingItem(level, player).getCount() == 1,
                    "Soda follows vanilla creative consumption exemption");
            LogUtils.getLogger().info("U Corp preservation box runtime verification: PASS (15% shared special pool, six foods, consumption, full inventory, both hands, food nutrition, ice cream nausea, interrupted eating/drinking).");
        } finally {
            // Cancels the voyage started by the soda phase so it does not outlive this scenario.
            WellCheersVoyage.cancel(player);
            player.stopUsingItem();
            player.discard();
        }
    }

    // Exposes effect ticking so ampule effects can be advanced tick by tick.
    private static final class AmpulePlayer extends net.neoforged.neoforge.common.util.FakePlayer {
        /**
         * Survival so the ampule is consumed on use.
         */
        AmpulePlayer(final ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[K-Ampule]"));
            setGameMode(GameType.SURVIVAL);
        }

        /**
         * Calls the entity's effect tick directly, advancing status effects only; movement, hunger
         * and natural regeneration do not run, so every health change comes from the effects.
         */
        void effectsTick(final int ticks) {
            for (int i = 0; i < ticks; i++) {
                tickEffects();
            }
        }
    }

    /**
     * Follows one ampule stack through first use, healing pulses, stacked penalty grades, the
     * floor, expiry, an external bonus, cleansing and creative use.
     */
    void verifyAmpule(final ServerLevel level) {
        final var player = new AmpulePlayer(level);
        // Holders for the heal over time, the excessive-recovery window and the max-health
        // penalty.
        final var recovery = ModEffects.K_CORP_RECOVERY;
        final var sensitivity = ModEffects.K_CORP_SENSITIVITY;
        final var penalty = ModEffects.K_CORP_HEALTH_PENALTY;
        // Max-health attribute; both the penalty and the external bonus act through it.
        final AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
        // Id of the transient external bonus; finally removes it as well, so the bonus cannot
        // outlive the scenario.
        final Identifier bonus = Identifier.parse("carmen:verification_ampule_bonus");
        try {
            // Base 40 leaves room for several ten-point grades before the floor.
            max.setBaseValue(40.0D);
            // Health 1 makes the immediate heal and every pulse visible.
            player.setHealth(1.0F);
            player.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.K_CORP_AMPULE.get(), 10));
            ModItems.K_CORP_AMPULE.get().use(level, player, InteractionHand.MAIN_HAND);
            // 1 + 6 = 7 health, 10 → 9 ampules, recovery 200 ticks (10 s), excessive recovery 400
            // ticks (20 s), and no penalty on a first use.
            check(player.getHealth() == 7.0F && player.getMainHandItem().getCount() == 9
                            && player.getEffect(recovery).getDuration() == 200
                            && player.getEffect(sensitivity).getDuration() == 400
                            && !player.hasEffect(penalty),
                    "Ampule consumes one, immediately heals six and adds recovery plus excessive recovery");

            // Recovery heals two health each second for ten seconds.
            player.effectsTick(19);
            // Nineteen ticks in, the first pulse has not fired.
            check(player.getHealth() == 7.0F, "Ampule has no additional healing before one second");
            // Tick 20 brings the first +2: 7 → 9.
            player.effectsTick(1);
            check(player.getHealth() == 9.0F, "Ampule heals two health at one second");
            // 180 more ticks reach tick 200: ten pulses give 7 + 2 × 10 = 27, recovery is gone,
            // and excessive recovery has 400 − 200 = 200 ticks left.
            player.effectsTick(180);
            check(player.getHealth() == 27.0F && !player.hasEffect(recovery)
                            && player.getEffect(sensitivity).getDuration() == 200,
                    "Ten healing pulses expire independently of twenty-second excessive recovery");

            // Reuse after healing expires applies a ten-point penalty.
            ModItems.K_CORP_AMPULE.get().use(level, player,
                    InteractionHand.MAIN_HAND);
            // Max health 40 − 10 = 30; health 27 + 6 = 33 clamps to 30; the penalty lasts 1200
            // ticks (one minute) and both other effects restart at 200 and 400.
            check(player.getHealth() == 30.0F && player.getMaxHealth() == 30.0F
                            && player.getEffect(penalty).getDuration() == 1200
                            && player.getEffect(recovery).getDuration() == 200
                            && player.getEffect(sensitivity).getDuration() == 400,
                    "Reuse after healing expires applies ten-point penalty and refreshes both effects");

            // Reuse while healing is active stacks the next grade. Current
            // health is clamped, and the entire minute is refreshed.
            player.effectsTick(20);
            // Twenty ticks later recovery is still running, so this use adds a second grade.
            ModItems.K_CORP_AMPULE.get().use(level, player,
                    InteractionHand.MAIN_HAND);
            // Max 40 − 20 = 20, health 30 clamped down to 20, and the penalty timer restarts at
            // the full 1200.
            check(player.getMaxHealth() == 20.0F && player.getHealth() == 20.0F
                            && player.getEffect(penalty).getDuration() == 1200,
                    "Reuse while healing stacks penalty, clamps current health and refreshes entire minute");

            // Further grades cannot lower maximum health below two.
            ModItems.K_CORP_AMPULE.get().use(level, player, InteractionHand.MAIN_HAND);
            // Grades three to five would reach 40 − 50 = −10; the check expects the floor of 2
            // instead.
            ModItems.K_CORP_AMPULE.get().use(level, player, InteractionHand.MAIN_HAND);
            ModItems.K_CORP_AMPULE.get().use(level, player, InteractionHand.MAIN_HAND);
            // A tolerance is used because the floored value comes out of float attribute
            // arithmetic.
            check(Math.abs(player.getMaxHealth() - 2.0F) < 1.0E-4 && player.isAlive(),
                    "Repeated ampules preserve two maximum health without killing the player");
            // The whole penalty expires together, then derived health returns.
            player.effectsTick(1199);
            // 1199 ticks after the last use the penalty is still present and the floor still
            // applies.
            check(player.hasEffect(penalty) && Math.abs(player.getMaxHealth() - 2.0F) < 1.0E-4,
                    "Entire stacked penalty remains until its last tick");
            // The 1200th tick removes the whole stacked penalty at once.
            player.effectsTick(1);
            // Max returns to 40 while health stays at about 2, so expiry grants no healing.
            check(!player.hasEffect(penalty) && player.getMaxHealth() == 40.0F
                            && player.getHealth() <= 2.0001,
                    "Penalty expiry restores maximum health without free healing");

            // An external health bonus changes the base the penalty subtracts from.
            max.addTransientModifier(new AttributeModifier(bonus, 0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // Both earlier effects expired during the minute, so this use acts like a first use
            // and the next one adds a single grade.
            ModItems.K_CORP_AMPULE.get().use(level, player, InteractionHand.MAIN_HAND);
            // Expected: 40 × 1.5 = 60 from the bonus, minus one grade of 10 = 50.
            ModItems.K_CORP_AMPULE.get().use(level, player, InteractionHand.MAIN_HAND);
            check(Math.abs(player.getMaxHealth() - 50.0F) < 1.0E-4,
                    "Ampule subtracts ten after other health bonuses");
            // The bonus is removed while the penalty is still running.
            max.removeModifier(bonus);
            // One effect tick lets the penalty re-derive against the new base: 40 − 10 = 30.
            player.effectsTick(1);
            check(Math.abs(player.getMaxHealth() - 30.0F) < 1.0E-4,
                    "Penalty adjusts when external health bonus expires");

            // Clearing effects removes the transient penalty modifier.
            player.removeAllEffects();
            // Clearing all effects must also drop the modifier carrying the penalty id, leaving
            // 40.
            check(player.getMaxHealth() == 40.0F && !max.hasModifier(KCorpAmpuleEffects.PENALTY_ATTRIBUTE),
                    "Effect cleansing removes the transient maximum health modifier");
            player.setGameMode(GameType.CREATIVE);
            // Count before the creative use.
            final int count = player.getMainHandItem().getCount();
            ModItems.K_CORP_AMPULE.get().use(level, player, InteractionHand.MAIN_HAND);
            // Count unchanged while recovery is still applied.
            check(player.getMainHandItem().getCount() == count && player.hasEffect(recovery),
                    "Creative ampules apply without consumption");
        } finally {
            // Removes effects, the bonus modifier and the player, also when an exception ends the
            // scenario early.
            player.removeAllEffects();
            max.removeModifier(bonus);
            player.discard();
        }
    }

    /**
     * Verifies that a tagged no-AI zombie is moved by gravity, knockback and launches without
     * stepping on its own, while an untagged one is left alone.
     */
    private void verifyComboTargetPhysics(ServerLevel level) {
        // Created but not added to the level; every tick and event below is driven by hand.
        final var target = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        try {
            // Placed at a block centre 32 blocks below the build limit, so it starts in open air
            // with room to fall.
            target.setPos(8.5D, level.getMaxY() - 32, 8.5D);
            // Loads the chunk so ticking has block data to collide with.
            level.getChunkAt(target.blockPosition());
            // No AI, so any motion must come from the tag-driven physics rather than pathfinding.
            target.setNoAi(true);
            // A helmet keeps vanilla daylight burning from lowering health during the manual
            // ticks.
            target.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            // 500 health leaves room for the damage check while keeping the health-unchanged check
            // exact.
            target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0D);
            target.setHealth(500.0F);
            // Reference point for every position check.
            final Vec3 origin = target.position();

            // The post-tick event is dispatched directly; an untagged target must stay put.
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(target));
            // With no tag, the post-tick handler must leave position and velocity exactly as they
            // were.
            check(target.position().equals(origin) && target.getDeltaMovement().lengthSqr() == 0.0D,
                    "Combo target physics leaves untagged NoAI mobs unchanged");

            // The tag opts this zombie into combo physics.
            target.addTag("carmen:combo_test_target");
            // Eight entity ticks, each followed by the post-tick event, in the order the game
            // fires them.
            for (int i = 0; i < 8; i++) {
                target.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(target));
            }
            // Dropped more than one block with x and z unchanged: falling, not walking.
            check(target.getY() < origin.y - 1.0D
                            && target.getX() == origin.x && target.getZ() == origin.z,
                    "Tagged NoAI combo target falls without walking");
            // The physics must not damage it, switch AI back on or give it a target.
            check(target.getHealth() == 500.0F && target.isNoAi()
                            && target.getTarget() == null,
                    "Combo target retains full health and no autonomous target");

            // Zeroed so the knockback alone decides the next move.
            target.setDeltaMovement(Vec3.ZERO);
            // Vanilla knockback pushes away from the given direction, so x = 1.0 moves the target
            // toward negative x.
            target.knockback(0.8D, 1.0D, 0.0D);
            final double beforeX = target.getX();
            target.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(target));
            // After one tick x must be lower than before.
            check(target.getX() < beforeX,
                    "Combo target physically moves under vanilla knockback");

            // hurtServer returns whether the hit was taken; health below 500 confirms the damage
            // landed.
            check(target.hurtServer(level, target.damageSources().generic(), 10.0F)
                            && target.getHealth() < 500.0F,
                    "Combo target still takes real damage");
            // An upward velocity of 0.8 is set as a combo launch would.
            target.setDeltaMovement(0.0D, 0.8D, 0.0D);
            final double beforeY = target.getY();
            target.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(target));
            // y must rise after one tick.
            check(target.getY() > beforeY,
                    "Combo target physically responds to upward combo launch");
        } finally {
            target.discard();
        }
    }

    /**
     * Runs the index, call and combo checks, then covers purchases, combat modifiers, persistence,
     * codecs, the shop, kill rewards, reset, agility, active dodge and the test currency item on
     * two players.
     */
    void verifyTransactions(ServerLevel level) {
        // A separate verifier that records into the same report.
        new RuntimeIndexPrescriptVerification(report).verify(level);
        // The call checks finish before the purchase checks below.
        verifyCarmenCall(level);
        verifyComboTargetPhysics(level);
        // `one` makes every purchase; `two` stays untouched as the control for isolation and
        // unskilled damage.
        FakePlayer one = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Test-1]"));
        FakePlayer two = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Test-2]"));
        // The currency hostile kills pay, taken from the loaded catalog.
        String currency = CatalogLoader.current().balance().killCurrency();
        // The first skill's price in that currency, read from the catalog so the expected balance
        // follows configuration.
        long costA = CatalogLoader.current().skills().get("carmen:basic_physical_enhancement").cost().get(currency);
        // Baselines; the skill must never move these attributes.
        double baseAttack = one.getAttributeValue(Attributes.ATTACK_DAMAGE);
        double baseSpeed = one.getAttributeValue(Attributes.MOVEMENT_SPEED);
        try {
            // 1000 units fund the purchase checks.
            PlayerDataManager.set(one, CurrencyManager.add(CallOfCarmenPlayerData.empty(), currency, 1_000L));
            // Snapshot compared with equals after each rejected request.
            CallOfCarmenPlayerData initial = PlayerDataManager.get(one);
            // No badge is held yet, so the request must be rejected.
            action(one, "skill", "carmen:basic_physical_enhancement", CatalogLoader.revision());
            check(PlayerDataManager.get(one).equals(initial), "No badge purchase rejected");

            // Slot 0 is the selected hotbar slot, so the badge is also the main-hand item.
            one.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // An unknown id is rejected with no change.
            action(one, "skill", "fake:skill", CatalogLoader.revision());
            check(PlayerDataManager.get(one).equals(initial), "Unknown skill rejected");
            // A revision one behind the current catalog counts as stale.
            action(one, "skill", "carmen:basic_physical_enhancement", CatalogLoader.revision() - 1);
            check(PlayerDataManager.get(one).equals(initial), "Stale catalog rejected");
            // Badge, known id and current revision: the purchase goes through.
            action(one, "skill", "carmen:basic_physical_enhancement", CatalogLoader.revision());
            // Balance 1000 − costA.
            check(PlayerDataManager.get(one).balance(currency) == 1_000L - costA, "Purchase applies cost");
            check(one.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT), "Independent buff applied");
            // No vanilla Strength or Speed is applied in place of the mod's own effect.
            check(!one.hasEffect(MobEffects.STRENGTH) && !one.hasEffect(MobEffects.SPEED), "No vanilla substitute buffs");
            // Tolerance 1e-6 for double attribute values; the value must sit at the baseline.
            check(Math.abs(one.getAttributeValue(Attributes.ATTACK_DAMAGE) - baseAttack) < 1.0E-6, "No flat attack attribute bonus");
            check(Math.abs(one.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0E-6, "No speed bonus");

            // Unspawned cow as a damage target.
            var target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
            try {
                float targetHealth = target.getHealth();
                // Five melee damage through the real damage path.
                target.hurtServer(level, one.damageSources().playerAttack(one), 5.0F);
                // 5 × 1.2 = 6 lost.
                check(Math.abs(target.getHealth() - (targetHealth - 6.0F)) < 1.0E-5, "Real melee damage is multiplied by 1.2");
                // The arrow entity only serves as the direct source of the ranged damage.
                Arrow arrow = EntityType.ARROW.create(level, EntitySpawnReason.COMMAND);
                try {
                    // The event is built by hand and passed straight to the bridge handler, so
                    // only that handler's adjustment is measured.
                    var ranged = new LivingIncomingDamageEvent(
                            target, new DamageContainer(one.damageSources().arrow(arrow, one), 10.0F));
                    CombatEventBridge.onIncomingDamage(ranged);
                    // Player arrows are excluded from the boost: 10 stays 10.
                    check(ranged.getAmount() == 10.0F, "Player arrows receive no multiplier");
                } finally {
                    arrow.discard();
                }
                // Thorns attributed to the skilled player also stays 10.
                var thorns = new LivingIncomingDamageEvent(
                        target, new DamageContainer(one.damageSources().thorns(one), 10.0F));
                CombatEventBridge.onIncomingDamage(thorns);
                check(thorns.getAmount() == 10.0F, "Thorns receive no multiplier");
                // Melee from the unskilled player stays 10.
                var noBuff = new LivingIncomingDamageEvent(
                        target, new DamageContainer(two.damageSources().playerAttack(two), 10.0F));
                CombatEventBridge.onIncomingDamage(noBuff);
                check(noBuff.getAmount() == 10.0F, "Unskilled melee unchanged");
            } finally {
                target.discard();
            }

            // Plants attack and speed modifiers under skill-namespaced ids; the refresh below must
            // strip them.
            one.getAttribute(Attributes.ATTACK_DAMAGE).addPermanentModifier(new AttributeModifier(
                    Identifier.parse("carmen:basic_physical_enhancement.attack"),
                    3.0D, AttributeModifier.Operation.ADD_VALUE));
            one.getAttribute(Attributes.MOVEMENT_SPEED).addPermanentModifier(new AttributeModifier(
                    Identifier.parse("carmen:basic_physical_enhancement.speed"),
                    0.2D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            AbilityManager.refresh(one);
            // Both attributes back at baseline after the refresh.
            check(Math.abs(one.getAttributeValue(Attributes.ATTACK_DAMAGE) - baseAttack) < 1.0E-6 &&
                            Math.abs(one.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0E-6,
                    "Legacy attributes removed");

            // Snapshot after the successful purchase.
            CallOfCarmenPlayerData first = PlayerDataManager.get(one);
            // Buying an owned skill leaves the data unchanged.
            action(one, "skill", "carmen:basic_physical_enhancement", CatalogLoader.revision());
            check(PlayerDataManager.get(one).equals(first), "Duplicate purchase rejected");
            // Five refreshes in a row must not stack anything.
            for (int i = 0; i < 5; i++) AbilityManager.refresh(one);
            check(Math.abs(one.getAttributeValue(Attributes.ATTACK_DAMAGE) - baseAttack) < 1.0E-6, "Refresh does not accumulate attributes");
            // Removing all effects as milk would; the refresh restores the effect from owned
            // skills.
            one.removeAllEffects();
            AbilityManager.refresh(one);
            check(one.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT), "Buff restored after clearing effects");
            // The second player still has no purchases and a zero balance.
            check(PlayerDataManager.get(two).purchases().isEmpty() && PlayerDataManager.get(two).balance(currency) == 0, "Players isolated");

            // true marks the copy as death cloning, the path taken on respawn.
            two.copyAttachmentsFrom(one, true);
            check(PlayerDataManager.get(two).equals(PlayerDataManager.get(one)), "Death attachment clone preserves progress");
            // Full player save into a tag, loaded back into the second player.
            var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            one.saveWithoutId(output);
            two.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
            // Equality after loading shows the data travels inside the player NBT.
            check(PlayerDataManager.get(two).equals(PlayerDataManager.get(one)), "Minecraft player NBT round trip");

            // Registry-aware buffer, since these codecs are registry-friendly.
            var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            try {
                // Server-to-client snapshot: data and catalog as JSON, the revision, a flag and a
                // status string.
                var payload = new NetworkHandler.Snapshot(
                        Definitions.JSON.toJson(PlayerDataManager.get(one)),
                        Definitions.JSON.toJson(CatalogLoader.current()),
                        CatalogLoader.revision(), true, "success");
                // Encode then decode from the same buffer; equality shows the codec reads back
                // what it wrote.
                NetworkHandler.Snapshot.CODEC.encode(buf, payload);
                check(payload.equals(NetworkHandler.Snapshot.CODEC.decode(buf)), "S2C codec round trip");
                // Resets indices so the action codec starts on an empty buffer.
                buf.clear();
                // Client-to-server intent, shaped like a purchase click.
                var intent = new NetworkHandler.Action("skill", "carmen:basic_physical_enhancement", CatalogLoader.revision());
                NetworkHandler.Action.CODEC.encode(buf, intent);
                check(intent.equals(NetworkHandler.Action.CODEC.decode(buf)), "C2S codec round trip");
            } finally {
                // Netty buffers are reference-counted; releasing in finally frees it even when a
                // check throws.
                buf.release();
            }

            // Snapshot before the shop attempts.
            CallOfCarmenPlayerData beforeShop = PlayerDataManager.get(one);
            // Slots 1–35 get full stone stacks and slot 0 holds the badge, so nothing can be
            // added.
            for (int slot = 1; slot < 36; slot++) {
                one.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            // With no room for the token, the shop must not charge.
            action(one, "shop", "carmen:skill_tree_reset", CatalogLoader.revision());
            check(PlayerDataManager.get(one).equals(beforeShop), "Full inventory does not spend");
            // One free slot.
            one.getInventory().setItem(1, ItemStack.EMPTY);
            action(one, "shop", "carmen:skill_tree_reset", CatalogLoader.revision());
            // The token lands in the freed slot 1.
            check(one.getInventory().getItem(1).is(ModItems.SKILL_TREE_RESET.get()), "Shop delivers reset token");
            // Charged exactly once, by the catalog price.
            check(PlayerDataManager.get(one).balance(currency) == beforeShop.balance(currency)
                    - CatalogLoader.current().shops().get("carmen:skill_tree_reset").cost().get(currency), "Shop spends once");

            // Baseline for the kill rewards.
            long beforeKill = PlayerDataManager.get(one).balance(currency);
            // Unspawned zombie as the hostile victim.
            var zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
            // The same event object is dispatched twice below.
            var event = new LivingDeathEvent(zombie, one.damageSources().playerAttack(one));
            // Cancelled deaths must not pay.
            event.setCanceled(true);
            CombatEventBridge.onDeath(event);
            check(PlayerDataManager.get(one).balance(currency) == beforeKill, "Cancelled death gives no reward");
            // Uncancelling and dispatching the same event pays the hostile reward once.
            event.setCanceled(false);
            CombatEventBridge.onDeath(event);
            check(PlayerDataManager.get(one).balance(currency) == beforeKill + CatalogLoader.current().balance().hostileKillReward(), "Enemy kill reward");
            long afterKill = PlayerDataManager.get(one).balance(currency);
            // Cow: a passive mob.
            var cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
            CombatEventBridge.onDeath(new LivingDeathEvent(cow, one.damageSources().playerAttack(one)));
            // A generic source names no player, so there is no reward either.
            CombatEventBridge.onDeath(new LivingDeathEvent(zombie, one.damageSources().generic()));
            check(PlayerDataManager.get(one).balance(currency) == afterKill, "Passive mob and non-player death excluded");

            // Reset token in the selected slot, so it is the main-hand item.
            one.getInventory().setItem(0, new ItemStack(ModItems.SKILL_TREE_RESET.get()));
            one.setShiftKeyDown(false);
            ModItems.SKILL_TREE_RESET.get().use(level, one, InteractionHand.MAIN_HAND);
            // Without sneaking nothing is reset.
            check(!PlayerDataManager.get(one).purchases().isEmpty(), "Reset requires deliberate sneak use");
            // Sneak use is the deliberate form.
            one.setShiftKeyDown(true);
            ModItems.SKILL_TREE_RESET.get().use(level, one, InteractionHand.MAIN_HAND);
            // Purchases and selected tree both empty.
            check(PlayerDataManager.get(one).purchases().isEmpty() && PlayerDataManager.get(one).selectedTree().isEmpty(), "Reset clears all progression");
            check(!one.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT), "Reset removes owned buff immediately");
            // Attributes back at baselines after the reset.
            check(Math.abs(one.getAttributeValue(Attributes.ATTACK_DAMAGE) - baseAttack) < 1.0E-6 &&
                    Math.abs(one.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0E-6, "Reset restores base attributes");
            // The only token was used up.
            check(one.getMainHandItem().isEmpty(), "Reset consumes one token");
            // A new token on data that is already empty.
            one.getInventory().setItem(0, new ItemStack(ModItems.SKILL_TREE_RESET.get()));
            ModItems.SKILL_TREE_RESET.get().use(level, one, InteractionHand.MAIN_HAND);
            // Nothing to reset, so the token stays.
            check(one.getMainHandItem().getCount() == 1, "Empty reset does not consume token");

            // Restores the post-purchase snapshot.
            PlayerDataManager.set(one, first);
            // Reapplies the physical buff.
            AbilityManager.refresh(one);
            // External Strength II (amplifier 1) for 1200 ticks.
            one.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 1200, 1));
            // Resetting through the manager must remove only the mod's own effects.
            PlayerDataManager.reset(one);
            check(one.hasEffect(MobEffects.STRENGTH) && one.getEffect(MobEffects.STRENGTH).getAmplifier() == 1,
                    "Reset preserves external stronger potion");

            // Attack-speed baseline for the agility checks.
            double attackSpeed = one.getAttributeValue(Attributes.ATTACK_SPEED);
            // Badge back in the selected slot, since the reset token was used up.
            one.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // Agility requires physical first.
            action(one, "skill", "carmen:basic_agility_enhancement", CatalogLoader.revision());
            check(!one.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT) && !PlayerDataManager.get(one).hasSkill("carmen:basic_agility_enhancement"),
                    "Agility rejected before physical");
            // Physical, then agility.
            action(one, "skill", "carmen:basic_physical_enhancement", CatalogLoader.revision());
            action(one, "skill", "carmen:basic_agility_enhancement", CatalogLoader.revision());
            check(one.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT), "Agility unlocks after physical");
            // Both speeds × 1.2, within 1e-6.
            check(Math.abs(one.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed * 1.2D) < 1.0E-6 &&
                    Math.abs(one.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed * 1.2D) < 1.0E-6,
                    "Agility multiplies both speeds by 1.2");
            // Repeated refresh must stay at × 1.2, not climb to 1.2⁵.
            for (int i = 0; i < 5; i++) AbilityManager.refresh(one);
            check(Math.abs(one.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed * 1.2D) < 1.0E-6,
                    "Agility refresh does not accumulate");
            // Milk-like clearing, then refresh.
            one.removeAllEffects();
            AbilityManager.refresh(one);
            check(one.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT), "Agility restores after milk-like clearing");
            // Physical is already owned, so this request changes nothing and both effects must
            // remain.
            action(one, "skill", "carmen:basic_physical_enhancement", CatalogLoader.revision());
            check(one.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT) &&
                    one.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT), "Independent buffs coexist");

            // Perception is the skill the active dodge depends on.
            action(one, "skill", "carmen:perception_enhancement", CatalogLoader.revision());
            check(one.hasEffect(ModEffects.PERCEPTION_ENHANCEMENT), "Perception purchase grants buff");
            // A dodge starts only from a press followed by a release.
            ActiveDodge.input(one, 1, 0, 0, 0.0F);
            // In these calls a first argument of 0 is a press, 2 a cancel and 1 a release, as the
            // messages describe; this release had no press before it.
            check(!ActiveDodge.evading(one), "Unpaired release cannot start active dodge");

            // Press, cancel, release: the cancel drops the pending press.
            ActiveDodge.input(one, 0, 0, 0, 0.0F);
            ActiveDodge.input(one, 2, 0, 0, 0.0F);
            ActiveDodge.input(one, 1, 0, 0, 0.0F);
            check(!ActiveDodge.evading(one), "Canceled press never becomes a dodge");

            // Arrow used as the direct entity of an ownerless arrow source and later of an owned
            // one.
            net.minecraft.world.entity.projectile.arrow.Arrow arrowForDodge = EntityType.ARROW.create(level, EntitySpawnReason.COMMAND);
            try {
                // Melee, an ownerless arrow and a plain explosion: each must pass through without
                // input and be avoided once a dodge is active.
                for (DamageSource attack : List.of(two.damageSources().playerAttack(two),
                        two.damageSources().arrow(arrowForDodge, null),
                        new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                                .getOrThrow(DamageTypes.EXPLOSION)))) {
                    // Without input nothing is cancelled; perception alone grants no random dodge.
                    var ordinary = new LivingIncomingDamageEvent(
                            one, new DamageContainer(attack, 5.0F));
                    CombatEventBridge.onIncomingDamage(ordinary);
                    check(!ordinary.isCanceled(), "Perception no longer grants passive random dodge: " + attack);
                    // Clears dodge state between phases.
                    ActiveDodge.clear(one);

                    // A press alone.
                    ActiveDodge.input(one, 0, 0, 0, 0.0F);
                    check(!ActiveDodge.evading(one), "Press alone never evades");
                    // The release completes the pair and starts evasion at once.
                    ActiveDodge.input(one, 1, 1, 0, 0.0F);

                    // The next hit of the same source is cancelled.
                    var hit = new LivingIncomingDamageEvent(one, new DamageContainer(attack, 5.0F));
                    CombatEventBridge.onIncomingDamage(hit);
                    check(hit.isCanceled(), "Valid release immediately starts server evasion: " + attack);
                    // Clears so the next source starts fresh.
                    ActiveDodge.clear(one);
                }

                // Environmental damage bypasses an active dodge.
                ActiveDodge.input(one, 0, 0, 0, 0.0F);
                // Press then release arms a dodge that stays active through the environment loop
                // and the boss checks.
                ActiveDodge.input(one, 1, 0, 0, 0.0F);
                // Fall, lava, on fire, drowning and generic kill.
                for (DamageSource environment : List.of(one.damageSources().fall(), one.damageSources().lava(),
                        one.damageSources().onFire(), one.damageSources().drown(), one.damageSources().genericKill())) {
                    boolean untouched = true;
                    // 100 tries per source so any chance-based dodge would almost surely show up.
                    for (int i = 0; i < 100; i++) {
                        var hit = new LivingIncomingDamageEvent(one, new DamageContainer(environment, 5.0F));
                        CombatEventBridge.onIncomingDamage(hit);
                        // Any cancellation or changed amount turns the flag false.
                        untouched &= !hit.isCanceled() && hit.getAmount() == 5.0F;
                    }
                    check(untouched, "Environment cannot be dodged: " + environment);
                }

                // Bleeding-typed damage with an attacker still counts as undodgeable.
                check(!ModEffects.isDodgeableAttack(new DamageSource(level.registryAccess()
                                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ZelkovaStatusEffects.BLEEDING_DAMAGE), two)),
                        "Attributed bleeding remains unavoidable");
                check(!ModEffects.isDodgeableAttack(new DamageSource(level.registryAccess()
                                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(FerventEmotions.BURNING_DAMAGE), two)),
                        "Attributed burning remains unavoidable");
                check(!ModEffects.isDodgeableAttack(new DamageSource(level.registryAccess()
                                .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(DamageTypes.WITHER), two)),
                        "Attributed vanilla wither DOT remains unavoidable");
                // A projectile with an owner remains dodgeable, the contrasting case.
                check(ModEffects.isDodgeableAttack(two.damageSources().arrow(arrowForDodge, two)),
                        "Direct projectile still dodgeable");
                // Boss damage types marked unavoidable ignore the active dodge.
                for (ResourceKey<DamageType> bossType : List.of(PianistWaveDamage.TYPE,
                        ArgaliaBossEntity.WAVE_DAMAGE, ArgaliaBossEntity.ERUPTION_DAMAGE)) {
                    // Each boss damage type, attributed to the second player.
                    DamageSource source = new DamageSource(level.registryAccess()
                            .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(bossType), two);
                    var hit = new LivingIncomingDamageEvent(one, new DamageContainer(source, 5.0F));
                    CombatEventBridge.onIncomingDamage(hit);
                    // Not cancelled even though the dodge armed earlier is still active.
                    check(!hit.isCanceled(),
                            "Explicit unavoidable boss hit remains unavoidable during active dodge: " + bossType);
                }

                // Without perception the player is not eligible.
                one.removeEffect(ModEffects.PERCEPTION_ENHANCEMENT);
                check(!ActiveDodge.eligible(one), "No T1 perception means no active dodge");

                // Each combined passive keeps the active dodge.
                for (DeferredHolder<MobEffect, MobEffect> combined : List.of(
                        ModEffects.BLACK_SILENCE, ModEffects.RED_MIST, ModEffects.STANDING_ALONE)) {
                    // 100 ticks is plenty; eligibility is read immediately.
                    one.addEffect(new MobEffectInstance(combined, 100, 0));
                    check(ActiveDodge.eligible(one), "Each combined passive retains the same active dodge: "
                            + combined.getId());
                    // Removed so each passive is tested alone.
                    one.removeEffect(combined);
                }
                // A leftover perception effect together with the combined passive.
                one.addEffect(new MobEffectInstance(ModEffects.PERCEPTION_ENHANCEMENT, 100, 0));
                one.addEffect(new MobEffectInstance(ModEffects.STANDING_ALONE, 100, 0));
                check(ActiveDodge.eligible(one), "Xiao retains active dodge alongside a stale T1 effect");
                one.removeEffect(ModEffects.STANDING_ALONE);
            } finally {
                // Clears dodge state, discards the arrow and removes perception, then rederives
                // passives from stored data.
                ActiveDodge.clear(one);
                arrowForDodge.discard();
                one.removeEffect(ModEffects.PERCEPTION_ENHANCEMENT);
                AbilityManager.refreshPassives(one);
            }

            // Full reset.
            PlayerDataManager.reset(one);
            check(!one.hasEffect(ModEffects.PERCEPTION_ENHANCEMENT), "Reset removes perception buff");
            // Agility effect gone and both speeds back at baseline.
            check(!one.hasEffect(ModEffects.BASIC_AGILITY_ENHANCEMENT) &&
                    Math.abs(one.getAttributeValue(Attributes.MOVEMENT_SPEED) - baseSpeed) < 1.0E-6 &&
                    Math.abs(one.getAttributeValue(Attributes.ATTACK_SPEED) - attackSpeed) < 1.0E-6,
                    "Reset removes agility and restores speeds");

            // Two test fragments in the selected slot.
            one.getInventory().setItem(0, new ItemStack(ModItems.TEST_LIGHT_FRAGMENT.get(), 2));
            // Balance in the light_fragment currency, named directly.
            long beforeSupply = PlayerDataManager.get(one).balance("carmen:light_fragment");
            // +5000 per use.
            ModItems.TEST_LIGHT_FRAGMENT.get().use(level, one, InteractionHand.MAIN_HAND);
            check(PlayerDataManager.get(one).balance("carmen:light_fragment") == beforeSupply + 5_000L, "Test item grants exactly 5000");
            // 2 → 1 in survival.
            check(one.getMainHandItem().getCount() == 1, "Survival use consumes one test item");
            one.setGameMode(GameType.CREATIVE);
            ModItems.TEST_LIGHT_FRAGMENT.get().use(level, one, InteractionHand.MAIN_HAND);
            // Another +5000 (total +10000) with no consumption.
            check(PlayerDataManager.get(one).balance("carmen:light_fragment") == beforeSupply + 10_000L &&
                    one.getMainHandItem().getCount() == 1, "Creative use grants and retains item");
            // Balance set to Long.MAX_VALUE so any further grant would overflow.
            PlayerDataManager.set(one, CurrencyManager.add(CallOfCarmenPlayerData.empty(), "carmen:light_fragment", Long.MAX_VALUE));
            // MAX + 5000 does not fit in a long, so the use must be refused.
            ModItems.TEST_LIGHT_FRAGMENT.get().use(level, one, InteractionHand.MAIN_HAND);
            // Balance and item both unchanged.
            check(PlayerDataManager.get(one).balance("carmen:light_fragment") == Long.MAX_VALUE &&
                    one.getMainHandItem().getCount() == 1, "Overflow changes neither balance nor item");
        } finally {
            // Logout, forget and discard for both players so no per-player state lingers.
            AbilityManager.logout(one);
            AbilityManager.logout(two);
            PlayerDataManager.forget(one);
            PlayerDataManager.forget(two);
            one.discard();
            two.discard();
        }
    }

    /**
     * For each of three combined passives, checks the ten-point max-health bonus alongside Health
     * Boost, logout, save and load, cleansing and reset.
     */
    void verifyCombinedPassiveHealth(ServerLevel level) {
        // Ids without namespace; "carmen:" is prefixed for both the effect and the skill.
        for (String skill : List.of("black_silence", "red_mist", "standing_alone")) {
            // A new player per skill, plus a second one that receives the saved data.
            FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[T3-Health]"));
            FakePlayer restored = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[T3-Restored]"));
            // The effect shares the skill's id; orElseThrow ends the scenario if it is not
            // registered.
            var effect = BuiltInRegistries.MOB_EFFECT
                    .get(Identifier.parse("carmen:" + skill)).orElseThrow();
            try {
                // Max health before any modifier (20 for a vanilla player).
                float baseHealth = player.getMaxHealth();
                // Below maximum so a hidden heal would show.
                player.setHealth(13.0F);
                // Data holding the tested skill is installed directly, skipping purchase rules.
                PlayerDataManager.set(player, new CallOfCarmenPlayerData(1,
                        Map.of(), "carmen:fixer", Map.of(),
                        Map.of("carmen:" + skill, Map.of()), true, true));
                // Derives passives from that data.
                AbilityManager.refreshPassives(player);
                // With base 20: max 30, health still 13.
                check(player.getMaxHealth() == baseHealth + 10.0F
                                && player.getHealth() == 13.0F,
                        "T3 passive grants ten maximum health without healing or equipment: " + skill);

                // Vanilla Health Boost owns separate transient health and must
                // remain untouched. The renewing T3 effect must also retain one
                // stable skill modifier, including its recovered health, under repeated refresh.
                player.addEffect(new MobEffectInstance(MobEffects.HEALTH_BOOST, 1200));
                // Health set to the new maximum so any loss shows.
                player.setHealth(player.getMaxHealth());
                // Forty ticks of the effect's own server tick, with an empty callback, to exercise
                // its renewal.
                for (int tick = 0; tick < 40; tick++) {
                    player.getEffect(effect).tickServer(level, player, () -> {});
                }
                // Two refreshes: the bonus must remain one modifier.
                AbilityManager.refreshPassives(player);
                AbilityManager.refreshPassives(player);
                // With base 20: 20 + 10 from the skill + 4 from Health Boost I = 34, and health
                // still 34.
                check(player.getMaxHealth() == baseHealth + 14.0F
                                && player.getHealth() == baseHealth + 14.0F,
                        "T3 renewal keeps one health bonus alongside external Health Boost without losing health: " + skill);

                // Logout removes only the short-lived buff.
                AbilityManager.logout(player);
                // Logout removes the effect but max and health stay at 34, so the bonus follows
                // the skill rather than the effect.
                check(!player.hasEffect(effect)
                                && player.getMaxHealth() == baseHealth + 14.0F
                                && player.getHealth() == baseHealth + 14.0F,
                        "Logout clears short-lived buffs without truncating purchased maximum or current health: " + skill);

                // Player attachment and NBT save or load retains the health
                // modifier with the maximum health attribute.
                var storage = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
                // Saved after logout.
                player.saveWithoutId(storage);
                restored.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(),
                        storage.buildResult()));
                // Passives derived on the restored player from the loaded data.
                AbilityManager.refreshPassives(restored);
                // The restored player matches: 34 and 34.
                check(restored.getMaxHealth() == baseHealth + 14.0F
                                && restored.getHealth() == baseHealth + 14.0F,
                        "T3 maximum health and current health survive a player save round trip: " + skill);

                // Reapplies passives on the original.
                AbilityManager.refreshPassives(player);
                // Health 13, below max.
                player.setHealth(13.0F);
                // Removing the effect as a cleanse would.
                player.removeEffect(effect);
                AbilityManager.refreshPassives(player);
                // Max still 34, health still 13: no loss and no heal.
                check(player.getMaxHealth() == baseHealth + 14.0F
                                && player.getHealth() == 13.0F,
                        "Cleansing and renewing short-lived T3 buffs neither removes skill health nor heals: " + skill);

                // Resetting all skills clamps current health so that removing
                // the modifier cannot leave surplus health.
                player.setHealth(player.getMaxHealth());
                // Reset data replaces the stored progress before passives are rederived.
                PlayerDataManager.set(player, SkillManager.reset(PlayerDataManager.get(player), 50));
                AbilityManager.refreshPassives(player);
                // With base 20: 34 − 10 = 24 max, full health 34 clamped to 24, and Health Boost
                // stays.
                check(!player.hasEffect(effect)
                                && player.hasEffect(MobEffects.HEALTH_BOOST)
                                && player.getMaxHealth() == baseHealth + 4.0F
                                && player.getHealth() == baseHealth + 4.0F,
                        "Reset progress removes T3 health and clamps current health while preserving external Health Boost: " + skill);
            } finally {
                // Both players are logged out, stripped of effects, forgotten and discarded.
                for (FakePlayer subject : List.of(player, restored)) {
                    AbilityManager.logout(subject);
                    subject.removeAllEffects();
                    PlayerDataManager.forget(subject);
                    subject.discard();
                }
            }
        }
    }

    /**
     * Walks the call item's grant rules on a damaged player, the fragment gate on kills, the
     * transformation into the badge and delivery through the pending flag.
     */
    private void verifyCarmenCall(ServerLevel level) {
        var p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Carmen]"));
        // Marks the connection as client-loaded, as for a player that finished joining.
        p.connection.markClientLoaded();
        // Clears the invulnerable flag so the hurt calls below apply damage.
        p.setInvulnerable(false);
        // Unspawned zombie used as the killed hostile.
        var enemy = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        // Currency named directly rather than read from the catalog.
        var currency = "carmen:light_fragment";
        try {
            // Logging in alone grants nothing, and kills earn nothing before the call.
            p.setGameMode(GameType.SURVIVAL);
            // Real login event through the bus.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
            check(!CarmenBadgeEvents.hasCarmenItem(p), "Login grants no Carmen item");
            // A kill before the call must pay nothing.
            CombatEventBridge.onDeath(new LivingDeathEvent(enemy, p.damageSources().playerAttack(p)));
            check(PlayerDataManager.get(p).balance(currency) == 0L, "No fragments before receiving the call");

            // Damage taken fully by absorption is not health loss.
            var maxAbsorption = p.getAttribute(Attributes.MAX_ABSORPTION);
            // Max absorption raised so 20 absorption can actually be held.
            maxAbsorption.setBaseValue(20.0D);
            p.setAbsorptionAmount(20.0F);
            // 10 damage, fully absorbed: absorption 20 → 10, health stays 20.
            p.hurtServer(level, p.damageSources().generic(), 10.0F);
            check(p.getHealth() == 20.0F && p.getAbsorptionAmount() == 10.0F && !CarmenBadgeEvents.hasCarmenItem(p), "Absorbed damage is not health loss and cannot grant the call on either NeoForge API");
            // Absorption removed so later hits reach health.
            p.setAbsorptionAmount(0.0F);

            // invulnerableTime is cleared before each hit so the vanilla hurt cooldown does not
            // swallow it.
            p.invulnerableTime = 0;
            // 9 is one short of the threshold.
            p.hurtServer(level, p.damageSources().generic(), 9.0F);
            check(!CarmenBadgeEvents.hasCarmenItem(p), "Subthreshold damage grants no call");
            // Back to 20 after the 9-point hit left 11.
            p.setHealth(20.0F);
            p.invulnerableTime = 0;
            // Exactly 10 from 20 leaves the player alive at 10 and grants one call.
            p.hurtServer(level, p.damageSources().generic(), 10.0F);
            check(p.isAlive() && p.getInventory().countItem(ModItems.CARMEN_CALL.get()) == 1, "Survived exact threshold grants one call");

            // A carried call prevents a duplicate grant.
            p.setHealth(20.0F);
            p.invulnerableTime = 0;
            p.hurtServer(level, p.damageSources().generic(), 10.0F);
            // Still exactly one call after another qualifying hit.
            check(p.getInventory().countItem(ModItems.CARMEN_CALL.get()) == 1, "Carried call prevents duplicate grants");
            // Now the kill pays.
            CombatEventBridge.onDeath(new LivingDeathEvent(enemy, p.damageSources().playerAttack(p)));
            // Equal to the reward exactly because the balance was 0.
            check(PlayerDataManager.get(p).balance(currency) == CatalogLoader.current().balance().hostileKillReward(), "Call unlocks hostile kill rewards");

            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CARMEN_CALL.get()));
            // Balance replaced with 9 fragments.
            PlayerDataManager.set(p, CurrencyManager.add(CallOfCarmenPlayerData.empty(), currency, 9L));
            // Nine is one short of the cost.
            ModItems.CARMEN_CALL.get().use(level, p, InteractionHand.MAIN_HAND);
            // Item and balance unchanged.
            check(p.getMainHandItem().is(ModItems.CARMEN_CALL.get()) && PlayerDataManager.get(p).balance(currency) == 9L, "Nine fragments cannot transform or be spent");

            PlayerDataManager.set(p, CurrencyManager.add(CallOfCarmenPlayerData.empty(), currency, 10L));
            // Refresh updates the held item's model to the ready variant.
            CarmenBadgeEvents.refresh(p);
            check(Identifier.parse("carmen:carmen_call_ready").equals(p.getMainHandItem().get(DataComponents.ITEM_MODEL)), "Ten fragments enable outline model");
            // First use transforms.
            ModItems.CARMEN_CALL.get().use(level, p, InteractionHand.MAIN_HAND);
            // A second use simulates duplicate input.
            ModItems.CARMEN_CALL.get().use(level, p, InteractionHand.MAIN_HAND);
            // The repeated use finds a badge, so only one charge of 10 was taken: 10 → 0.
            check(p.getMainHandItem().is(ModItems.CARMEN_BADGE.get()) && PlayerDataManager.get(p).balance(currency) == 0L, "Transformation consumes exactly ten once");

            p.setHealth(20.0F);
            p.invulnerableTime = 0;
            // A qualifying hit while the badge is held.
            p.hurtServer(level, p.damageSources().generic(), 10.0F);
            // No call granted.
            check(p.getInventory().countItem(ModItems.CARMEN_CALL.get()) == 0, "Carried badge prevents call grant");

            // Clearing and filling all 36 main slots leaves no room for a call.
            p.getInventory().clearContent();
            for (int slot = 0; slot < 36; slot++) {
                p.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            p.setHealth(20.0F);
            p.invulnerableTime = 0;
            // A qualifying hit with no room sets the pending flag instead.
            p.hurtServer(level, p.damageSources().generic(), 10.0F);
            check(p.getData(ModAttachments.CARMEN_PENDING), "Full inventory queues earned call");
            // Opens slot 4.
            p.getInventory().setItem(4, ItemStack.EMPTY);
            // Refresh delivers the pending call into it and clears the flag.
            CarmenBadgeEvents.refresh(p);
            check(!p.getData(ModAttachments.CARMEN_PENDING) && p.getInventory().getItem(4).is(ModItems.CARMEN_CALL.get()), "Free slot delivers pending call");

            p.getInventory().clearContent();
            // 10 damage from 10 health is lethal.
            p.setHealth(10.0F);
            p.invulnerableTime = 0;
            p.hurtServer(level, p.damageSources().generic(), 10.0F);
            // Dead: no pending flag and no item.
            check(!p.isAlive() && !p.getData(ModAttachments.CARMEN_PENDING) && !CarmenBadgeEvents.hasCarmenItem(p), "Lethal threshold damage grants nothing");
        } finally {
            AbilityManager.logout(p);
            PlayerDataManager.forget(p);
            p.discard();
            enemy.discard();
        }
    }

    /**
     * For eight boss types, checks that the fifty-fragment reward needs the call flag and a real
     * player kill.
     */
    private void verifyBossFragmentRewards(ServerLevel level) {
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[Boss-Reward]"));
        // Three vanilla bosses and five of the mod's own.
        var types = List.of(EntityType.WITHER, EntityType.ENDER_DRAGON,
                EntityType.WARDEN, ModBossEntities.RED_MIST.get(),
                ModBossEntities.PIANIST.get(), ModBossEntities.ARGALIA.get(),
                ModBossEntities.YESOD.get(), ModBossEntities.ASSISTANT_LIBRARIAN.get());
        String currency = CatalogLoader.current().balance().killCurrency();
        try {
            for (var type : types) {
                // Created but not spawned; it is only the dying entity in the events.
                var boss = type.create(level, EntitySpawnReason.COMMAND);
                try {
                    // Per-boss baseline, since rewards accumulate across the loop.
                    long before = PlayerDataManager.get(player).balance(currency);
                    // Flag off: no reward.
                    player.setData(ModAttachments.CARMEN_CALLED, false);
                    CombatEventBridge.onDeath(new LivingDeathEvent(
                            boss, player.damageSources().playerAttack(player)));
                    check(PlayerDataManager.get(player).balance(currency) == before,
                            "Boss reward requires Carmen call: " + type);

                    // Flag on for the remaining cases.
                    player.setData(ModAttachments.CARMEN_CALLED, true);
                    var canceled = new LivingDeathEvent(boss,
                            player.damageSources().playerAttack(player));
                    // A cancelled event pays nothing.
                    canceled.setCanceled(true);
                    CombatEventBridge.onDeath(canceled);
                    // A non-player source pays nothing.
                    CombatEventBridge.onDeath(new LivingDeathEvent(
                            boss, player.damageSources().generic()));
                    check(PlayerDataManager.get(player).balance(currency) == before,
                            "Canceled/environmental boss deaths grant nothing: " + type);

                    CombatEventBridge.onDeath(new LivingDeathEvent(
                            boss, player.damageSources().playerAttack(player)));
                    // before + 50.
                    check(PlayerDataManager.get(player).balance(currency) == before + 50L,
                            "Boss kill grants exactly fifty fragments: " + type);
                } finally {
                    // Boss discarded before the next type.
                    boss.discard();
                }
            }
        } finally {
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Runs boss rewards, then checks stage 2 on entering the Nether, stage 3 on a player Wither
     * kill, persistence, and restoration from advancement and stats.
     */
    void verifyStages(ServerLevel level) {
        verifyBossFragmentRewards(level);
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Stage]"));
        // `other` is the control whose stages must stay locked.
        var other = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Stage-Other]"));
        // Unspawned Wither and an arrow for the projectile kill.
        var wither = EntityType.WITHER.create(level, EntitySpawnReason.COMMAND);
        var arrow = EntityType.ARROW.create(level, EntitySpawnReason.COMMAND);
        try {
            check(!PlayerDataManager.get(player).stageUnlocked(2)
                    && !PlayerDataManager.get(player).stageUnlocked(3), "New player stages locked");
            // Dimension change to the End.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(
                    player, Level.OVERWORLD, Level.END));
            check(!PlayerDataManager.get(player).stageUnlocked(2), "End does not unlock Nether stage");
            // Entering the Nether unlocks stage 2 for the entering player only.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(
                    player, Level.OVERWORLD, Level.NETHER));
            check(PlayerDataManager.get(player).stageUnlocked(2)
                    && !PlayerDataManager.get(other).stageUnlocked(2), "Nether event unlocks only entering player");

            var canceled = new LivingDeathEvent(wither, player.damageSources().playerAttack(player));
            // Cancelled death.
            canceled.setCanceled(true);
            CombatEventBridge.onDeath(canceled);
            check(!PlayerDataManager.get(player).stageUnlocked(3), "Canceled Wither death does not unlock");
            // Generic source.
            CombatEventBridge.onDeath(new LivingDeathEvent(wither, player.damageSources().generic()));
            check(!PlayerDataManager.get(player).stageUnlocked(3), "Environmental Wither death does not unlock");
            // An arrow owned by the player counts as a player kill.
            CombatEventBridge.onDeath(new LivingDeathEvent(wither, player.damageSources().arrow(arrow, player)));
            check(PlayerDataManager.get(player).stageUnlocked(3)
                    && !PlayerDataManager.get(other).stageUnlocked(3), "Player projectile Wither kill unlocks only killer");

            // Death copy.
            other.copyAttachmentsFrom(player, true);
            check(PlayerDataManager.get(other).equals(PlayerDataManager.get(player)), "Death copy preserves stage milestones");
            var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(output);
            // `other` is emptied before loading so equality can only come from the saved tag.
            PlayerDataManager.set(other, CallOfCarmenPlayerData.empty());
            other.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), output.buildResult()));
            check(PlayerDataManager.get(other).equals(PlayerDataManager.get(player)), "NBT retains unlocked stages");

            // Wipes stages so only the restore can bring them back.
            PlayerDataManager.set(player, CallOfCarmenPlayerData.empty());
            // The vanilla advancement for entering the Nether.
            var advancement = level.getServer().getAdvancements()
                    .get(Identifier.parse("minecraft:story/enter_the_nether"));
            // Grants every criterion, completing the advancement.
            for (String criterion : advancement.value().criteria().keySet()) {
                player.getAdvancements().getOrStartProgress(advancement).grantProgress(criterion);
            }
            // Records one Wither kill in vanilla stats.
            player.getStats().setValue(player, Stats.ENTITY_KILLED.get(EntityType.WITHER), 1);
            // Rebuilds milestones from that history.
            PlayerProgressEvents.restoreMilestones(player);
            check(PlayerDataManager.get(player).stageUnlocked(2)
                    && PlayerDataManager.get(player).stageUnlocked(3),
                    "Historical advancement and kill stat restore stages");
        } finally {
            AbilityManager.logout(player);
            AbilityManager.logout(other);
            PlayerDataManager.forget(player);
            PlayerDataManager.forget(other);
            wither.discard();
            arrow.discard();
            player.discard();
            other.discard();
        }
    }

    /**
     * Sends a purchase or shop request through the same handler network actions reach; adding 5 to
     * tickCount first means consecutive calls never share one tick count.
     */
    void action(FakePlayer player, String type, String id, int revision) {
        player.tickCount += 5;
        PlayerDataManager.handle(player, new NetworkHandler.Action(type, id, revision));
    }

    /**
     * Follows the gloves from mastery purchase through equipping, weapon summons and switches,
     * armor refresh, drop and toss protection, persistence and reset.
     */
    void verifyGloves(ServerLevel level) {
        // p buys and wears; clone receives the saved and copied data.
        var p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Gloves]"));
        var clone = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-GloveCopy]"));
        // Attachment flag meaning the gloves are worn.
        var equipped = ModAttachments.GLOVES_EQUIPPED;
        var master = "carmen:weapon_master";
        try {
            // Buy the prerequisites, then confirm a full inventory rejects
            // weapon mastery without charge or grant.
            var progress = CurrencyManager.add(CallOfCarmenPlayerData.empty()
                            .withMilestones(true, false),
                    "carmen:light_fragment", 1_000L);
            // Prerequisites are bought straight through SkillManager on the data, bypassing badge
            // and inventory checks.
            for (String id : List.of("carmen:basic_physical_enhancement",
                    "carmen:basic_agility_enhancement", "carmen:perception_enhancement")) {
                progress = SkillManager.purchase(CatalogLoader.current(), progress, id).data();
            }
            // Installed before the inventory is filled.
            PlayerDataManager.set(p, progress);
            // Fills all 36 main slots.
            for (int i = 0; i < 36; i++) {
                p.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            }
            // Badge in slot 0, inventory still full.
            p.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // Mastery grants a physical item, so a full inventory rejects it.
            action(p, "skill", master, CatalogLoader.revision());
            check(PlayerDataManager.get(p).equals(progress),
                    "Full bag rejects gloves without spending");

            // Slot 1 freed for the gloves.
            p.getInventory().setItem(1, ItemStack.EMPTY);
            // Armor and toughness baselines.
            double base = p.getAttributeValue(Attributes.ARMOR);
            double baseToughness = p.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            action(p, "skill", master, CatalogLoader.revision());
            // The gloves go to the only free slot.
            check(PlayerDataManager.get(p).hasSkill(master)
                            && p.getInventory().getItem(1).is(ModItems.BLACK_SILENCE_GLOVES.get()),
                    "Weapon master directly grants gloves");
            // Gloves in the backpack give nothing.
            check(!p.getData(equipped) && p.getAttributeValue(Attributes.ARMOR) == base
                            && p.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == baseToughness,
                    "Backpack gloves do not equip");
            // Moving them to the offhand equips them.
            p.setItemInHand(InteractionHand.OFF_HAND, p.getInventory().getItem(1));
            p.getInventory().setItem(1, ItemStack.EMPTY);
            GlovesEquipment.refresh(p);
            // +3 armor and +3 toughness.
            check(p.getData(equipped)
                            && p.getAttributeValue(Attributes.ARMOR) == base + 3.0D
                            && p.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == baseToughness + 3.0D,
                    "Space gloves equip with three armor and three toughness");
            // The badge is still in the main hand.
            check(!RolandWeaponManager.canOpen(p), "Wheel rejects ordinary main hand");
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Before the first summon an empty main hand may open the wheel.
            check(RolandWeaponManager.canOpen(p), "Wheel permits first empty hand summon");
            // The implemented mask is compared as an exact value, so one extra or one absent
            // weapon fails.
            check(RolandWeaponManager.availableMask() == 0x1ff,
                    "All nine model weapons are implemented");
            // Weapon mastery unlocks only some weapons; the rest need fire
            // suppression. Refusals may not spend or summon.
            check(RolandWeaponManager.unlockedMask(p) == 0x107,
                    "Master unlocks exactly Durandal, Wheels, Crystal and Zelkova");
            // The five weapons beyond mastery.
            for (String id : List.of("logic_atelier", "ranga_workshop", "mook_workshop",
                    "allas_workshop", "old_boys_workshop")) {
                // Each refused as "locked".
                check(RolandWeaponManager.select(p, id).equals("locked"),
                        "Server rejects weapon without fire suppression: " + id);
            }
            // An unknown id gives "unknown".
            check(RolandWeaponManager.select(p, "forged").equals("unknown"),
                    "Server rejects forged weapon ID");
            // Refusals leave the summon flag false and the hand empty.
            check(!p.getData(ModAttachments.ROLAND_SUMMONED) && p.getMainHandItem().isEmpty(),
                    "Rejected summons do not consume first summon or change inventory");

            // Fire suppression bought on the data directly.
            var firePurchase = SkillManager.purchase(CatalogLoader.current(),
                    PlayerDataManager.get(p), "carmen:fire_suppression");
            check(firePurchase.success(), "Runtime fire suppression purchase succeeds");
            PlayerDataManager.set(p, firePurchase.data());
            // The unlock mask now equals the full implemented mask.
            check(RolandWeaponManager.unlockedMask(p) == 0x1ff,
                    "Fire suppression unlocks all nine slots");
            // The purchase itself places nothing in hand.
            check(!p.getData(ModAttachments.ROLAND_SUMMONED) && p.getMainHandItem().isEmpty(),
                    "Buying fire suppression does not summon a weapon or consume first summon");

            // First summon: "success", Durandal in hand and the flag set.
            check(RolandWeaponManager.select(p, "durandal").equals("success")
                            && p.getMainHandItem().is(ModItems.DURANDAL.get())
                            && p.getData(ModAttachments.ROLAND_SUMMONED),
                    "First summon grants Durandal and persists history");
            // Holding the summoned weapon now allows the wheel.
            check(RolandWeaponManager.canOpen(p), "Durandal permits subsequent wheel access");
            // Reference to the current stack, to show the next selection replaces it.
            var previousWeapon = p.getMainHandItem();
            // Stray Durandal copies in slot 2 and on the cursor.
            p.getInventory().setItem(2, new ItemStack(ModItems.DURANDAL.get()));
            p.containerMenu.setCarried(new ItemStack(ModItems.DURANDAL.get()));
            // Reselecting yields a new main-hand stack and clears both strays while slot 3's stone
            // and the gloves stay.
            check(RolandWeaponManager.select(p, "durandal").equals("success")
                            && p.getMainHandItem() != previousWeapon
                            && p.getMainHandItem().is(ModItems.DURANDAL.get())
                            && p.getInventory().getItem(2).isEmpty()
                            && p.containerMenu.getCarried().isEmpty()
                            && p.getInventory().getItem(3).is(Items.STONE)
                            && p.getOffhandItem().is(ModItems.BLACK_SILENCE_GLOVES.get()),
                    "Switch replaces carried weapons and preserves ordinary items and gloves");

            var heldWeapon = p.getMainHandItem();
            // Offhand reference; identity checks prove the glove stack itself is left untouched.
            var glovesBeforePair = p.getOffhandItem();
            // A paired weapon still occupies only the main hand, with one item.
            check(RolandWeaponManager.select(p, "zelkova_workshop").equals("success")
                            && p.getMainHandItem().is(ModItems.ZELKOVA_WORKSHOP.get())
                            && p.getMainHandItem().getCount() == 1
                            && p.getOffhandItem() == glovesBeforePair,
                    "Zelkova switch produces one main-hand item and leaves exact offhand glove untouched");
            GlovesEquipment.refresh(p);
            // Gloves still worn with the same +3 and +3.
            check(p.getData(equipped)
                            && p.getAttributeValue(Attributes.ARMOR) == base + 3.0D
                            && p.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == baseToughness + 3.0D,
                    "Paired weapon preserves glove equipment, armor and toughness");
            check(RolandWeaponManager.canOpen(p), "Paired weapon permits subsequent wheel access");

            // Reselecting removes stray inventory and cursor copies without
            // touching the offhand glove.
            p.getInventory().setItem(2, new ItemStack(ModItems.ZELKOVA_WORKSHOP.get()));
            // A cursor copy as well.
            p.containerMenu.setCarried(new ItemStack(ModItems.ZELKOVA_WORKSHOP.get()));
            // Both strays cleared, gloves identical.
            check(RolandWeaponManager.select(p, "zelkova_workshop").equals("success")
                            && p.getInventory().getItem(2).isEmpty()
                            && p.containerMenu.getCarried().isEmpty()
                            && p.getOffhandItem() == glovesBeforePair,
                    "Paired reselect clears inventory and cursor copies without touching gloves");

            // An unknown id leaves Zelkova in hand.
            check(RolandWeaponManager.select(p, "forged").equals("unknown")
                            && p.getMainHandItem().is(ModItems.ZELKOVA_WORKSHOP.get()),
                    "Failed switch preserves paired weapon");
            // Switching back to Durandal.
            check(RolandWeaponManager.select(p, "durandal").equals("success")
                            && p.getMainHandItem().is(ModItems.DURANDAL.get())
                            && p.getOffhandItem() == glovesBeforePair,
                    "Paired weapon switches back to Durandal while keeping gloves");
            // Reference to the current Durandal.
            heldWeapon = p.getMainHandItem();
            // Same object after a failed switch.
            check(RolandWeaponManager.select(p, "forged").equals("unknown")
                            && p.getMainHandItem() == heldWeapon,
                    "Failed switch preserves current Durandal");

            // Saves the gloves.
            var offhandGlove = p.getOffhandItem();
            // Without gloves a switch answers "unavailable".
            p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            // The weapon object is kept.
            check(RolandWeaponManager.select(p, "durandal").equals("unavailable")
                            && p.getMainHandItem() == heldWeapon,
                    "Switch rechecks gloves and preserves weapon on rejection");
            // Gloves restored.
            p.setItemInHand(InteractionHand.OFF_HAND, offhandGlove);

            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // After the first summon an empty main hand no longer opens the wheel.
            check(!RolandWeaponManager.canOpen(p),
                    "Server rejects empty hand after first summon");

            // Slot 2 refilled with stone.
            p.getInventory().setItem(2, new ItemStack(Items.STONE, 64));
            // Badge in hand for the armor-refresh step.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // Armor modifier id in the gloves' namespace.
            var oldGloveArmor = Identifier.parse("carmen:black_silence_gloves");
            // Removes any modifier with that id, then adds +2 armor under it.
            p.getAttribute(Attributes.ARMOR).removeModifier(oldGloveArmor);
            p.getAttribute(Attributes.ARMOR).addTransientModifier(
                    new AttributeModifier(oldGloveArmor, 2.0D,
                            AttributeModifier.Operation.ADD_VALUE));
            // Five refreshes.
            for (int i = 0; i < 5; i++) GlovesEquipment.refresh(p);
            // Exactly +3 each: the +2 was replaced, and nothing stacks.
            check(p.getAttributeValue(Attributes.ARMOR) == base + 3.0D
                            && p.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == baseToughness + 3.0D,
                    "Refresh upgrades old glove armor and never stacks armor or toughness");

            // Mastery purchases are idempotent: a duplicate request spends
            // nothing and cannot create another physical object.
            var paid = PlayerDataManager.get(p);
            // Duplicate mastery request.
            action(p, "skill", master, CatalogLoader.revision());
            // Data identical.
            check(PlayerDataManager.get(p).equals(paid), "Duplicate purchase cannot spend again");

            // Copy reused for the drop, toss and unequip steps.
            ItemStack glove = p.getOffhandItem().copy();
            // Dropping is refused.
            check(!glove.onDroppedByPlayer(p), "Hotbar glove drop forbidden");
            // PASS, and the gloves are still worn.
            check(ModItems.BLACK_SILENCE_GLOVES.get().use(level, p, InteractionHand.OFF_HAND)
                            == InteractionResult.PASS && p.getData(equipped),
                    "Right click does not toggle or consume interaction");

            // Shield in the offhand, glove in the main hand.
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            p.setItemInHand(InteractionHand.MAIN_HAND, glove.copy());
            GlovesEquipment.refresh(p);
            // Back to baselines.
            check(p.getAttributeValue(Attributes.ARMOR) == base
                    && p.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == baseToughness,
                    "Unequip removes glove armor and toughness");
            // The main hand does not count as worn.
            check(!p.getData(equipped), "Main hand glove with offhand shield is not worn");
            // Back to badge in the main hand and glove in the offhand.
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CARMEN_BADGE.get()));
            p.setItemInHand(InteractionHand.OFF_HAND, glove.copy());
            GlovesEquipment.refresh(p);

            var output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            // Saved and loaded into the clone.
            p.saveWithoutId(output);
            clone.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), output.buildResult()));
            // The worn flag and the glove item survive.
            check(clone.getData(equipped) && GlovesEquipment.hasItem(clone), "NBT preserves equipped glove");
            // Summon flag, current weapon id and fire suppression survive.
            check(clone.getData(ModAttachments.ROLAND_SUMMONED)
                            && !clone.getData(ModAttachments.ROLAND_CURRENT_WEAPON).isEmpty()
                            && clone.getData(ModAttachments.ROLAND_CURRENT_WEAPON).equals(
                            p.getData(ModAttachments.ROLAND_CURRENT_WEAPON))
                            && PlayerDataManager.get(clone).hasSkill("carmen:fire_suppression"),
                    "NBT preserves summon history and fire suppression");
            // Death-style copy.
            clone.copyAttachmentsFrom(p, true);
            check(clone.getData(equipped), "Death copies equipment attachment");
            check(clone.getData(ModAttachments.ROLAND_SUMMONED)
                            && clone.getData(ModAttachments.ROLAND_CURRENT_WEAPON).equals(
                            p.getData(ModAttachments.ROLAND_CURRENT_WEAPON)),
                    "Death copies summon history and current weapon identity");

            // The name marks the copy so the retained stack can be identified.
            glove.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal("Retained glove"));
            // Offhand and slot 1 emptied so the glove exists only in the drop.
            p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            p.getInventory().setItem(1, ItemStack.EMPTY);
            // Drop entity holding the named glove.
            ItemEntity dropped = new ItemEntity(level, 0.0D, 0.0D, 0.0D, glove);
            ArrayList<ItemEntity> drops = new ArrayList<>();
            drops.add(dropped);
            // Death drops event through the bus.
            NeoForge.EVENT_BUS.post(new LivingDropsEvent(p, p.damageSources().generic(), drops, false));
            // Removed from drops and returned to slot 1 with its name.
            check(drops.isEmpty() && p.getInventory().getItem(1).getHoverName().getString().equals("Retained glove"),
                    "Death retains glove and components");

            // Slot 1 filled with stone: the inventory is full again.
            p.getInventory().setItem(1, new ItemStack(Items.STONE, 64));
            // Toss event for the same glove entity.
            var toss = new ItemTossEvent(dropped, p);
            // Handler called directly.
            GlovesEquipment.onToss(toss);
            // Refresh cannot deliver with no room.
            GlovesEquipment.refresh(p);
            // Cancelled, and queued once.
            check(toss.isCanceled() && p.getData(ModAttachments.RETURNED_GLOVES).size() == 1,
                    "Full bag cursor toss safely queued");
            p.getInventory().setItem(1, ItemStack.EMPTY);
            // Freed slot; refresh returns the glove.
            GlovesEquipment.refresh(p);
            check(p.getInventory().getItem(1).is(ModItems.BLACK_SILENCE_GLOVES.get()),
                    "Queued glove returns to inventory");

            // Equipped again for the reset check.
            p.setItemInHand(InteractionHand.OFF_HAND, p.getInventory().getItem(1));
            p.getInventory().setItem(1, ItemStack.EMPTY);
            GlovesEquipment.refresh(p);
            // Reset, with the data replaced.
            PlayerDataManager.set(p, SkillManager.reset(PlayerDataManager.get(p), 50));
            GlovesEquipment.refresh(p);
            // No longer worn, baselines restored.
            check(!p.getData(equipped)
                    && p.getAttributeValue(Attributes.ARMOR) == base
                    && p.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == baseToughness,
                    "Reset disables glove armor and toughness");
            // Mask 0 and no wheel.
            check(RolandWeaponManager.unlockedMask(p) == 0 && !RolandWeaponManager.canOpen(p),
                    "Reset removes every weapon unlock and wheel access");
        } finally {
            AbilityManager.logout(p);
            AbilityManager.logout(clone);
            PlayerDataManager.forget(p);
            p.discard();
            clone.discard();
        }
    }

    /**
     * For each Roland weapon, checks drop and toss protection, the paired display snapshot, stack
     * and durability rules, use behaviour, and melee damage with and without the physical
     * enhancement.
     */
    void verifyModelWeapons(ServerLevel level) {
        // Each weapon gets its own player and target.
        for (DeferredItem<Item> item : ModItems.ROLAND_WEAPONS.values()) {
            // The fake player never charges its attack, so report full
            // attack strength and isolate the item's contribution.
            var p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Weapon]")) {
                // Holding the scale at 1.0 is what lets the damage checks below expect exactly 1
                // and 1.2.
                @Override
                public float getAttackStrengthScale(float particleProgress) {
                    return 1.0F;
                }
            };
            // Unspawned cow.
            Cow target = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
            try {
                ItemStack weapon = new ItemStack(item.get());
                // The item string only labels messages.
                String name = weapon.getItem().toString();
                // Q and Ctrl-Q drops refused.
                check(!weapon.onDroppedByPlayer(p), name + " rejects Q and Ctrl-Q drops");
                // Named copy for the toss and return.
                ItemStack protectedCopy = weapon.copy();
                protectedCopy.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                        net.minecraft.network.chat.Component.literal("Protected weapon"));
                // Full inventory.
                for (int slot = 0; slot < 36; slot++) {
                    p.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                }
                // Toss posted through the bus, so every registered handler takes part.
                var toss = new ItemTossEvent(new ItemEntity(level, 0.0D, 0.0D, 0.0D, protectedCopy), p);
                NeoForge.EVENT_BUS.post(toss);
                // Refresh runs the return queue; with no room the item stays queued.
                GlovesEquipment.refresh(p);
                // Weapons share the gloves' return queue.
                check(toss.isCanceled() && p.getData(ModAttachments.RETURNED_GLOVES).size() == 1,
                        name + " cursor toss is retained with a full inventory");
                // Slot 0 opened.
                p.getInventory().setItem(0, ItemStack.EMPTY);
                // Two refreshes: the second must not create another copy.
                GlovesEquipment.refresh(p);
                GlovesEquipment.refresh(p);
                // ItemStack.matches compares item, count and components, so the name must survive
                // the trip.
                check(ItemStack.matches(p.getInventory().getItem(0), protectedCopy)
                                && p.getData(ModAttachments.RETURNED_GLOVES).isEmpty(),
                        name + " returns once with components intact");

                // A plain stone toss must not be cancelled.
                var ordinaryToss = new ItemTossEvent(new ItemEntity(
                        level, 0.0D, 0.0D, 0.0D, new ItemStack(Items.STONE)), p);
                NeoForge.EVENT_BUS.post(ordinaryToss);
                check(!ordinaryToss.isCanceled(), "Ordinary items remain droppable");
                // Cleared for the use and attack steps.
                p.getInventory().clearContent();

                if (weapon.getItem() instanceof PairedModelWeaponItem paired) {
                    // Expected secondary model per paired weapon id; any other id throws and ends
                    // this scenario.
                    String secondary = switch (RolandWeaponManager.weaponId(weapon)) {
                        case "durandal" -> "durandal_sheath";
                        case "crystal_atelier" -> "crystal_left";
                        case "logic_atelier" -> "logic_revolver";
                        case "ranga_workshop" -> "ranga_gauntlet";
                        case "mook_workshop" -> "mook_sheath";
                        case "zelkova_workshop" -> "zelkova_workshop_hammer";
                        default -> throw new IllegalStateException("Unexpected paired weapon");
                    };
                    // Copy proving the original is untouched.
                    var original = weapon.copy();
                    ItemStack display = paired.secondaryDisplayStack(weapon);
                    // Original unchanged, and the display is a separate stack of the same item
                    // with model carmen:<secondary>.
                    check(ItemStack.matches(weapon, original)
                                    && display != weapon
                                    && display.is(weapon.getItem())
                                    && display.get(DataComponents.ITEM_MODEL).equals(
                                    Identifier.fromNamespaceAndPath("carmen", secondary)),
                            "Second weapon is an isolated model snapshot, not another registered weapon");
                    // These part names are not registered items.
                    check(BuiltInRegistries.ITEM.getOptional(Identifier.parse("carmen:zelkova_workshop_hammer")).isEmpty()
                                    && BuiltInRegistries.ITEM.getOptional(Identifier.parse("carmen:zelkova_workshop_axe")).isEmpty()
                                    && BuiltInRegistries.ITEM.getOptional(Identifier.parse("carmen:durandal_sheath")).isEmpty(),
                            "Pair components are model resources only, not separate item registrations");
                }

                // Single stack, not damageable.
                check(weapon.getMaxStackSize() == 1 && !weapon.isDamageableItem(),
                        name + " is single-stack without durability rules");
                // Has the weapon component.
                check(weapon.has(DataComponents.WEAPON), name + " has melee weapon component");

                p.setItemInHand(InteractionHand.MAIN_HAND, weapon);
                // Wheels and Allas start their own right-click action, returning CONSUME, and must
                // be released afterwards.
                if (weapon.is(ModItems.WHEELS_INDUSTRY.get())) {
                    check(weapon.getItem().use(level, p, InteractionHand.MAIN_HAND)
                                    == InteractionResult.CONSUME
                                    && WheelsGuard.isGuarding(p), "Wheels starts its dedicated main-hand guard");
                    // Ends the guard.
                    p.releaseUsingItem();
                } else if (weapon.is(ModItems.ALLAS_WORKSHOP.get())) {
                    check(weapon.getItem().use(level, p, InteractionHand.MAIN_HAND)
                                    == InteractionResult.CONSUME && AllasCharge.isCharging(p),
                            "Allas starts its dedicated main-hand accelerating charge");
                    p.releaseUsingItem();
                } else {
                    // Every other weapon passes.
                    check(weapon.getItem().use(level, p, InteractionHand.MAIN_HAND)
                                    == InteractionResult.PASS,
                            name + " leaves vanilla item use to PASS; finite right-click abilities use ActionController");
                }

                // Adds the weapon's main-hand modifiers to the player by hand so the attribute
                // reflects the held weapon.
                weapon.forEachModifier(EquipmentSlot.MAINHAND,
                        (attribute, modifier) -> p.getAttribute(attribute).addTransientModifier(modifier));
                // A player's attack damage starts at 1.0, so the weapon must leave the total at
                // 1.0 instead of adding a point.
                check(p.getAttributeValue(Attributes.ATTACK_DAMAGE) == 1.0D,
                        name + " total base attack damage is one, not one extra");

                float health = target.getHealth();
                // Attack at full strength.
                p.attack(target);
                // null means no timed action claims this weapon.
                var timed = WeaponActionRegistry.find(weapon);
                // Expected: lose 1 without a timed action, 0 with one.
                check(Math.abs(target.getHealth() - (health - (timed == null ? 1 : 0))) < 1.0E-5,
                        name + " uses ordinary melee or blocks immediate timed-action damage");

                // Buys physical enhancement with 100 fragments through SkillManager and installs
                // the data.
                PlayerDataManager.set(p, SkillManager.purchase(CatalogLoader.current(),
                        CurrencyManager.add(CallOfCarmenPlayerData.empty(), "carmen:light_fragment", 100L),
                        "carmen:basic_physical_enhancement").data());
                // Applies the effect.
                AbilityManager.refresh(p);
                // Clears the hurt cooldown so the second hit counts.
                target.invulnerableTime = 0;
                health = target.getHealth();
                p.attack(target);
                // 1 × 1.2 = 1.2 without a timed action; 0 with one.
                check(Math.abs(target.getHealth() - (health - (timed == null ? 1.2F : 0.0F))) < 1.0E-5,
                        name + " respects enhancement or keeps blocking immediate timed-action damage");
            } finally {
                AbilityManager.logout(p);
                PlayerDataManager.forget(p);
                p.discard();
                target.discard();
            }
        }
    }

    /**
     * Unlocks every wheel entry and checks every ordered pair of switches.
     */
    void verifyAllWeaponSwitches(ServerLevel level) {
        var p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-AllWeapons]"));
        try {
            // Unlock all nine wheel entries, then preload multiple old
            // weapon copies. Switching may end only with the requested copy.
            var data = CurrencyManager.add(
                    CallOfCarmenPlayerData.empty().withMilestones(true, false),
                    "carmen:light_fragment", 1_000L);
            // Five purchases unlock all entries.
            for (String skill : List.of("carmen:basic_physical_enhancement",
                    "carmen:basic_agility_enhancement", "carmen:perception_enhancement",
                    "carmen:weapon_master", "carmen:fire_suppression")) {
                var purchase = SkillManager.purchase(CatalogLoader.current(), data, skill);
                // Each must succeed.
                check(purchase.success(), "Switch fixture purchases " + skill);
                data = purchase.data();
            }
            PlayerDataManager.set(p, data);
            // Identity reference for the gloves.
            ItemStack gloves = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
            p.setItemInHand(InteractionHand.OFF_HAND, gloves);
            GlovesEquipment.refresh(p);
            // Canonical id list.
            var ids = RolandWeapons.IDS;
            // Registry keys equal the id list as sets.
            check(ModItems.ROLAND_WEAPONS.keySet().equals(new java.util.HashSet<>(ids)),
                    "Registry exactly covers nine wheel entries");
            // Display parts are not registered.
            for (String part : List.of("crystal_left", "crystal_right", "logic_revolver",
                    "logic_shotgun", "ranga_dagger", "ranga_gauntlet", "mook_katana",
                    "mook_sheath", "zelkova_workshop_axe", "zelkova_workshop_hammer")) {
                check(BuiltInRegistries.ITEM.getOptional(
                                Identifier.fromNamespaceAndPath("carmen", part)).isEmpty(),
                        part + " is display-only");
            }
            for (String from : ids) {
                // Clears the summon flag and hand so each id can be a first summon.
                p.setData(ModAttachments.ROLAND_SUMMONED, false);
                p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                check(RolandWeaponManager.select(p, from).equals("success")
                                && p.getData(ModAttachments.ROLAND_SUMMONED),
                        from + " can be the first summon");
                // Includes switching to the same id.
                for (String to : ids) {
                    // Old copies in hand, in slot 2 and on the cursor.
                    ItemStack old = new ItemStack(ModItems.ROLAND_WEAPONS.get(from).get());
                    p.setItemInHand(InteractionHand.MAIN_HAND, old);
                    p.getInventory().setItem(2, old.copy());
                    p.containerMenu.setCarried(old.copy());
                    // 17 stones as an unrelated stack whose count must survive.
                    p.getInventory().setItem(3, new ItemStack(Items.STONE, 17));
                    // Queue holds an old weapon copy and a glove copy.
                    p.setData(ModAttachments.RETURNED_GLOVES,
                            List.of(old.copy(), gloves.copy()));
                    // Success leaves one requested weapon in hand, no strays, 17 stones, the same
                    // glove object, a queue down to the glove alone, and wheel access.
                    check(RolandWeaponManager.select(p, to).equals("success")
                                    && p.getMainHandItem().is(ModItems.ROLAND_WEAPONS.get(to).get())
                                    && p.getMainHandItem().getCount() == 1
                                    && p.getInventory().getItem(2).isEmpty()
                                    && p.containerMenu.getCarried().isEmpty()
                                    && p.getInventory().getItem(3).getCount() == 17
                                    && p.getOffhandItem() == gloves
                                    && p.getData(ModAttachments.RETURNED_GLOVES).size() == 1
                                    && p.getData(ModAttachments.RETURNED_GLOVES).getFirst()
                                    .is(gloves.getItem())
                                    && RolandWeaponManager.canOpen(p),
                            from + " -> " + to + " replaces all old copies and preserves gloves");
                    // Empties the queue.
                    p.setData(ModAttachments.RETURNED_GLOVES, List.of());
                }
            }
            GlovesEquipment.refresh(p);
            // A player's armor and toughness start at 0, so 3.0 is the gloves' bonus alone.
            check(p.getOffhandItem() == gloves && p.getAttributeValue(Attributes.ARMOR) == 3.0D
                            && p.getAttributeValue(Attributes.ARMOR_TOUGHNESS) == 3.0D,
                    "All pair and single switches preserve glove armor and toughness");
        } finally {
            AbilityManager.logout(p);
            PlayerDataManager.forget(p);
            p.discard();
        }
    }

    /**
     * Checks the book's dedicated accessory slot, its 30-fragment purchase rules and that only the
     * active functional slot enables its HUD.
     */
    private void verifyAbnormalityBook(ServerLevel level) {
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-AbBook]"));
        try {
            player.connection.markClientLoaded();
            player.setGameMode(GameType.SURVIVAL);
            // Curios inventory for the player.
            var inventory = CuriosApi.getCuriosInventory(player).orElseThrow();
            inventory.loadDatapacks();
            String slotId = "abnormality_book";
            // Handler for the dedicated slot type.
            var slot = inventory.getStacksHandler(slotId).orElseThrow();
            ItemStack book = new ItemStack(ModItems.ABNORMALITY_BOOK.get());
            // SlotContext fields: slot id, entity, index 0, not cosmetic, visible.
            var slotContext = new SlotContext(slotId, player, 0, false, true);
            // One slot, stack size one, book valid, stone invalid.
            check(slot.getSlots() == 1 && book.getMaxStackSize() == 1
                            && CuriosApi.isStackValid(slotContext, book)
                            && !CuriosApi.isStackValid(slotContext, new ItemStack(Items.STONE)),
                    "Abnormality Book has a dedicated one-item slot that rejects unrelated items");
            // The book is refused by other accessory slot types.
            for (String other : List.of("mask", "cape", "bracelet", "belt", "tool_abnormality")) {
                check(!CuriosApi.isStackValid(new SlotContext(other, player, 0, false, true), book),
                        "Abnormality Book cannot occupy another accessory slot: " + other);
            }

            // The book costs thirty fragments; rejected purchases charge nothing.
            String money = "carmen:light_fragment";
            String product = "carmen:abnormality_book";
            // Badge required for the shop.
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // 29 fragments.
            PlayerDataManager.set(player, CurrencyManager.add(
                    CallOfCarmenPlayerData.empty(), money, 29L));
            // One short.
            action(player, "shop", product, CatalogLoader.revision());
            check(PlayerDataManager.get(player).balance(money) == 29L
                            && player.getInventory().countItem(ModItems.ABNORMALITY_BOOK.get()) == 0,
                    "Book purchase rejects insufficient funds without charging");

            // +1 → 30.
            PlayerDataManager.set(player, CurrencyManager.add(
                    PlayerDataManager.get(player), money, 1L));
            // Fills slots 1–35.
            for (int i = 1; i < 36; i++) {
                player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            }
            // Full inventory.
            action(player, "shop", product, CatalogLoader.revision());
            check(PlayerDataManager.get(player).balance(money) == 30L,
                    "A full inventory rejects the book without a charge");

            // Slot 1 freed.
            player.getInventory().setItem(1, ItemStack.EMPTY);
            action(player, "shop", product, CatalogLoader.revision());
            // 30 − 30 = 0 and one book.
            check(PlayerDataManager.get(player).balance(money) == 0L
                            && player.getInventory().countItem(ModItems.ABNORMALITY_BOOK.get()) == 1,
                    "A player without skills buys one Abnormality Book for exactly thirty fragments");
            // A book in the backpack gives no HUD stack.
            check(AbnormalityBook.equippedStack(player).isEmpty(),
                    "A book in the backpack cannot enable its equipment HUD");

            // Only the active dedicated slot enables the HUD.
            slot.getStacks().setStackInSlot(0,
                    player.getInventory().removeItemNoUpdate(1));
            // Once in the functional slot it is returned for the HUD.
            check(AbnormalityBook.equippedStack(player).is(ModItems.ABNORMALITY_BOOK.get()),
                    "The equipped functional book is available to the HUD");
            // Deactivating the slot.
            inventory.setSlotActive(slotId, 0, false);
            check(AbnormalityBook.equippedStack(player).isEmpty(),
                    "A disabled book slot cannot enable the HUD");
            // Reactivated for the cosmetic case.
            inventory.setSlotActive(slotId, 0, true);

            // Functional slot emptied; the book sits only in the cosmetic slot.
            slot.getStacks().setStackInSlot(0, ItemStack.EMPTY);
            slot.getCosmeticStacks().setStackInSlot(0, book);
            check(AbnormalityBook.equippedStack(player).isEmpty(),
                    "Cosmetic storage and unequipped books cannot enable the HUD");
        } finally {
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    /**
     * Runs the other equipment verifiers in a set order, then for each protected item checks
     * transfers, refused drops with client resync, the return queue, death drops and clone
     * handling.
     */
    void verifySoulboundItems(ServerLevel level) {
        // Runs before the verifiers that share the report.
        verifyAbnormalityBook(level);
        new RuntimeAbnormalityBookVerification(report).verify(level);
        new RuntimeBlackSilenceEquipmentVerification(report).verifyCurios(level);
        new RuntimeRolandOutfitVerification(report).verify(level);
        new RuntimeMimicryArmorVerification(report).verify(level);
        RuntimeArmorEquipmentVerification.verifyWigs(report, level);
        RuntimeArmorEquipmentVerification.verifyLibraryOutfits(report, level);
        RuntimeArmorEquipmentVerification.verifyKaliOutfits(report, level);
        RuntimeArmorEquipmentVerification.verifyCharacterOutfits(report, level);
        new RuntimeLiuCoatVerification(report).verify(level);
        new RuntimeFluorescentBraceletVerification(report).verify(level);
        new RuntimeCravingHeartVerification(report).verify(level);
        new RuntimePianistProgressionVerification(report).verify(level);
        // Reset rules for every exclusive item.
        verifyExclusiveReset(level);
        // One skill weapon per route.
        verifySkillWeaponEquipment(level, "carmen:kali", ModItems.MIMICRY.get());
        verifySkillWeaponEquipment(level, "carmen:liu_association", ModItems.LONG_SHENG_JIU_ZI.get());
        verifySkillWeaponEquipment(level, "carmen:yang_bismok", ModItems.YANG_SWORD.get());
        verifyLiuFireImmunity(level);
        new RuntimeFerventEmotionsVerification(report).verify(level);
        new RuntimeXiaoEgoVerification(report).verify(level);
        // Roland weapons plus the three skill weapons, the gloves and the mask.
        var items = new ArrayList<DeferredItem<Item>>(ModItems.ROLAND_WEAPONS.values());
        items.add(ModItems.MIMICRY);
        items.add(ModItems.LONG_SHENG_JIU_ZI);
        items.add(ModItems.YANG_SWORD);
        items.add(ModItems.BLACK_SILENCE_GLOVES);
        items.add(ModItems.BLACK_SILENCE_MASK);
        for (var item : items) {
            // Fresh players per item.
            var p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Bound]"));
            var clone = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-BoundCopy]"));
            try {
                // Named so matches() detects any component loss.
                var expected = new ItemStack(item.get());
                expected.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                        net.minecraft.network.chat.Component.literal("Soulbound test"));
                // Menu transfer checks first.
                verifyBoundTransfers(p, expected);
                // Mirror of what a client would hold.
                var clientSlots = new ArrayList<ItemStack>();
                // The synchronizer writes initial data and slot changes into the mirror; carried
                // and data changes are ignored.
                p.inventoryMenu.setSynchronizer(new net.minecraft.world.inventory.ContainerSynchronizer() {
                    @Override
                    public void sendInitialData(net.minecraft.world.inventory.AbstractContainerMenu menu,
                                                java.util.List<ItemStack> slots, ItemStack carried,
                                                int[] data) {
                        clientSlots.clear();
                        // Copies, so later server changes cannot alter the mirror.
                        slots.forEach(stack -> clientSlots.add(stack.copy()));
                    }

                    @Override
                    public void sendSlotChange(net.minecraft.world.inventory.AbstractContainerMenu menu,
                                               int slot, ItemStack stack) {
                        clientSlots.set(slot, stack.copy());
                    }

                    @Override
                    public void sendCarriedChange(net.minecraft.world.inventory.AbstractContainerMenu menu,
                                                  ItemStack stack) {
                    }

                    @Override
                    public void sendDataChange(net.minecraft.world.inventory.AbstractContainerMenu menu,
                                               int slot, int data) {
                    }

                    @Override
                    public net.minecraft.world.inventory.RemoteSlot createSlot() {
                        // No remote-slot tracking.
                        return net.minecraft.world.inventory.RemoteSlot.PLACEHOLDER;
                    }
                });
                // Selected hotbar index.
                int selected = p.getInventory().getSelectedSlot();
                // Menu index for that slot, used to read the mirror.
                int menuSlot = p.inventoryMenu.findSlot(p.getInventory(), selected).orElseThrow();
                // A refused drop must keep the server item and resync the
                // client's predicted slot.
                for (GameType mode : List.of(GameType.SURVIVAL, GameType.CREATIVE)) {
                    p.setGameMode(mode);
                    p.setItemInHand(InteractionHand.MAIN_HAND, expected.copy());
                    // false drops one item, true the whole stack.
                    for (boolean whole : new boolean[] {false, true}) {
                        // Empties the mirrored slot as a client would after predicting the drop,
                        // so only a resync can refill it.
                        clientSlots.set(menuSlot, ItemStack.EMPTY);
                        p.drop(whole);
                        // Server hand unchanged, mirror repaired, nothing queued.
                        check(ItemStack.matches(p.getMainHandItem(), expected)
                                        && ItemStack.matches(clientSlots.get(menuSlot), expected)
                                        && p.getData(ModAttachments.RETURNED_GLOVES).isEmpty(),
                                item.get() + " " + mode + " drop keeps original and repairs client prediction: " + whole);
                    }
                    // Clear, then fill.
                    p.getInventory().clearContent();
                    for (int slot = 0; slot < 36; slot++) {
                        p.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                    }
                    // Drop with a full inventory.
                    p.drop(expected.copy(), true);
                    // No room, so it stays queued.
                    SoulboundItems.returnPending(p);
                    check(p.getData(ModAttachments.RETURNED_GLOVES).size() == 1,
                            item.get() + " " + mode + " full inventory cannot destroy a queued bound item");
                    // Selected slot opened.
                    p.getInventory().setItem(selected, ItemStack.EMPTY);
                    // The return fills it.
                    SoulboundItems.returnPending(p);
                    // Main hand and mirror both match.
                    check(ItemStack.matches(p.getMainHandItem(), expected)
                                    && ItemStack.matches(clientSlots.get(menuSlot), expected),
                            "Deferred return synchronizes original components");
                }
                p.getInventory().clearContent();
                // A protected stack and a stone.
                var drops = new ArrayList<ItemEntity>();
                drops.add(new ItemEntity(level, 0, 0, 0, expected.copy()));
                drops.add(new ItemEntity(level, 0, 0, 0, new ItemStack(Items.STONE)));
                NeoForge.EVENT_BUS.post(new LivingDropsEvent(
                        p, p.damageSources().generic(), drops, false));
                // Only the stone remains.
                check(drops.size() == 1 && drops.getFirst().getItem().is(Items.STONE),
                        "Death removes only protected items from drops");

                // Clone event with death true.
                var cloneEvent = new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(clone, p, true);
                // Posted twice; the second must not add another copy.
                NeoForge.EVENT_BUS.post(cloneEvent);
                NeoForge.EVENT_BUS.post(cloneEvent);
                // Counts matching stacks across the whole container.
                int count = 0;
                for (int slot = 0; slot < clone.getInventory().getContainerSize(); slot++) {
                    if (ItemStack.matches(clone.getInventory().getItem(slot), expected)) count++;
                }
                check(count == 1,
                        "Death clone preserves bound item components without duplication");
            } finally {
                AbilityManager.logout(p);
                AbilityManager.logout(clone);
                PlayerDataManager.forget(p);
                PlayerDataManager.forget(clone);
                p.discard();
                clone.discard();
            }
        }
    }

    /**
     * Chest-menu transfers: shift-click, hotbar swap, offhand swap, cursor, drag, crafting grid
     * and bundle must all keep the bound item out of storage, while stone still moves.
     */
    private void verifyBoundTransfers(FakePlayer p, ItemStack expected) {
        // 27-slot container behind a three-row chest menu; menu slots 0–26 are the chest.
        var storage = new net.minecraft.world.SimpleContainer(27);
        var menu = net.minecraft.world.inventory.ChestMenu.threeRows(1, p.getInventory(), storage);
        var pickup = net.minecraft.world.inventory.ContainerInput.PICKUP;
        // Menu index of hotbar slot 0.
        int hotbar = menu.findSlot(p.getInventory(), 0).orElseThrow();
        p.getInventory().setSelectedSlot(0);

        // Bound copy in hotbar 0.
        p.getInventory().setItem(0, expected.copy());
        // Shift-click.
        menu.clicked(hotbar, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, p);
        check(storage.isEmpty() && ItemStack.matches(p.getInventory().getItem(0), expected),
                "Shift cannot export " + expected);

        // SWAP button 0 swaps chest slot 0 with hotbar slot 0.
        menu.clicked(0, 0, net.minecraft.world.inventory.ContainerInput.SWAP, p);
        check(storage.isEmpty() && ItemStack.matches(p.getInventory().getItem(0), expected),
                "Hotbar swap cannot export bound item");

        // Copy in the offhand.
        p.setItemInHand(InteractionHand.OFF_HAND, expected.copy());
        // Button 40 is the offhand swap.
        menu.clicked(0, 40, net.minecraft.world.inventory.ContainerInput.SWAP, p);
        check(storage.isEmpty() && ItemStack.matches(p.getOffhandItem(), expected),
                "Offhand swap cannot export bound item");

        // Picks up from the hotbar, then clicks chest slot 0.
        menu.clicked(hotbar, 0, pickup, p);
        menu.clicked(0, 0, pickup, p);
        // The cursor still holds it.
        check(storage.isEmpty() && ItemStack.matches(menu.getCarried(), expected),
                "Cursor cannot place bound item in chest");

        var drag = net.minecraft.world.inventory.ContainerInput.QUICK_CRAFT;
        // Drag: buttons 0, 1 and 2 start outside the slots, add chest slot 0, and end.
        menu.clicked(-999, 0, drag, p);
        menu.clicked(0, 1, drag, p);
        menu.clicked(-999, 2, drag, p);
        check(storage.isEmpty() && ItemStack.matches(menu.getCarried(), expected),
                "Drag cannot export bound item");
        // Set down in hotbar slot 0.
        menu.clicked(hotbar, 0, pickup, p);
        check(menu.getCarried().isEmpty()
                        && ItemStack.matches(p.getInventory().getItem(0), expected),
                "Personal inventory placement remains available");

        // Inventory menu slot 1 is the first crafting-grid input.
        int crafting = 1;
        // Cursor copy clicked into the grid.
        p.inventoryMenu.setCarried(expected.copy());
        p.inventoryMenu.clicked(crafting, 0, pickup, p);
        // The grid stays empty.
        check(p.inventoryMenu.getSlot(crafting).getItem().isEmpty()
                        && ItemStack.matches(p.inventoryMenu.getCarried(), expected),
                "Crafting grid cannot hold bound items");
        // Cursor cleared.
        p.inventoryMenu.setCarried(ItemStack.EMPTY);

        // Empty mutable bundle.
        var bundle = new net.minecraft.world.item.component.BundleContents.Mutable(
                net.minecraft.world.item.component.BundleContents.EMPTY);
        var bundled = expected.copy();
        // tryInsert returns the count taken: 0, with the stack unchanged.
        check(bundle.tryInsert(bundled) == 0 && ItemStack.matches(bundled, expected),
                "Bundle cannot absorb bound item");

        // Plain stone.
        p.getInventory().setItem(0, new ItemStack(Items.STONE));
        menu.clicked(hotbar, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE, p);
        // The stone reaches chest slot 0.
        check(storage.getItem(0).is(Items.STONE),
                "Ordinary items can still move to storage");
        // Cleared.
        p.getInventory().clearContent();
    }

    /**
     * For one skill and its weapon: full-inventory refusal, a single grant and charge, enchanting
     * and anvil refusal, reset requirements, refunds, relearning and reuse of an existing copy;
     * two skills hand on to the invitation checks.
     */
    private void verifySkillWeaponEquipment(ServerLevel level, String skill, Item weaponItem) {
        var p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-SkillWeapon]"));
        try {
            // Both milestones and 1000 fragments.
            var data = CurrencyManager.add(CallOfCarmenPlayerData.empty()
                    .withMilestones(true, true), "carmen:light_fragment", 1_000L);
            // The Yang route needs only index; the others need the three basics.
            var prerequisites = skill.equals("carmen:yang_bismok")
                    ? List.of("carmen:index")
                    : List.of("carmen:basic_physical_enhancement",
                    "carmen:basic_agility_enhancement", "carmen:perception_enhancement");
            // Bought on the data directly.
            for (String id : prerequisites) {
                data = SkillManager.purchase(CatalogLoader.current(), data, id).data();
            }
            // Committed through the manager.
            PlayerDataManager.commit(p, data);
            // Full inventory.
            for (int slot = 0; slot < 36; slot++) {
                p.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            // Badge in slot 0.
            p.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            action(p, "skill", skill, CatalogLoader.revision());
            // Unchanged.
            check(PlayerDataManager.get(p).equals(data),
                    "Skill weapon full inventory rejects purchase without payment");
            // Slot 1 free.
            p.getInventory().setItem(1, ItemStack.EMPTY);
            action(p, "skill", skill, CatalogLoader.revision());
            var learned = PlayerDataManager.get(p);
            // Costs 50.
            check(learned.hasSkill(skill)
                            && learned.balance("carmen:light_fragment")
                            == data.balance("carmen:light_fragment") - 50L
                            && p.getInventory().getItem(1).is(weaponItem),
                    "Skill grants its weapon and charges once");

            // Slot 2 freed so a second grant would show there.
            p.getInventory().setItem(2, ItemStack.EMPTY);
            action(p, "skill", skill, CatalogLoader.revision());
            // Unchanged, slot 2 empty, one weapon.
            check(PlayerDataManager.get(p).equals(learned)
                            && p.getInventory().getItem(2).isEmpty()
                            && p.getInventory().getItem(1).getCount() == 1,
                    "Repeated weapon skill purchase does not charge or grant again");

            // Copy reused below.
            var weapon = p.getInventory().getItem(1).copy();
            check(!weapon.isEnchantable() && !weapon.has(DataComponents.ENCHANTABLE),
                    "skill weapon has no enchanting capability");
            // Menu input slot 0.
            for (var menu : List.of(new EnchantmentMenu(2, p.getInventory()),
                    new AnvilMenu(3, p.getInventory()))) {
                // A cursor copy clicked into the input.
                menu.setCarried(weapon.copy());
                menu.clicked(0, 0, ContainerInput.PICKUP, p);
                // Input empty, cursor keeps it.
                check(menu.getSlot(0).getItem().isEmpty()
                                && ItemStack.matches(menu.getCarried(), weapon),
                        "skill weapon cannot enter enchanting or anvil input");
                menu.setCarried(ItemStack.EMPTY);
            }

            // A copy kept only in the ender chest does not satisfy reset.
            p.getInventory().setItem(1, ItemStack.EMPTY);
            // The only other copy sits in the ender chest.
            p.getEnderChestInventory().setItem(0, weapon.copy());
            // Token in the main hand.
            p.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.SKILL_TREE_RESET.get()));
            // Sneak use.
            p.setShiftKeyDown(true);
            ModItems.SKILL_TREE_RESET.get().use(level, p, InteractionHand.MAIN_HAND);
            // Refused; token kept.
            check(PlayerDataManager.get(p).equals(learned)
                            && p.getMainHandItem().getCount() == 1,
                    "Missing skill weapon refuses reset and preserves token even with an ender chest copy");

            // Wrong-route weapon: Long Sheng Jiu Zi if this weapon is Mimicry, Mimicry otherwise.
            p.setItemInHand(InteractionHand.OFF_HAND,
                    new ItemStack(weaponItem == ModItems.MIMICRY.get()
                            ? ModItems.LONG_SHENG_JIU_ZI.get() : ModItems.MIMICRY.get()));
            // Refused.
            check(!PlayerDataManager.reset(p) && PlayerDataManager.get(p).equals(learned),
                    "Another route's weapon cannot satisfy the learned skill's reset requirement");
            // The right weapon in the offhand, plus a copy on the cursor.
            p.setItemInHand(InteractionHand.OFF_HAND, weapon.copy());
            p.inventoryMenu.setCarried(weapon.copy());
            // Still refused.
            check(!PlayerDataManager.reset(p), "Cursor skill weapon must be returned before reset");
            p.inventoryMenu.setCarried(ItemStack.EMPTY);
            // A copy in the queue.
            p.setData(ModAttachments.RETURNED_GLOVES, List.of(weapon.copy()));
            check(!PlayerDataManager.reset(p), "Queued skill weapon must be returned before reset");
            p.setData(ModAttachments.RETURNED_GLOVES, List.of());

            // Only the offhand copy.
            p.setItemInHand(InteractionHand.OFF_HAND, weapon.copy());
            // Token use.
            ModItems.SKILL_TREE_RESET.get().use(level, p, InteractionHand.MAIN_HAND);
            // Everything reclaimed, ender chest included; balance rises by 35 on the Yang route
            // and 40 on the others.
            check(p.getMainHandItem().isEmpty() && p.getOffhandItem().isEmpty()
                            && p.getEnderChestInventory().isEmpty()
                            && PlayerDataManager.get(p).purchases().isEmpty()
                            && PlayerDataManager.get(p).balance("carmen:light_fragment")
                            == learned.balance("carmen:light_fragment") + (skill.equals("carmen:yang_bismok") ? 35 : 40),
                    "Skill reset accepts offhand weapon, consumes token and reclaims all skill weapon copies");

            // Clear, then the badge.
            p.getInventory().clearContent();
            p.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // Relearning through actions.
            for (String id : prerequisites) {
                action(p, "skill", id, CatalogLoader.revision());
            }
            action(p, "skill", skill, CatalogLoader.revision());
            // Replacement in slot 1.
            check(p.getInventory().getItem(1).is(weaponItem)
                            && PlayerDataManager.get(p).hasSkill(skill),
                    "Relearning the weapon skill after reset grants a replacement skill weapon");
            // Fills slots 1–35.
            for (int slot = 1; slot < 36; slot++) {
                p.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
            }
            // Three places an existing copy can be.
            for (String location : List.of("offhand", "cursor", "pending")) {
                p.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                p.inventoryMenu.setCarried(ItemStack.EMPTY);
                p.setData(ModAttachments.RETURNED_GLOVES, List.of());
                // Skill-less data committed.
                PlayerDataManager.commit(p, data);
                if (location.equals("offhand")) {
                    p.setItemInHand(InteractionHand.OFF_HAND, weapon.copy());
                } else if (location.equals("cursor")) {
                    p.inventoryMenu.setCarried(weapon.copy());
                } else {
                    p.setData(ModAttachments.RETURNED_GLOVES, List.of(weapon.copy()));
                }
                // Learning.
                action(p, "skill", skill, CatalogLoader.revision());
                // Picks the stack for the current location.
                ItemStack retained = location.equals("offhand") ? p.getOffhandItem()
                        : location.equals("cursor") ? p.inventoryMenu.getCarried()
                        : p.getData(ModAttachments.RETURNED_GLOVES).getFirst();
                // Learned, charged 50, copy unchanged, slot 1 still stone.
                check(PlayerDataManager.get(p).hasSkill(skill)
                                && ItemStack.matches(retained, weapon)
                                && p.getInventory().getItem(1).is(Items.STONE)
                                && PlayerDataManager.get(p).balance("carmen:light_fragment")
                                == data.balance("carmen:light_fragment") - 50L,
                        "Full inventory reuses the existing skill weapon without duplication: "
                                + skill + "/" + location);
            }
            p.inventoryMenu.setCarried(ItemStack.EMPTY);
            p.setData(ModAttachments.RETURNED_GLOVES, List.of());
            // The weapon stays in the offhand for the helper steps that reset.
            p.setItemInHand(InteractionHand.OFF_HAND, weapon.copy());
            // Kali goes on to the Gebura checks, Liu to the invitation checks.
            if (skill.equals("carmen:kali")) {
                verifyGeburaEquipment(level, p, weapon);
            } else if (skill.equals("carmen:liu_association")) {
                verifyFieryInvitation(level, p, weapon);
            }
        } finally {
            AbilityManager.logout(p);
            PlayerDataManager.forget(p);
            p.discard();
        }
    }

    /**
     * Checks fire damage before and after Liu, block contact, burning ticks, non-fire damage and
     * reset.
     */
    private void verifyLiuFireImmunity(ServerLevel level) {
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-LiuFire]"));
        // Iron armor so wear can be measured.
        var equipment = List.of(new ItemStack(Items.IRON_HELMET), new ItemStack(Items.IRON_CHESTPLATE),
                new ItemStack(Items.IRON_LEGGINGS), new ItemStack(Items.IRON_BOOTS));
        var slots = List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET);
        try {
            player.connection.markClientLoaded();
            player.setGameMode(GameType.SURVIVAL);
            player.setInvulnerable(false);
            // 16 blocks below the top, at a block centre.
            player.setPos(0.5D, level.getMaxY() - 16, 0.5D);
            // Loads the chunk.
            level.getChunkAt(player.blockPosition());
            for (int i = 0; i < slots.size(); i++) {
                player.setItemSlot(slots.get(i), equipment.get(i));
            }

            // Holding the weapon without the skill.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            // Damage, wear on every piece, and hurt feedback.
            check(player.hurtServer(level, player.damageSources().inFire(), 4.0F)
                            && player.getHealth() < player.getMaxHealth()
                            && equipment.stream().allMatch(stack -> stack.getDamageValue() > 0)
                            && player.hurtTime > 0,
                    "Holding Long Sheng Jiu Zi without learning Liu still takes fire damage, armor wear and hurt feedback");

            // Liu installed directly.
            PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(),
                    "carmen:fixer", Map.of("carmen:fixer", "xiao"),
                    Map.of("carmen:liu_association", Map.of())));
            // Sword and shield so held-item wear can be checked.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SHIELD));
            // Full health and no hurt timers.
            player.setHealth(player.getMaxHealth());
            player.hurtTime = 0;
            player.invulnerableTime = 0;
            // Wear snapshot.
            var wearBefore = equipment.stream().map(ItemStack::getDamageValue).toList();
            // Block contact first.
            verifyLiuFireBlockContact(level, player);
            // 10 seconds = 200 ticks.
            player.igniteForSeconds(10.0F);

            var fireDamage = level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE);
            // Vanilla fire damage types.
            for (var type : List.of(DamageTypes.IN_FIRE, DamageTypes.ON_FIRE, DamageTypes.LAVA,
                    DamageTypes.HOT_FLOOR, DamageTypes.CAMPFIRE, DamageTypes.FIREBALL,
                    DamageTypes.UNATTRIBUTED_FIREBALL)) {
                // false means the hit was refused before processing.
                check(!player.hurtServer(level, new DamageSource(fireDamage.getOrThrow(type)), 8.0F),
                        "Learned Liu cancels vanilla fire damage before processing: " + type.identifier());
            }

            // 40 ticks: 200 − 40 = 160.
            for (int tick = 0; tick < 40; tick++) player.baseTick();
            // Health, timers and wear unchanged.
            check(player.getHealth() == player.getMaxHealth()
                            && player.hurtTime == 0 && player.invulnerableTime == 0
                            && equipment.stream().map(ItemStack::getDamageValue).toList().equals(wearBefore)
                            && player.getMainHandItem().getDamageValue() == 0
                            && player.getOffhandItem().getDamageValue() == 0,
                    "Repeated real burning ticks preserve health and equipment without hurt feedback or hit cooldown");
            // 160 left, burning shown, not fire immune, no Fire Resistance.
            check(player.getRemainingFireTicks() == 160 && player.isOnFire()
                            && player.displayFireAnimation() && !player.fireImmune()
                            && !player.hasEffect(MobEffects.FIRE_RESISTANCE),
                    "Liu preserves vanilla ignition, fire timer and display eligibility without a potion or held skill weapon");

            // Cactus still hurts.
            check(player.hurtServer(level, player.damageSources().cactus(), 4.0F)
                            && player.getHealth() < player.getMaxHealth()
                            && player.hurtTime > 0
                            && !equipment.stream().map(ItemStack::getDamageValue).toList().equals(wearBefore),
                    "Non-fire damage still hurts, shakes and wears armor while a Liu player is burning");

            // The weapon back in hand permits the reset.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));
            check(PlayerDataManager.reset(player),
                    "Returning Liu's weapon permits the real skill reset");
            player.setHealth(player.getMaxHealth());
            player.hurtTime = 0;
            player.invulnerableTime = 0;
            // 20 fire ticks.
            player.setRemainingFireTicks(20);
            // Vanilla burning hurts when the timer is a multiple of 20, so one tick from 20
            // applies damage.
            player.baseTick();
            check(player.getHealth() < player.getMaxHealth()
                            && player.hurtTime > 0 && player.isOnFire(),
                    "Reset immediately restores damage and hurt feedback from an existing vanilla burn");
            LogUtils.getLogger().info("Liu Association fire runtime verification: PASS (fire sources, burning visuals state, hurt feedback, durability, reset).");
        } finally {
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }

    // Standing in a real fire block ignites a Liu player without damage;
    // after leaving it, the burn runs down normally. The touched blocks are
    // restored afterwards.
    private void verifyLiuFireBlockContact(ServerLevel level, FakePlayer player) {
        // Origin passed as both start and end of the block-contact sweep.
        Vec3 origin = player.position();
        BlockPos feet = player.blockPosition();
        // Floor, feet, head and the block above.
        List<BlockPos> positions = List.of(
                feet.below(), feet, feet.above(), feet.above(2));
        // Saved states for restoring.
        List<BlockState> before = positions.stream()
                .map(level::getBlockState).toList();
        try {
            // Grass floor under the fire.
            level.setBlock(feet.below(), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            // Head space clear, stone above it.
            level.setBlock(feet.above(), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(feet.above(2), Blocks.STONE.defaultBlockState(), 3);
            // Fire at the feet.
            level.setBlock(feet, Blocks.FIRE.defaultBlockState(), 3);
            // Negative timer: not burning before contact.
            player.setRemainingFireTicks(-20);
            // 60 ticks of base tick plus block effects at the unchanged position.
            for (int tick = 0; tick < 60; tick++) {
                player.baseTick();
                player.applyEffectsFromBlocks(origin, origin);
            }
            // Recorded for the countdown.
            int contactTicks = player.getRemainingFireTicks();
            // At least 160 ticks, health full.
            check(contactTicks >= 160 && player.getHealth() == player.getMaxHealth(),
                    "Liu standing in real fire on grass ignites without damage; fire ticks=" + contactTicks);
            // Fire removed.
            level.setBlock(feet, Blocks.AIR.defaultBlockState(), 3);
            for (int tick = 0; tick < 40; tick++) {
                player.baseTick();
                player.applyEffectsFromBlocks(origin, origin);
            }
            // 40 ticks later exactly contactTicks − 40.
            check(player.isOnFire() && player.getRemainingFireTicks() == contactTicks - 40,
                    "Liu retains natural burning after real fire contact ends; fire ticks="
                            + player.getRemainingFireTicks());
        } finally {
            // Restores the saved states with flag 3.
            for (int i = 0; i < positions.size(); i++) {
                level.setBlock(positions.get(i), before.get(i), 3);
            }
            // Clears fire.
            player.clearFire();
        }
    }

    // Learning Fervent Emotions grants one Fiery Invitation and unlocks the
    // invitation shop. A full inventory refuses learning without payment or
    // grant; reset keeps spare invitations; relearning grants another.
    private void verifyFieryInvitation(ServerLevel level, FakePlayer player, ItemStack weapon) {
        String skill = "carmen:fervent_emotions";
        String shop = "carmen:fiery_invitation";
        Item item = ModItems.FIERY_INVITATION.get();
        var flag = ModAttachments.FIERY_INVITATION_GRANTED;
        // The player arrives from the skill-weapon scenario: badge in slot 0, slots 1–35 stone,
        // weapon in the offhand, so the inventory is full.
        CallOfCarmenPlayerData before = PlayerDataManager.get(player);
        // Shop before learning.
        action(player, "shop", shop, CatalogLoader.revision());
        check(PlayerDataManager.get(player).equals(before)
                        && FieryInvitationItem.checkUse(player)
                        .equals("message.carmen.fiery_invitation_requires_fervent_emotions"),
                "Unlearned Fervent Emotions blocks invitation purchase and use");

        // The full inventory refuses.
        action(player, "skill", skill, CatalogLoader.revision());
        check(PlayerDataManager.get(player).equals(before)
                        && !player.getData(flag),
                "Full inventory rejects Fervent Emotions without payment or grant record");
        // Slot 1 freed.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        action(player, "skill", skill, CatalogLoader.revision());
        CallOfCarmenPlayerData learned = PlayerDataManager.get(player);
        // Costs 50, one invitation, flag set.
        check(learned.hasSkill(skill)
                        && learned.balance("carmen:light_fragment")
                        == before.balance("carmen:light_fragment") - 50L
                        && player.getInventory().getItem(1).is(item)
                        && player.getInventory().getItem(1).getCount() == 1
                        && player.getData(flag),
                "Learning Fervent Emotions atomically grants the invitation and records it");
        // Repeat.
        action(player, "skill", skill, CatalogLoader.revision());
        check(PlayerDataManager.get(player).equals(learned)
                        && player.getInventory().getItem(1).getCount() == 1,
                "Repeated Fervent Emotions purchase neither charges nor grants again");

        // The shop adds to slot 1 and costs 10.
        action(player, "shop", shop, CatalogLoader.revision());
        check(player.getInventory().getItem(1).getCount() == 2
                        && PlayerDataManager.get(player).balance("carmen:light_fragment")
                        == learned.balance("carmen:light_fragment") - 10L,
                "Qualified invitation purchase stacks and charges ten fragments");
        // 64 fills the stack; the other slots hold stone.
        player.getInventory().getItem(1).setCount(64);
        CallOfCarmenPlayerData full = PlayerDataManager.get(player);
        action(player, "shop", shop, CatalogLoader.revision());
        // Refused.
        check(PlayerDataManager.get(player).equals(full)
                        && player.getInventory().getItem(1).getCount() == 64,
                "Invitation shop refuses a full inventory without charging");
        // Back to 2.
        player.getInventory().getItem(1).setCount(2);

        CallOfCarmenPlayerData beforeAwakening = PlayerDataManager.get(player);
        // Before the awakening.
        action(player, "skill", "carmen:standing_alone", CatalogLoader.revision());
        check(PlayerDataManager.get(player).equals(beforeAwakening),
                "Standing Alone refuses purchase before story awakening without charging");
        // Awakening added.
        PlayerDataManager.set(player, beforeAwakening.withXiaoAwakening());
        action(player, "skill", "carmen:standing_alone", CatalogLoader.revision());
        check(PlayerDataManager.get(player).hasSkill("carmen:standing_alone"),
                "Standing Alone is purchasable after the permanent story awakening prerequisite");

        CallOfCarmenPlayerData atAlone = PlayerDataManager.get(player);
        // Reverse Scale costs 100.
        action(player, "skill", "carmen:reverse_scale", CatalogLoader.revision());
        check(PlayerDataManager.get(player).hasSkill("carmen:reverse_scale")
                        && PlayerDataManager.get(player).balance("carmen:light_fragment")
                        == atAlone.balance("carmen:light_fragment") - 100L,
                "Reverse Scale opens after Standing Alone and charges its configured price");

        // Restored player.
        FakePlayer restored = new FakePlayer(level,
                new GameProfile(UUID.randomUUID(), "[PM-FierySave]"));
        try {
            var saved = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            player.saveWithoutId(saved);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), saved.buildResult()));
            check(restored.getData(flag), "Fiery invitation grant record survives player NBT");
            // Cleared, then copied.
            restored.setData(flag, false);
            restored.copyAttachmentsFrom(player, true);
            check(restored.getData(flag), "Fiery invitation grant record survives death cloning");
        } finally {
            restored.discard();
        }

        // An empty string means allowed.
        check(FieryInvitationItem.checkUse(player).isEmpty(),
                "Learned Fervent Emotions authorizes the real Overworld challenge entry");
        // The Nether level.
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        check(nether != null, "Fiery invitation check has a real Nether level");
        // A player placed in the Nether.
        var outside = new FakePlayer(nether, new GameProfile(UUID.randomUUID(), "[PM-FieryNether]"));
        try {
            // Learned data.
            PlayerDataManager.set(outside, atAlone);
            outside.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, 2));
            // Refusal message, FAIL, count 2.
            check(FieryInvitationItem.checkUse(outside).equals("message.carmen.invitation_overworld_only")
                            && item.use(nether, outside, InteractionHand.MAIN_HAND) == InteractionResult.FAIL
                            && outside.getMainHandItem().getCount() == 2,
                    "Fiery invitation requires the Overworld and keeps rejected items");
        } finally {
            outside.discard();
        }

        // Not bound, and dropping is allowed.
        check(!SoulboundItems.isBound(new ItemStack(item))
                        && new ItemStack(item).onDroppedByPlayer(player),
                "Fiery invitation remains an ordinary transferable item");
        // Invitations removed.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        AbilityManager.refresh(player);
        // Not regranted.
        check(player.getInventory().getItem(1).isEmpty(),
                "Lost invitation is not repeatedly granted");

        // Two invitations back.
        player.getInventory().setItem(1, new ItemStack(item, 2));
        // Reset succeeds with the weapon in the offhand, keeps the invitations and clears the
        // flag.
        check(PlayerDataManager.reset(player)
                        && player.getInventory().getItem(1).getCount() == 2
                        && !player.getData(flag),
                "Reset keeps unused fiery invitations and clears the learning record");
        // Use and shop both refused.
        check(FieryInvitationItem.checkUse(player)
                        .equals("message.carmen.fiery_invitation_requires_fervent_emotions")
                        && !ShopManager.check(CatalogLoader.current(),
                        PlayerDataManager.get(player), shop).equals("success"),
                "Reset removes invitation purchase and use eligibility");

        // Pre-learning data.
        PlayerDataManager.commit(player, before);
        // The weapon goes back in the offhand, since the reset reclaimed it.
        player.setItemInHand(InteractionHand.OFF_HAND, weapon.copy());
        // Learning again.
        action(player, "skill", skill, CatalogLoader.revision());
        // 2 + 1 = 3.
        check(player.getInventory().getItem(1).getCount() == 3 && player.getData(flag),
                "Relearning grants a fresh invitation even when unused invitations remain");

        // Saves that learned the skill without the grant flag receive the
        // missing invitation once a slot is free, unless one is already held.
        for (int slot = 1; slot < 36; slot++) {
            // Fills slots 1–35.
            player.getInventory().setItem(slot, new ItemStack(net.minecraft.world.item.Items.STONE, 64));
        }
        // Flag off.
        player.setData(flag, false);
        // Learned data committed with a full inventory.
        PlayerDataManager.commit(player, atAlone);
        // No grant.
        check(!player.getData(flag),
                "Legacy fiery invitation waits for a free personal slot");
        // Slot 1 freed.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        AbilityManager.refresh(player);
        // Granted.
        check(player.getData(flag) && player.getInventory().getItem(1).is(item),
                "Legacy save receives its missing invitation");

        // Empty slot; invitation on the cursor.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        player.inventoryMenu.setCarried(new ItemStack(item));
        player.setData(flag, false);
        AbilityManager.refresh(player);
        // Flag set without a new item.
        check(player.getData(flag) && player.getInventory().getItem(1).isEmpty(),
                "Legacy save recognizes an existing cursor invitation without duplication");
        player.inventoryMenu.setCarried(ItemStack.EMPTY);
    }

    // Learning Gebura grants one Past Invitation; a full inventory refuses
    // the purchase, and reset keeps invitations but clears the grant record.
    private void verifyGeburaEquipment(ServerLevel level, FakePlayer player, ItemStack weapon) {
        // Prerequisite purchases.
        for (String id : List.of("carmen:into_the_fray", "carmen:red_mist")) {
            action(player, "skill", id, CatalogLoader.revision());
        }

        // Snapshot.
        CallOfCarmenPlayerData beforeGebura = PlayerDataManager.get(player);
        // The full inventory refuses.
        action(player, "skill", "carmen:gebura", CatalogLoader.revision());
        check(PlayerDataManager.get(player).equals(beforeGebura),
                "Full inventory refuses Gebura without payment or restriction");
        // Slot 1 freed.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        action(player, "skill", "carmen:gebura", CatalogLoader.revision());
        CallOfCarmenPlayerData gebura = PlayerDataManager.get(player);
        // Invitation, cost 100.
        check(gebura.hasSkill("carmen:gebura")
                        && player.getInventory().getItem(1).is(ModItems.PAST_INVITATION.get())
                        && gebura.balance("carmen:light_fragment")
                        == beforeGebura.balance("carmen:light_fragment") - 100L,
                "Gebura atomically grants invitation and charges its price");
        // Repeat.
        action(player, "skill", "carmen:gebura", CatalogLoader.revision());
        check(PlayerDataManager.get(player).equals(gebura),
                "Repeated Gebura purchase preserves balance");

        // Removed; refresh does not regrant.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        AbilityManager.refresh(player);
        check(player.getInventory().getItem(1).isEmpty(),
                "Consumed invitation is not regranted on refresh");

        // One put back.
        player.getInventory().setItem(1, new ItemStack(ModItems.PAST_INVITATION.get()));
        // Reset keeps it and clears the flag.
        check(PlayerDataManager.reset(player)
                        && player.getInventory().getItem(1).is(ModItems.PAST_INVITATION.get())
                        && !player.getData(ModAttachments.INVITATION_GRANTED),
                "Reset keeps invitation and resets learning reward record");
        // Emptied.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        // Committing the Gebura data without the flag delivers one invitation to slot 1 and sets
        // the flag.
        PlayerDataManager.commit(player, gebura);
        check(player.getInventory().getItem(1).is(ModItems.PAST_INVITATION.get())
                        && player.getData(ModAttachments.INVITATION_GRANTED),
                "Legacy Gebura save receives one invitation on refresh");

        // The shop sells another invitation for ten fragments once Gebura is learned.
        player.getInventory().setItem(2, ItemStack.EMPTY);
        // Balance before.
        long beforeShop = PlayerDataManager.get(player).balance("carmen:light_fragment");
        // Shop.
        action(player, "shop", "carmen:past_invitation", CatalogLoader.revision());
        // Stacks to 2, costs 10.
        check(player.getInventory().getItem(1).getCount() == 2
                        && PlayerDataManager.get(player).balance("carmen:light_fragment")
                        == beforeShop - 10L,
                "Learned Gebura permits invitation shop purchase for ten fragments");

        // Moved to the main hand.
        player.setItemInHand(InteractionHand.MAIN_HAND, player.getInventory().getItem(1));
        player.getInventory().setItem(1, ItemStack.EMPTY);
        // The Nether level.
        ServerLevel nether = level.getServer().getLevel(Level.NETHER);
        check(nether != null, "Invitation dimension check has a real Nether level");
        var outside = new FakePlayer(nether, new GameProfile(UUID.randomUUID(), "[PM-Invitation]"));
        try {
            // Learned data.
            PlayerDataManager.set(outside, gebura);
            outside.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.PAST_INVITATION.get(), 2));
            // Use in the Nether.
            InteractionResult rejected = ModItems.PAST_INVITATION.get().use(
                    nether, outside, InteractionHand.MAIN_HAND);
            // FAIL and count 2.
            check(rejected == InteractionResult.FAIL
                            && outside.getMainHandItem().getCount() == 2,
                    "Learned Gebura cannot consume an invitation outside the Overworld");
        } finally {
            PlayerDataManager.forget(outside);
            outside.discard();
        }
        // Empty means admitted.
        check(BossChallengeManager.checkEntry(player).isEmpty(),
                "Learned Gebura authorizes Overworld challenge admission");

        // One invitation, with the weapon in the offhand.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PAST_INVITATION.get()));
        player.setItemInHand(InteractionHand.OFF_HAND, weapon.copy());
        // Reset succeeds whatever the invitation count.
        check(PlayerDataManager.reset(player),
                "Invitation count is not a reset requirement");
        // Use after reset.
        ModItems.PAST_INVITATION.get().use(level, player, InteractionHand.MAIN_HAND);
        // Count still 1.
        check(player.getMainHandItem().getCount() == 1,
                "Invitation use after reset is rejected without consuming");
        // Shop refused.
        check(!ShopManager.check(CatalogLoader.current(), PlayerDataManager.get(player),
                "carmen:past_invitation").equals("success"),
                "Invitation shop requires learned Gebura");
    }

    /**
     * Checks that reset demands every issued exclusive item, meaning the summoned weapon, the
     * gloves and the mask, in the player's own slots, then reclaims them all; relearning must
     * grant new gloves.
     */
    private void verifyExclusiveReset(ServerLevel level) {
        var player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "[PM-Reset]"));
        try {
            // Milestones, the defeated pianist and 1000 fragments.
            CallOfCarmenPlayerData data = CurrencyManager.add(
                    CallOfCarmenPlayerData.empty().withMilestones(true, true)
                            .withDefeatedBoss("carmen:pianist"), "carmen:light_fragment", 1_000L);
            for (String id : List.of("carmen:basic_physical_enhancement",
                    "carmen:basic_agility_enhancement", "carmen:perception_enhancement",
                    "carmen:weapon_master", "carmen:fire_suppression", "carmen:black_silence")) {
                // Each must succeed.
                var purchase = SkillManager.purchase(CatalogLoader.current(), data, id);
                check(purchase.success(), "Reset fixture skill purchase succeeds: " + id);
                data = purchase.data();
            }
            // Committed.
            PlayerDataManager.commit(player, data);

            ItemStack glove = new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get());
            ItemStack mask = new ItemStack(ModItems.BLACK_SILENCE_MASK.get());
            // Binds the mask to this player if it is unclaimed.
            BlackSilenceMaskGrants.bindIfUnclaimed(player, mask);
            // Gloves in the offhand, mask on the head.
            player.setItemInHand(InteractionHand.OFF_HAND, glove);
            player.setItemSlot(EquipmentSlot.HEAD, mask);
            // An empty message means nothing is lacking: no weapon has been summoned yet.
            check(SoulboundItems.missingForReset(player).getString().isEmpty(),
                    "Unissued weapon is not required for reset");

            // Move the main-hand item aside so the summon starts from an empty hand.
            player.getInventory().setItem(2, player.getMainHandItem());
            // Main hand emptied.
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Summon.
            check(RolandWeaponManager.select(player, "durandal").equals("success"),
                    "Reset fixture summons weapon");
            // Weapon reference.
            ItemStack weapon = player.getMainHandItem();
            // Weapon moved to slot 1.
            player.getInventory().setItem(1, weapon);
            // Token in the main hand.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.SKILL_TREE_RESET.get()));
            // Sneak.
            player.setShiftKeyDown(true);
            // An exclusive item moved into the ender chest (weapon, helmet
            // or offhand slot) does not satisfy reset.
            for (int slot : new int[] {1, 39, 40}) {
                // Inventory index 39 is the head slot and 40 the offhand.
                var saved = player.getInventory().getItem(slot);
                player.getInventory().setItem(slot, ItemStack.EMPTY);
                // Moved to the ender chest.
                player.getEnderChestInventory().setItem(0, saved);
                // Token use.
                ModItems.SKILL_TREE_RESET.get().use(level, player, InteractionHand.MAIN_HAND);
                // Data unchanged, token kept, still summoned, mask not revoked.
                check(PlayerDataManager.get(player).equals(data)
                                && player.getMainHandItem().getCount() == 1
                                && player.getData(ModAttachments.ROLAND_SUMMONED)
                                && !BlackSilenceMaskGrants.get(level.getServer()).isRevoked(mask),
                        "Missing exclusive item refuses reset without spending, refunding or revoking: " + slot);
                // Restores the item.
                player.getEnderChestInventory().setItem(0, ItemStack.EMPTY);
                player.getInventory().setItem(slot, saved);
            }

            // A different weapon cannot stand in for the recorded summon.
            player.getInventory().setItem(1, new ItemStack(ModItems.WHEELS_INDUSTRY.get()));
            // Wheels in slot 1 while Durandal is recorded: refused.
            check(!PlayerDataManager.reset(player),
                    "A different weapon cannot satisfy the recorded summon");
            // An empty weapon record accepts any retained Roland weapon.
            player.setData(ModAttachments.ROLAND_CURRENT_WEAPON, "");
            // With an empty record, the Wheels in slot 1 is accepted.
            check(SoulboundItems.missingForReset(player).getString().isEmpty(),
                    "Legacy summon record accepts a retained Roland weapon");
            // Removed.
            player.getInventory().setItem(1, ItemStack.EMPTY);
            // Rejected.
            check(!SoulboundItems.missingForReset(player).getString().isEmpty(),
                    "Legacy summon record still rejects missing weapons");
            // Record restored.
            player.setData(ModAttachments.ROLAND_CURRENT_WEAPON, "durandal");
            player.getInventory().setItem(1, weapon);
            // Reset.
            ModItems.SKILL_TREE_RESET.get().use(level, player, InteractionHand.MAIN_HAND);
            // Everything reclaimed, purchases empty, summon flag cleared, record empty.
            check(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()
                            && player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                            && player.getInventory().getItem(1).isEmpty()
                            && PlayerDataManager.get(player).purchases().isEmpty()
                            && !player.getData(ModAttachments.ROLAND_SUMMONED)
                            && player.getData(ModAttachments.ROLAND_CURRENT_WEAPON).isEmpty(),
                    "Complete reset consumes one token, reclaims every exclusive item and clears summon lock");

            // Badge in slot 0.
            player.getInventory().setItem(0, new ItemStack(ModItems.CARMEN_BADGE.get()));
            // Relearning through actions.
            for (String id : List.of("carmen:basic_physical_enhancement",
                    "carmen:basic_agility_enhancement", "carmen:perception_enhancement",
                    "carmen:weapon_master")) {
                action(player, "skill", id, CatalogLoader.revision());
            }
            // Gloves in slot 1.
            check(player.getInventory().getItem(1).is(ModItems.BLACK_SILENCE_GLOVES.get()),
                    "Relearning awards replacement gloves");
            // Gloves equipped and the main hand emptied.
            player.setItemInHand(InteractionHand.OFF_HAND, player.getInventory().getItem(1));
            player.getInventory().setItem(1, ItemStack.EMPTY);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            GlovesEquipment.refresh(player);
            // The wheel opens and Durandal is summoned.
            check(RolandWeaponManager.canOpen(player)
                            && RolandWeaponManager.select(player, "durandal").equals("success"),
                    "Relearned gloves can summon from an empty main hand after reset");
        } finally {
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            player.discard();
        }
    }
}
