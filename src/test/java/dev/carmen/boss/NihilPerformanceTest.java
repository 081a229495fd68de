/*
 * Walks one Nihil performance from the invitation to the Jester's first stagger. With Resistance V
 * on, the player uses the performance item. The test then ticks through the preparation, damages
 * the girls to bring in the second pair and kill all four, and waits for the Jester. Damage drives
 * the Jester to the first stage's floor so that Greed's mechanism phase begins. A plain Happiness
 * Fist is refused there, while the one dropped by Greed's statue, thrown at the centre, brings the
 * stagger.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.boss.NihilPhaseRules;
import dev.carmen.item.NihilMechanismItem;
import dev.carmen.network.NihilBattleNetwork;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The Nihil performance: the four girls, the Jester, and the first stage's statue and mechanism item. */
class NihilPerformanceTest {
    @Test
    void performanceRunsFromTheGirlsToTheJesterAndTheGreedMechanism() {
        BossFixture f = new BossFixture();
        // Resistance at amplifier 4 (level V) lasts 10_000 ticks, long enough to cover the whole
        // test.
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        f.use(ModItems.NIHIL_PERFORMANCE.get());
        ServerLevel arena = f.player.level();
        assertEquals(ModWorldgen.NIHIL_ARENA, arena.dimension());
        NihilBattle battle = BossChallengeManager.nihilBattle(f.player.getUUID());
        // Ninety-nine ticks pass with no girl, and three more bring the first pair, so they appear
        // at tick 100, 101 or 102.
        f.tick(99);
        assertTrue(battle.actors().isEmpty(), "no girl during the preparation");
        f.tick(3);
        assertEquals(2, battle.actors().size(), "Greed and Hatred come first");
        // The other pair joins once the first pair's health together falls below 500.
        hurt(f, battle.actor(NihilActorEntity.Kind.GREED), 250.0F);
        // The two hits total 501 points. The other pair is counted right after, with no tick in
        // between, so they join during the damage handling itself.
        hurt(f, battle.actor(NihilActorEntity.Kind.HATRED), 251.0F);
        assertEquals(4, battle.actors().size());
        // Every girl, including the two already hurt, takes a killing blow. Each death leaves a
        // statue behind.
        for (NihilActorEntity girl : battle.actors()) hurt(f, girl, 100_000.0F);
        assertEquals(4, battle.statues().size(), "each girl leaves her statue");
        // The Jester's scene is given up to 300 ticks to start.
        for (int i = 0; i < 300 && battle.scene() != NihilBattleNetwork.ScenePhase.JESTER; i++) f.tick(1);
        NihilActorEntity jester = battle.actor(NihilActorEntity.Kind.JESTER);
        assertNotNull(jester);
        // Jester's 3000 health comes down in a 3000-point budget: the first stage stops at 2550 and starts Greed's mechanism.
        hurt(f, jester, 100_000.0F);
        // The 100_000-point hit leaves the Jester at exactly 2550, which is 3000 minus 450.
        assertEquals(2550.0F, jester.getHealth());
        // The mechanism phase is reached on a later tick, not the moment the floor is hit, so the
        // test waits up to 100 ticks.
        for (int i = 0; i < 100 && battle.phaseState().phase() != NihilPhaseRules.Phase.MECHANISM; i++) f.tick(1);
        assertEquals(NihilPhaseRules.Phase.MECHANISM, battle.phaseState().phase());

        // Only the mechanism item her statue drops, carrying this session's token, works.
        f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.HAPPINESS_FIST.get()));
        // A freshly made Happiness Fist carries no session token, so using it fails.
        assertEquals(InteractionResult.FAIL, f.useHeld());
        NihilStatueEntity greed = battle.statues().stream()
                .filter(s -> s.girlKind() == NihilActorEntity.Kind.GREED).findFirst().orElseThrow();
        // One point of damage is enough: the statue accepts the hit, and afterwards an item entity
        // holding a mechanism item is found in the arena.
        assertTrue(greed.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 1.0F));
        ItemEntity drop = arena.getAllEntities().stream().filter(e -> e instanceof ItemEntity i
                && i.getItem().getItem() instanceof NihilMechanismItem).map(ItemEntity.class::cast).findFirst().orElseThrow();
        // The main hand is emptied before the pickup, and the next assertion then finds the fist
        // in it.
        f.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        drop.playerTouch(f.player);
        assertTrue(f.player.getMainHandItem().is(ModItems.HAPPINESS_FIST.get()));
        // Greed's fist, thrown from ten blocks south at the centre, breaks the charge and floors the Jester.
        f.player.snapTo(battle.center().add(0.0, 0.0, 10.0), 180.0F, 0.0F);
        assertTrue(f.useHeld().consumesAction());
        // The stagger is given up to 60 ticks to follow the throw.
        for (int i = 0; i < 60 && battle.phaseState().phase() != NihilPhaseRules.Phase.STAGGER; i++) f.tick(1);
        assertEquals(NihilPhaseRules.Phase.STAGGER, battle.phaseState().phase());
    }

    /**
     * Hurts a Nihil actor as a player attack from the fixture's player.
     */
    private static void hurt(BossFixture f, NihilActorEntity actor, float damage) {
        // Zeroing invulnerableTime lets several hits land within one tick; otherwise the
        // hurt-cooldown window after a hit could swallow the next one.
        actor.invulnerableTime = 0;
        actor.hurtServer(f.player.level(), f.player.damageSources().playerAttack(f.player), damage);
    }
}
