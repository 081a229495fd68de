/*
 * Drives the Argalia challenge through BossFixture with the black_silence skill, entering the
 * arena with a finale invitation. The first test lands oversized hits and ticks through bounded
 * loops until each phase change or floor drop. It then checks the defeat record, the victory
 * message and the single disc drop. The second test lets the hook stun the player and checks that
 * both the click path and a direct start of item use are refused.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The Argalia finale, entered with a finale invitation; its hook's stun refuses item use. */
class ArgaliaChallengeTest {
    @Test
    void finaleInvitationLeadsThroughBothPhasesToTheDisc() {
        BossFixture f = new BossFixture("black_silence");
        // The maximum is raised before setHealth, because setHealth clamps to the current maximum.
        f.player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        f.player.setHealth(1000.0F);
        f.use(ModItems.FINALE_INVITATION.get());
        ServerLevel arena = f.player.level();
        assertEquals(ModWorldgen.ARGALIA_ARENA, arena.dimension());
        assertTrue(f.keys().contains("message.carmen.argalia_preparing"));
        // Two ticks past preparation, so the session has spawned the actor before it is looked up.
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        ArgaliaBossEntity argalia = assertInstanceOf(ArgaliaBossEntity.class, BossChallengeManager.actor(f.player.getUUID()));
        // Phase one stops at its 500 floor; the kneel and the transformation then bring phase two.
        argalia.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F);
        assertEquals(500.0F, argalia.getHealth());
        assertFalse(argalia.phaseTwo());
        // The loop is capped at 200 ticks, so a missing transformation fails the assertion instead
        // of hanging.
        for (int i = 0; i < 200 && !argalia.phaseTwo(); i++) f.tick(1);
        assertTrue(argalia.phaseTwo());
        // Each of phase two's two eruptions lowers the floor: to 200, then to nothing.
        for (float floor : new float[] {200.0F, 0.0F}) {
            // Up to 400 ticks per eruption; the loop leaves as soon as the floor reaches the
            // target.
            for (int i = 0; i < 400 && argalia.healthFloor() > floor; i++) f.tick(1);
            assertEquals(floor, argalia.healthFloor());
            // Clearing invulnerableTime lets this hit land even if Argalia was struck within its
            // immunity window.
            argalia.invulnerableTime = 0;
            // A 100000 hit stops at the floor: 200 health after the first eruption, then 0 after
            // the second.
            argalia.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F);
            assertEquals(floor, argalia.getHealth());
        }
        // One more tick lets the session handle the death before the record, message and drop are
        // checked.
        f.tick(1);
        assertTrue(PlayerDataManager.get(f.player).hasDefeatedBoss("carmen:argalia"));
        assertTrue(f.keys().contains("message.carmen.argalia_victory"));
        assertEquals(1, BossFixture.dropped(arena, ModItems.ARGALIA_DISC.get()));
    }

    @Test
    void aPlayerStunnedByTheHookCannotStartEating() {
        BossFixture f = new BossFixture("black_silence");
        f.use(ModItems.FINALE_INVITATION.get());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        Entity argalia = BossChallengeManager.actor(f.player.getUUID());
        // Beyond the hook's reach, Argalia hooks the player and stuns them.
        f.player.snapTo(argalia.getX() + 12.0, argalia.getY(), argalia.getZ(), 0.0F, 0.0F);
        for (int i = 0; i < 100 && !ZelkovaStatusEffects.isStunned(f.player); i++) f.tick(1);
        assertTrue(ZelkovaStatusEffects.isStunned(f.player));
        // Food level 10 is below full, so the bread could be eaten if nothing blocked it.
        f.player.getFoodData().setFoodLevel(10);
        f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BREAD));
        // The right click is refused, and so is a use started by other means.
        assertEquals(InteractionResult.PASS, f.useHeld());
        // startUsingItem skips the click path, yet isUsingItem stays false, so the stun blocks use
        // at that level too.
        f.player.startUsingItem(InteractionHand.MAIN_HAND);
        assertFalse(f.player.isUsingItem());
    }
}
