/*
 * Tests the Index prescript ability against a booted server fixture. A request delivered to the
 * server stores the current prescript in the INDEX_ASSIGNMENT attachment, as an Optional that is
 * empty while none is pending. Fulfilling the task clears the attachment and adds a stack, which
 * lowers damage taken. A timer that runs out also clears it, but at a cost in stacks and health.
 * The request draws its task at random, so tests that need a given task overwrite the attachment
 * with assign after learning "carmen:index".
 */
package dev.carmen.core.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.network.IndexPrescriptNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.Optional;

import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Index prescripts (C2S carmen:index_prescript), their blessing and their penalty. */
class IndexPrescriptsTest {
    @Test
    void aFinishedPrescriptBlessesAndEachStackLowersDamageTaken() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        AbilityFixture.learn(player, "carmen:index");
        start.messages();

        // The request goes through the same server handler a client packet would; a present
        // assignment afterwards is the sign it was accepted.
        NetworkRegistry.deliverToServer(player, new IndexPrescriptNetwork.Request());
        assertTrue(player.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent());
        assertEquals("message.carmen.prescript_received",
                ((TranslatableContents) start.messages().get(0).getContents()).getKey());
        // The random task from the request is replaced with KILL so that the cow's death below is
        // what fulfils it.
        assign(player, IndexPrescriptRules.Task.KILL);
        Cow cow = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 2, 0, 0);
        // 100 damage is far above a cow's health, so this one hit kills it and counts as the
        // player's kill.
        cow.hurtServer(level, player.damageSources().playerAttack(player), 100.0F);
        assertEquals(1, IndexPrescripts.stacks(player));
        assertTrue(player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty());

        Zombie zombie = AbilityFixture.spawn(level, EntityType.ZOMBIE, Zombie::new, 1, 0, 0);
        float health = player.getHealth();
        // With one stack a 10-damage hit takes 10 × 0.97 = 9.7 health, the exact value checked
        // below.
        player.hurtServer(level, player.damageSources().mobAttack(zombie), 10.0F);
        assertEquals(health - 10.0F * 0.97F, player.getHealth(), 1e-4);
    }

    /** PLACE and EAT prescripts are fulfilled by the game's own actions: a block placed from the hand, food eaten up. */
    @Test
    void placingABlockAndEatingUpFoodFulfilTheirPrescripts() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        AbilityFixture.learn(player, "carmen:index");
        assign(player, IndexPrescriptRules.Task.PLACE);
        // The block pile is placed by clicking the block two along x and one below the player's
        // feet, which is ground beside the player.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BOOK_PILE.get()));
        AbilityFixture.click(player, player.blockPosition().offset(2, -1, 0));
        assertEquals(1, IndexPrescripts.stacks(player));
        assertTrue(player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty());

        assign(player, IndexPrescriptRules.Task.EAT);
        // Food is set below full because a hungry player is needed before bread can be eaten.
        player.getFoodData().setFoodLevel(10);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD));
        // useItem only starts eating; the 40 ticks that follow outlast bread's eating time, so the
        // emptied hand proves the bread was finished.
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        AbilityFixture.ticks(start, 40);
        assertTrue(player.getMainHandItem().isEmpty());
        // The count reaches 2 because the stack from the PLACE prescript above is kept.
        assertEquals(2, IndexPrescripts.stacks(player));
        assertTrue(player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty());
    }

    /** As the mod's own checks do: the task is drawn at random, so the one to fulfil is set. */
    private static void assign(ServerPlayer player, IndexPrescriptRules.Task task) {
        // Assignment.start builds a fresh assignment for the task, so its timer starts at this
        // call.
        player.setData(ModAttachments.INDEX_ASSIGNMENT, Optional.of(IndexPrescriptRules.Assignment.start(task)));
    }

    @Test
    void aMissedTimerCostsTwoStacksAndHealthForEachStackShortOfTwo() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        AbilityFixture.learn(player, "carmen:index");
        // With this blessing on, the miss below costs exactly one HEALTH_PER_MISSING_STACK and
        // leaves no stacks.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(ModEffects.PRESCRIPT_BLESSING, 2000, 0));
        NetworkRegistry.deliverToServer(player, new IndexPrescriptNetwork.Request());
        float health = player.getHealth();
        // One tick short of TASK_TICKS the assignment is still pending; the single tick after it
        // expires it, so the timer ends on exactly its TASK_TICKS-th tick.
        AbilityFixture.ticks(start, IndexPrescriptRules.TASK_TICKS - 1);
        assertTrue(player.getData(ModAttachments.INDEX_ASSIGNMENT).isPresent());
        start.tick();
        assertTrue(player.getData(ModAttachments.INDEX_ASSIGNMENT).isEmpty());
        assertEquals(0, IndexPrescripts.stacks(player));
        assertEquals(health - IndexPrescriptRules.HEALTH_PER_MISSING_STACK, player.getHealth());
    }
}
