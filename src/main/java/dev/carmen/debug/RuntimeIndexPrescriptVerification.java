/*
 * Runs a scripted server-side check of the Index prescript feature with fake players, a cow and
 * one borrowed block position, and reports each expectation through the shared
 * FrameworkRuntimeVerification. verify runs the steps in a fixed order: request rules first, then
 * each of the nine tasks completed through a real game path (usually after a canceled or partial
 * attempt), then blessing, penalty, persistence, logout, reset and death, and finally the T2 and
 * T3 upgrade paths. Assignments and their tick are written straight into player attachments so
 * each step knows which action should count. completed clears the reward after each task so the
 * next step starts with no stacks. The finally block puts the borrowed block back and discards the
 * entities and player data that verify created.
 */
package dev.carmen.debug;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import dev.carmen.combat.Corrosion;
import dev.carmen.core.ability.AbilityManager;
import dev.carmen.core.ability.IndexPrescriptRules;
import dev.carmen.core.ability.IndexPrescripts;
import dev.carmen.core.currency.CurrencyManager;
import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.player.SoulboundItems;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Server-authoritative verification for nine prescript tasks and blessing layers. */
final class RuntimeIndexPrescriptVerification {
    /**
     * Receives every pass/fail result produced by this class.
     */
    private final FrameworkRuntimeVerification report;

    RuntimeIndexPrescriptVerification(FrameworkRuntimeVerification report) { this.report = report; }

    /**
     * Fake player in survival mode with a random UUID and 100 health. It can really be hurt, and
     * damage and healing checks come out as round percentages of a known health value.
     */
    private static final class IndexPlayer extends FakePlayer {
        IndexPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "[PM-Index]"));
            connection.markClientLoaded();
            setGameMode(GameType.SURVIVAL);
            setInvulnerable(false);
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(100D);
            setHealth(100F);
        }
        /**
         * Expose protected LivingEntity steps so a check can advance effect timers one tick at a
         * time and finish an item use without waiting out its duration.
         */
        void effectsTick() { tickEffects(); }
        void finishMeal() { completeUsingItem(); }
    }

    /**
     * Replaces the player's data with a state holding only the Index skill and no currency
     * balances; verifyT3 shows that the second argument is the balance map. Any T2 or T3 skill
     * learned earlier is dropped, which verifyT3 uses to go back to the T1 cap.
     */
    private static void learn(IndexPlayer player) {
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer",
                java.util.Map.of("carmen:fixer/", "yang"),
                Map.of("carmen:index", Map.of("carmen:light_fragment", 20L))));
    }

    /**
     * Installs a freshly started assignment for a chosen task and stamps INDEX_TICK with the
     * current game time. This bypasses the server's task selection, so each step knows which
     * action must earn credit.
     */
    private static void assign(IndexPlayer player, IndexPrescriptRules.Task task) {
        player.setData(ModAttachments.INDEX_ASSIGNMENT,
                Optional.of(IndexPrescriptRules.Assignment.start(task)));
        player.setData(ModAttachments.INDEX_TICK, player.level().getGameTime());
    }

    /**
     * Sets INDEX_TICK to -1 before posting a post-tick event; verifyPenalty relies on this call to
     * settle an assignment that is already at its deadline.
     */
    private static void tick(IndexPlayer player) {
        player.setData(ModAttachments.INDEX_TICK, -1L);
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
    }

    /**
     * Passes only when the assignment is gone and at least one blessing stack was granted. It then
     * clears prescript state so the next task starts from zero stacks.
     */
    private void completed(IndexPlayer player, String label) {
        report.check(player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty()
                && IndexPrescripts.stacks(player) > 0, "Prescript completes through " + label);
        IndexPrescripts.clear(player);
    }

    void verify(ServerLevel level) {
        // restored only receives player's saved data later and takes no part in the task steps.
        IndexPlayer player = new IndexPlayer(level), restored = new IndexPlayer(level);
        Cow cow = new Cow(EntityType.COW, level);
        // With 100 health the cow survives the 1-damage hits of the ATTACK step, and the
        // 1000-damage KILL step still surely kills it.
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100D);
        cow.setHealth(100F);
        // A fixed position 18 blocks below the top of the build height; the chunk is loaded first
        // so reading and setting the block work.
        BlockPos position = new BlockPos(92, level.getMaxY() - 18, 78);
        level.getChunkAt(position);
        BlockState old = level.getBlockState(position);
        // The finally block only puts back the block state with setBlockAndUpdate, which would not
        // bring back a block entity's stored contents, so such a position is refused up front.
        if (old.hasBlockEntity()) throw new IllegalStateException("Index fixture intersects a block entity");
        try {
            report.check(!IndexPrescripts.request(player), "Unlearned Index rejects requests");
            learn(player);
            report.check(IndexPrescripts.request(player), "Learned Index accepts a server-selected task");
            // A second request must return false and leave the stored assignment equal to this
            // one, deadline included.
            var original = player.getData(ModAttachments.INDEX_ASSIGNMENT);
            report.check(!IndexPrescripts.request(player)
                    && original.equals(player.getData(ModAttachments.INDEX_ASSIGNMENT)),
                    "Repeated R neither replaces the task nor refreshes its deadline");
            IndexPrescripts.clear(player);

            assign(player, IndexPrescriptRules.Task.EAT);
            // Food level 10 is below full, so the apple can be eaten; using the offhand shows that
            // credit is not limited to the main hand.
            player.getFoodData().setFoodLevel(10);
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.APPLE));
            // Starting and then stopping use without finishing must leave progress at zero.
            player.startUsingItem(InteractionHand.OFF_HAND);
            player.stopUsingItem();
            report.check(player.getData(ModAttachments.INDEX_ASSIGNMENT).orElseThrow().progress() == 0,
                    "Starting or canceling a meal grants no credit");
            player.startUsingItem(InteractionHand.OFF_HAND);
            // completeUsingItem finishes the meal at once, which is the only path expected to
            // complete EAT.
            player.finishMeal();
            completed(player, "finished offhand food use");

            assign(player, IndexPrescriptRules.Task.ATTACK);
            for (int hit = 0; hit < 3; hit++) {
                // Removing INDEX_ATTACK_TICK makes each iteration look like a hit on a new tick,
                // and resetting invulnerableTime keeps hurtServer from ignoring the hit during
                // damage cooldown.
                player.removeData(ModAttachments.INDEX_ATTACK_TICK);
                cow.invulnerableTime = 0;
                cow.hurtServer(level, player.damageSources().playerAttack(player), 1F);
                // On the first iteration a second hit lands without clearing the attack tick, so
                // progress must stay at 1; the two later iterations bring it to three.
                if (hit == 0) {
                    cow.invulnerableTime = 0;
                    cow.hurtServer(level, player.damageSources().playerAttack(player), 1F);
                    report.check(player.getData(ModAttachments.INDEX_ASSIGNMENT).orElseThrow().progress() == 1,
                            "Same-tick multi-target attack damage cannot complete the task");
                }
            }
            completed(player, "three actual landed attacks");

            assign(player, IndexPrescriptRules.Task.HURT);
            // Clears the player's damage cooldown so the generic 1 damage really lowers health.
            player.invulnerableTime = 0;
            player.hurtServer(level, player.damageSources().generic(), 1F);
            completed(player, "actual health damage");

            assign(player, IndexPrescriptRules.Task.JUMP);
            // Three server-side jumps; the step expects this count to complete JUMP.
            for (int jump = 0; jump < 3; jump++) player.jumpFromGround();
            completed(player, "server jumps");

            assign(player, IndexPrescriptRules.Task.PLACE);
            // The snapshot is taken before stone is set at the position. The stone then stays in
            // place for the BREAK step, which breaks this same block.
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, position);
            level.setBlockAndUpdate(position, Blocks.STONE.defaultBlockState());
            var canceledPlace = new BlockEvent.EntityPlaceEvent(snapshot,
                    Blocks.AIR.defaultBlockState(), player);
            // The canceled event is posted first and must leave the assignment in place; only the
            // uncanceled copy may grant credit.
            canceledPlace.setCanceled(true);
            NeoForge.EVENT_BUS.post(canceledPlace);
            report.check(player.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent(),
                    "Canceled placement earns no credit");
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot,
                    Blocks.AIR.defaultBlockState(), player));
            completed(player, "allowed placement event");

            assign(player, IndexPrescriptRules.Task.BREAK);
            // A canceled break event is posted directly. destroyBlock then breaks the stone from
            // the PLACE step through the survival game mode, and its return value shows that the
            // break really happened.
            var canceledBreak = new BreakBlockEvent(level, position,
                    Blocks.STONE.defaultBlockState(), player);
            canceledBreak.setCanceled(true);
            NeoForge.EVENT_BUS.post(canceledBreak);
            report.check(player.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent(),
                    "Canceled block break earns no credit");
            report.check(player.gameMode.destroyBlock(position), "Fixture block actually breaks");
            completed(player, "actual block break");

            assign(player, IndexPrescriptRules.Task.DROP);
            // One ItemEntity of two dirt is shared by the canceled and the allowed toss, so the
            // second event alone must complete DROP.
            ItemEntity tossed = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.DIRT, 2));
            var canceledToss = new ItemTossEvent(tossed, player);
            canceledToss.setCanceled(true);
            NeoForge.EVENT_BUS.post(canceledToss);
            report.check(player.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent(),
                    "Canceled toss earns no credit");
            NeoForge.EVENT_BUS.post(new ItemTossEvent(tossed, player));
            completed(player, "one successful two-item toss");
            tossed.discard();

            assign(player, IndexPrescriptRules.Task.PICKUP);
            ItemEntity pickup = new ItemEntity(level, 0, 0, 0, new ItemStack(Items.DIRT));
            // Removing the pickup delay lets playerTouch move the item into the inventory right
            // away.
            pickup.setNoPickUpDelay();
            pickup.playerTouch(player);
            completed(player, "real inventory pickup");
            pickup.discard();

            assign(player, IndexPrescriptRules.Task.KILL);
            cow.invulnerableTime = 0;
            // 1000 damage far exceeds the cow's 100 health, and the player-attack source ties the
            // kill to the player.
            cow.hurtServer(level, player.damageSources().playerAttack(player), 1_000F);
            completed(player, "non-hostile creature death");

            verifyBlessing(player);
            verifyPenalty(player);

            // A single jump leaves JUMP partly done, which gives the save/load check some progress
            // to preserve.
            assign(player, IndexPrescriptRules.Task.JUMP);
            player.jumpFromGround();
            // Amplifier 2 stands for three stacks, and 731 ticks and pulse phase 7 are odd values
            // that a reload must bring back exactly.
            player.addEffect(new MobEffectInstance(
                    ModEffects.PRESCRIPT_BLESSING, 731, 2, false, false, true));
            player.setData(ModAttachments.PRESCRIPT_PULSE, 7);
            TagValueOutput saved = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
            // saveWithoutId writes the entity data, attachments and effects included, and restored
            // loads it through the same registry context.
            player.saveWithoutId(saved);
            restored.load(TagValueInput.create(ProblemReporter.DISCARDING,
                    level.registryAccess(), saved.buildResult()));
            report.check(restored.getData(ModAttachments.INDEX_ASSIGNMENT)
                            .equals(player.getData(ModAttachments.INDEX_ASSIGNMENT))
                            && restored.getEffect(ModEffects.PRESCRIPT_BLESSING).getDuration() == 731
                            && restored.getData(ModAttachments.PRESCRIPT_PULSE) == 7,
                    "Save/load preserves task progress, remaining time, blessing and pulse phase");
            // Logout is posted for restored, not player, so player's state stays as it was for the
            // reset check.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(restored));
            report.check(restored.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent()
                            && restored.hasEffect(ModEffects.PRESCRIPT_BLESSING),
                    "Logout retains the paused task and blessing");
            // Reset must both report success and remove the assignment and blessing.
            report.check(PlayerDataManager.reset(player)
                            && player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty()
                            && !player.hasEffect(ModEffects.PRESCRIPT_BLESSING),
                    "Actual reset clears assignment and blessing");

            // Reset dropped the Index skill, so it is learned again before the death check.
            learn(player);
            assign(player, IndexPrescriptRules.Task.JUMP);
            player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 600));
            // The death event is posted directly, without actually killing the player.
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(player,
                    player.damageSources().genericKill()));
            report.check(player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty()
                            && !player.hasEffect(ModEffects.PRESCRIPT_BLESSING),
                    "Death clears task and blessing");
            // verifyT3 sets its own player data, so it does not depend on the state verifyT2
            // leaves behind.
            verifyT2(player);
            verifyT3(player);
            LogUtils.getLogger().info("Index prescript runtime verification: PASS "
                    + "(nine tasks, rejection, deadline, stacks, damage, healing, penalties, "
                    + "persistence, T2 grants/cap/corrosion, reset and death).");
        } finally {
            // Cleanup runs even after a failed check or exception, and it puts back the block
            // state read before the run.
            IndexPrescripts.clear(player);
            IndexPrescripts.clear(restored);
            level.setBlockAndUpdate(position, old);
            player.discard();
            restored.discard();
            cow.discard();
            AbilityManager.logout(player);
            PlayerDataManager.forget(player);
            PlayerDataManager.forget(restored);
        }
    }

    private void verifyT2(IndexPlayer player) {
        Item sword = ModItems.YANG_SWORD.get();
        // Adds 100 fragments to the learned state; the T2 purchase is expected to cost 50, leaving
        // a balance of 50.
        CallOfCarmenPlayerData initial = CurrencyManager.add(
                PlayerDataManager.get(player).withMilestones(true, false), "carmen:light_fragment", 100L);
        PlayerDataManager.set(player, initial);
        // Fills all 36 main inventory slots with full stone stacks and puts the badge in slot 0,
        // so the purchase finds no free slot for the sword.
        for (int i = 0; i < 36; i++)
            player.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        player.getInventory().setItem(0, new ItemStack((ItemLike) ModItems.CARMEN_BADGE.get()));
        // The same purchase action is reused for the later retry and for the rebuy check.
        var buy = new NetworkHandler.Action("skill", "carmen:yang_bismok",
                CatalogLoader.revision());
        // tickCount is advanced by five before every purchase request, so successive requests are
        // always that many ticks apart.
        player.tickCount += 5;
        PlayerDataManager.handle(player, buy);
        // Comparing the whole data record shows that neither the skill nor the charge was applied.
        report.check(PlayerDataManager.get(player).equals(initial),
                "Full inventory rejects T2 without charging");

        // Opening slot 1 gives the sword exactly one place to land, which the check reads.
        player.getInventory().setItem(1, ItemStack.EMPTY);
        player.tickCount += 5;
        PlayerDataManager.handle(player, buy);
        report.check(PlayerDataManager.get(player).hasSkill("carmen:yang_bismok")
                        && player.getInventory().getItem(1).is(sword)
                        && PlayerDataManager.get(player).balance("carmen:light_fragment") == 50L,
                "T2 purchase grants the greatsword atomically");
        // The sword moves to the main hand so the bound-item and later reset checks find it there.
        player.setItemInHand(InteractionHand.MAIN_HAND, player.getInventory().getItem(1));
        player.getInventory().setItem(1, ItemStack.EMPTY);
        report.check(SoulboundItems.isBound(player.getMainHandItem())
                        && !sword.canFitInsideContainerItems(player.getMainHandItem())
                        && !sword.onDroppedByPlayer(player.getMainHandItem(), player),
                "Greatsword uses bound weapon drop and storage rules");

        IndexPrescripts.clear(player);
        // Seven successes in a row: the stack count is min(count, 6), and empowerment must be true
        // exactly for counts 4 through 7.
        for (int count = 1; count <= 7; count++) {
            assign(player, IndexPrescriptRules.Task.PICKUP);
            IndexPrescripts.advance(player, IndexPrescriptRules.Task.PICKUP, 1);
            report.check(IndexPrescripts.stacks(player) == Math.min(count, 6),
                    "T2 rewards cap at six");
            report.check(Corrosion.empowered(player) == count > 3,
                    "Empowerment starts above three stacks");
        }
        // With six stacks at 3% each, 10 damage becomes 8.2, so 50 health drops to 41.8.
        player.setHealth(50F);
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().generic(), 10F);
        report.check(Math.abs(player.getHealth() - 41.8F) < .001D,
                "Six blessings reduce actual damage by eighteen percent");
        // Twenty effect ticks make one healing pulse: 41.8 rises to 42.8 with six stacks active.
        for (int i = 0; i < 20; i++) player.effectsTick();
        report.check(Math.abs(player.getHealth() - 42.8F) < .001D,
                "Healing remains active above three stacks");

        // A separate victim keeps corrosion from touching the player's blessing state.
        IndexPlayer victim = new IndexPlayer(player.level());
        try {
            // Eleven applications check the cap: the expected stack count is min(i, 10), stored as
            // amplifier plus one and mirrored in CORROSION_VISUAL_STACKS.
            for (int i = 1; i <= 11; i++) {
                Corrosion.apply(victim);
                var effect = victim.getEffect(ModEffects.CORROSION);
                // 160 ticks is eight seconds. One effectsTick runs between applications, so a
                // duration of 160 shows that each application resets the timer.
                report.check(effect.getAmplifier() + 1 == Math.min(i, 10)
                                && effect.getDuration() == 160
                                && victim.getData(ModAttachments.CORROSION_VISUAL_STACKS)
                                == Math.min(i, 10),
                        "Corrosion stacks to ten, refreshes eight seconds and synchronizes the actual visual density");
                victim.setHealth(100F);
                victim.invulnerableTime = 0;
                victim.hurtServer(victim.level(), victim.damageSources().generic(), 10F);
                // Example: at i = 4 the 10 damage becomes 10 × 1.20 = 12, leaving 88; from i = 10
                // on it stays 15, leaving 85.
                report.check(Math.abs(victim.getHealth() - (100F - 10F * (1F + .05F * Math.min(i, 10)))) < .001D,
                        "Each corrosion stack adds five percent actual incoming damage");
                victim.effectsTick();
            }
            // After the last application and one tick, 159 ticks remain, so 159 more ticks must
            // remove the effect and its visual data.
            for (int i = 0; i < 159; i++) victim.effectsTick();
            report.check(!victim.hasEffect(ModEffects.CORROSION)
                            && !victim.hasData(ModAttachments.CORROSION_VISUAL_STACKS),
                    "Corrosion and its visual density expire after the refreshed timer");

            // Amplifier 4 is applied without Corrosion.apply, and one tick event must set the
            // visual count to 5.
            victim.addEffect(new MobEffectInstance(ModEffects.CORROSION, 160, 4));
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(victim));
            report.check(victim.getData(ModAttachments.CORROSION_VISUAL_STACKS) == 5,
                    "Command/directly applied corrosion is reconciled to the observer visual snapshot");
            victim.removeEffect(ModEffects.CORROSION);
            report.check(!victim.hasData(ModAttachments.CORROSION_VISUAL_STACKS),
                    "Explicit effect removal clears black liquid density");

            // Amplifier 2 is applied directly, and the join event alone must rebuild a visual
            // count of 3.
            victim.addEffect(new MobEffectInstance(ModEffects.CORROSION, 160, 2));
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(victim, victim.level()));
            report.check(victim.getData(ModAttachments.CORROSION_VISUAL_STACKS) == 3,
                    "Joining a level reconstructs corrosion visuals from the loaded effect");
            // removeEffectNoUpdate skips the normal removal path, so the next tick event must drop
            // the stale visual data.
            victim.removeEffectNoUpdate(ModEffects.CORROSION);
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(victim));
            report.check(!victim.hasData(ModAttachments.CORROSION_VISUAL_STACKS),
                    "Silent removal cannot leave an observer visual snapshot behind");
        } finally {
            victim.discard();
            PlayerDataManager.forget(victim);
        }

        // With the main hand empty the sword is missing. Reset must then fail and leave the data
        // record unchanged.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        CallOfCarmenPlayerData before = PlayerDataManager.get(player);
        report.check(!PlayerDataManager.reset(player) && PlayerDataManager.get(player).equals(before),
                "Missing greatsword rejects reset without refund or skill loss");
        // A fresh sword stack in the main hand is enough for reset to succeed and reclaim it.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(sword));
        report.check(PlayerDataManager.reset(player)
                        && !SoulboundItems.hasItem(player, sword)
                        && !player.hasEffect(ModEffects.PRESCRIPT_BLESSING),
                "Reset reclaims greatsword and all blessings");

        // The sword is already in slot 1 before the purchase, and a count of one afterwards shows
        // that it was reused, not duplicated.
        learn(player);
        player.getInventory().setItem(0, new ItemStack((ItemLike) ModItems.CARMEN_BADGE.get()));
        player.getInventory().setItem(1, new ItemStack(sword));
        PlayerDataManager.set(player, CurrencyManager.add(
                PlayerDataManager.get(player).withMilestones(true, false),
                "carmen:light_fragment", 100L));
        player.tickCount += 5;
        PlayerDataManager.handle(player, buy);
        report.check(PlayerDataManager.get(player).hasSkill("carmen:yang_bismok")
                        && player.getInventory().countItem(sword) == 1,
                "Existing bound sword is reused even with a full backpack");
        // Reset removes T2 again before verifyT3 writes its own data.
        PlayerDataManager.reset(player);
    }

    private void verifyT3(IndexPlayer player) {
        IndexPrescripts.clear(player);
        // 80 fragments with both the Index and T2 skills and both milestone flags set. The T3
        // purchase must use up the whole balance, 80 down to 0.
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1,
                Map.of("carmen:light_fragment", 80L), "carmen:fixer",
                Map.of("carmen:fixer/", "yang"),
                Map.of("carmen:index", Map.of(), "carmen:yang_bismok", Map.of()))
                .withMilestones(true, true));
        player.getInventory().setItem(0, new ItemStack((ItemLike) ModItems.CARMEN_BADGE.get()));
        player.tickCount += 5;
        PlayerDataManager.handle(player, new NetworkHandler.Action("skill",
                "carmen:rnfmabj", CatalogLoader.revision()));
        report.check(PlayerDataManager.get(player).hasSkill("carmen:rnfmabj")
                        && PlayerDataManager.get(player).balance("carmen:light_fragment") == 0L,
                "Real T3 purchase costs eighty fragments");
        // Ten successes; the stack count must stop at nine.
        for (int count = 1; count <= 10; count++) {
            assign(player, IndexPrescriptRules.Task.PICKUP);
            IndexPrescripts.advance(player, IndexPrescriptRules.Task.PICKUP, 1);
            report.check(IndexPrescripts.stacks(player) == Math.min(count, 9),
                    "T3 prescript rewards stack to nine");
        }
        player.setHealth(100F);
        player.invulnerableTime = 0;
        // Nine stacks at 3% each cut 10 damage to 7.3, so 100 health drops to 92.7.
        player.hurtServer(player.level(), player.damageSources().generic(), 10F);
        report.check(Math.abs(player.getHealth() - 92.7F) < .001D,
                "Nine blessings retain the per-stack reduction");
        // learn drops both upgrades, and refresh must then cut the existing stacks down to the T1
        // cap of three.
        learn(player);
        IndexPrescripts.refresh(player);
        report.check(IndexPrescripts.stacks(player) == 3,
                "Removing both upgrades restores the T1 blessing cap");
        IndexPrescripts.clear(player);
    }

    private void verifyBlessing(IndexPlayer player) {
        // Baseline values are read while no blessing is active, since the last completed call
        // cleared all stacks.
        double attack = player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        double speed = player.getAttributeValue(Attributes.ATTACK_SPEED);
        double movement = player.getAttributeValue(Attributes.MOVEMENT_SPEED);
        // Four successes: stacks are min(count, 3), and the shared timer grows by 600 ticks per
        // success even at the cap (600, 1200, 1800, 2400). At three stacks attack damage is 1.21
        // times the baseline, and both speeds are 1.30 times.
        for (int count = 1; count <= 4; count++) {
            assign(player, IndexPrescriptRules.Task.PICKUP);
            IndexPrescripts.advance(player, IndexPrescriptRules.Task.PICKUP, 1);
            int stacks = Math.min(count, 3);
            report.check(IndexPrescripts.stacks(player) == stacks
                            && player.getEffect(ModEffects.PRESCRIPT_BLESSING).getDuration() == count * 600
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_DAMAGE)
                                    - attack * (1 + .07D * stacks)) < .000001D
                            && Math.abs(player.getAttributeValue(Attributes.ATTACK_SPEED)
                                    - speed * (1 + .10D * stacks)) < .000001D
                            && Math.abs(player.getAttributeValue(Attributes.MOVEMENT_SPEED)
                                    - movement * (1 + .10D * stacks)) < .000001D,
                    "Success stacks the real three attributes and shared timer even at the cap");
        }
        // Three stacks at 3% each cut 10 damage to 9.1, so 50 health drops to 40.9.
        player.setHealth(50F);
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), player.damageSources().generic(), 10F);
        report.check(Math.abs(player.getHealth() - 40.9F) < .0001D,
                "Three stacks reduce actual damage by nine percent");

        float before = player.getHealth();
        // Nineteen ticks are one short of a healing pulse, so health must not change.
        for (int tick = 0; tick < 19; tick++) player.effectsTick();
        report.check(player.getHealth() == before, "Healing waits for a full second");
        // A reward at the cap just before the twentieth tick must not restart the pulse count, so
        // the next tick heals one point.
        assign(player, IndexPrescriptRules.Task.PICKUP);
        IndexPrescripts.advance(player, IndexPrescriptRules.Task.PICKUP, 1);
        player.effectsTick();
        report.check(player.getHealth() == before + 1F,
                "Reward at the cap preserves the healing pulse");
        IndexPrescripts.clear(player);

        // Amplifier 1 is two stacks, which does not heal. After its 20 ticks the effect expires
        // and attack damage must return exactly to the baseline.
        player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 20, 1,
                false, false, true));
        before = player.getHealth();
        for (int tick = 0; tick < 20; tick++) player.effectsTick();
        report.check(!player.hasEffect(ModEffects.PRESCRIPT_BLESSING)
                        && player.getHealth() == before
                        && player.getAttributeValue(Attributes.ATTACK_DAMAGE) == attack,
                "Lower stacks do not heal; expiry removes all stacks and attributes");
    }

    private void verifyPenalty(IndexPlayer player) {
        // Checks the failure penalty for 0 to 3 stacks; amplifier stacks - 1 gives the count, and
        // 457 ticks is the timer that the three-stack case must keep.
        for (int stacks = 0; stacks <= 3; stacks++) {
            IndexPrescripts.clear(player);
            player.setHealth(100F);
            if (stacks > 0)
                player.addEffect(new MobEffectInstance(ModEffects.PRESCRIPT_BLESSING,
                        457, stacks - 1, false, false, true));
            // The assignment is built directly with the arguments 2 and 1, and the checks expect
            // the next tick to end it as failed.
            player.setData(ModAttachments.INDEX_ASSIGNMENT,
                    Optional.of(new IndexPrescriptRules.Assignment(
                            IndexPrescriptRules.Task.JUMP, 2, 1)));
            tick(player);
            // Expiry removes two layers, and each layer that is missing costs 8 health. For 0
            // stacks health is 84; for 1 stack it is 92 with no stacks left; for 2 it is 100 with
            // none left; for 3 it is 100 with one left.
            report.check(player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty()
                            && IndexPrescripts.stacks(player) == Math.max(0, stacks - 2)
                            && player.getHealth() == 100 - Math.max(0, 2 - stacks) * 8,
                    "Expiry removes two layers and pays only missing layers in exact health");
            if (stacks == 3)
                report.check(player.getEffect(ModEffects.PRESCRIPT_BLESSING)
                                .getDuration() == 457,
                        "Three-to-one penalty preserves the remaining timer without a hidden stronger layer");
            float settledHealth = player.getHealth();
            // A second tick must not charge the penalty again.
            tick(player);
            report.check(player.getHealth() == settledHealth,
                    "Failure settles once");
        }
        IndexPrescripts.clear(player);
        player.setData(ModAttachments.INDEX_ASSIGNMENT,
                Optional.of(new IndexPrescriptRules.Assignment(IndexPrescriptRules.Task.JUMP, 2, 1)));
        // With INDEX_TICK at -1 the deadline counts as passed, so a matching action at this moment
        // must not grant a blessing.
        player.setData(ModAttachments.INDEX_TICK, -1L);
        IndexPrescripts.advance(player, IndexPrescriptRules.Task.JUMP, 1);
        report.check(!player.hasEffect(ModEffects.PRESCRIPT_BLESSING),
                "An action at the expired deadline cannot gain a reward");
    }
}
