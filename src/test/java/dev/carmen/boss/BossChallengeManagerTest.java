package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The boss challenge framework: entry gates, admission, the lethal-hit defeat and the return. */
class BossChallengeManagerTest {
    /** Each gate refuses with its own message and leaves the invitation in the hand. */
    @Test
    void entryGatesRefuseWithoutSpendingTheInvitation() {
        BossFixture f = new BossFixture();
        f.keys();
        assertEquals(InteractionResult.FAIL, f.use(ModItems.PAST_INVITATION.get()));
        assertEquals(InteractionResult.FAIL, f.use(ModItems.BLOODSTAINED_SCORE.get()));
        assertEquals(InteractionResult.FAIL, f.use(ModItems.FINALE_INVITATION.get()));
        assertEquals(InteractionResult.FAIL, f.use(ModItems.FIERY_INVITATION.get()));
        assertEquals(List.of("message.carmen.invitation_requires_gebura", "message.carmen.invitation_unavailable",
                "message.carmen.finale_invitation_requires_black_silence",
                "message.carmen.fiery_invitation_requires_fervent_emotions"), f.keys());
        assertEquals(2, f.player.getMainHandItem().getCount());

        // Outside the overworld no invitation is accepted, even one without a skill gate.
        f.player.teleportTo(f.start.server.getLevel(Level.NETHER), 0.0, 65.0, 0.0, Set.of(), 0.0F, 0.0F, true);
        assertEquals(InteractionResult.FAIL, f.use(ModItems.TAILOR_INVITATION.get()));
        assertEquals(List.of("message.carmen.invitation_overworld_only"), f.keys());
        assertEquals(0, BossChallengeManager.activeCount());
    }

    /** The travel guard keeps a player without a session of its own out of an arena dimension: the teleport does not happen. */
    @Test
    void travelIntoAnArenaWithoutASessionIsRefused() {
        BossFixture f = new BossFixture();
        Vec3 home = f.player.position();
        assertFalse(f.player.teleportTo(f.start.server.getLevel(ModWorldgen.TAILOR_ARENA), 0.0, 65.0, 0.0, Set.of(), 0.0F, 0.0F, true));
        assertEquals(Level.OVERWORLD, f.player.level().dimension());
        assertEquals(home, f.player.position());
    }

    /**
     * A lethal hit in the fight is held at 1 health (the totem kept), freezes the player, and returns them without a refund;
     * the joined client has the effects held before entering inside, and the server's health at home.
     */
    @Test
    void lethalHitIsADefeatThatReturnsWithoutRefund() {
        BossFixture f = new BossFixture(true, "gebura");
        f.player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 10_000, 4));
        f.use(ModItems.PAST_INVITATION.get());
        assertEquals(4, Minecraft.getInstance().player.getEffect(MobEffects.STRENGTH).getAmplifier());
        // A second use while admitted is refused and costs nothing.
        assertEquals(InteractionResult.FAIL, f.use(ModItems.PAST_INVITATION.get()));
        assertTrue(f.keys().contains("message.carmen.invitation_busy"));
        f.player.getMainHandItem().shrink(1);
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        f.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
        f.player.hurtServer(f.player.level(), f.player.damageSources().generic(), 1000.0F);
        assertTrue(f.player.isAlive());
        assertEquals(1.0F, f.player.getHealth());
        assertTrue(f.player.getOffhandItem().is(Items.TOTEM_OF_UNDYING));
        f.tick(1);
        assertEquals(BossChallengeSession.Outcome.DEFEAT, BossChallengeManager.session(f.player.getUUID()).outcome());
        assertTrue(f.player.getData(ModAttachments.BOSS_EXIT_FROZEN));
        assertTrue(f.keys().contains("message.carmen.boss_defeat.red_mist"));
        f.tick((int) BossChallengeSession.DEFEAT_TICKS + 2);
        assertEquals(Level.OVERWORLD, f.player.level().dimension());
        assertFalse(f.player.getData(ModAttachments.BOSS_EXIT_FROZEN));
        assertTrue(f.player.getData(ModAttachments.BOSS_RETURN).isEmpty());
        assertEquals(1, f.player.getMainHandItem().getCount(), "a defeat refunds nothing");
        assertEquals(1.0F, Minecraft.getInstance().player.getHealth());
    }

    /** The boss falling in the same frame as the player's lethal hit turns the pending defeat into a victory. */
    @Test
    void bossDeathInTheLethalFrameWins() {
        BossFixture f = new BossFixture("gebura");
        f.use(ModItems.PAST_INVITATION.get());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        RedMistBossEntity boss = BossChallengeManager.boss(f.player.getUUID());
        f.player.hurtServer(f.player.level(), f.player.damageSources().generic(), 1000.0F);
        boss.setHealth(0.0F);
        boss.die(f.player.damageSources().playerAttack(f.player));
        f.tick(1);
        assertEquals(BossChallengeSession.Outcome.VICTORY, BossChallengeManager.session(f.player.getUUID()).outcome());
        assertFalse(f.player.getData(ModAttachments.BOSS_EXIT_FROZEN));
    }

    /** A fight that cannot be set up gives the invitation back and sends the player home. */
    @Test
    void failedSetupRefundsTheInvitationAndReturns() {
        BossFixture f = new BossFixture();
        // Something stands where the first brother would appear (slot 0 is centred on the origin).
        ServerLevel arena = f.start.server.getLevel(ModWorldgen.RICARDO_ARENA);
        arena.setBlock(new BlockPos(5, 65, -3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        f.use(ModItems.UNKNOWN_HAIR_COUPON.get());
        assertEquals(1, f.player.getMainHandItem().getCount());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 3);
        assertEquals(Level.OVERWORLD, f.player.level().dimension());
        assertEquals(2, f.player.getMainHandItem().getCount());
        assertTrue(f.player.getData(ModAttachments.BOSS_RETURN).isEmpty());
        assertEquals(0, BossChallengeManager.activeCount());
    }
}
