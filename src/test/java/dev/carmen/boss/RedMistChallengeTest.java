/*
 * Runs the Red Mist challenge in five scenarios, each on a fresh BossFixture with the gebura
 * skill. They cover the path from the past invitation to victory and return, tracking of the boss
 * to a joined client, a deflected arrow, an arrow counter refused while the challenger spectates,
 * and a Mimicry parry against the transformation wave. After the invitation, each test ticks past
 * the preparation before reading the boss from BossChallengeManager, because it is null until
 * then.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.ClientWorld;
import dev.carmen.combat.ActionController;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.RedMistBossRules;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The Red Mist challenge, entered with a past invitation. */
class RedMistChallengeTest {
    /** The invitation admits a Gebura holder; the boss spawns after preparation; its death wins, records and drops the disc, then returns. */
    @Test
    void pastInvitationLeadsToRedMistVictoryAndReturn() {
        BossFixture f = new BossFixture("gebura");
        // The fixture puts two invitations in the hand, so one left afterwards shows exactly one
        // was spent.
        assertEquals(InteractionResult.SUCCESS, f.use(ModItems.PAST_INVITATION.get()));
        assertEquals(1, f.player.getMainHandItem().getCount());
        ServerLevel arena = f.player.level();
        assertEquals(ModWorldgen.BOSS_ARENA, arena.dimension());
        assertTrue(f.keys().contains("message.carmen.red_mist_preparing"));
        // After 140 ticks there is still no boss, and two more ticks bring it, so it spawns at
        // tick 141 or 142.
        f.tick(140);
        assertNull(BossChallengeManager.boss(f.player.getUUID()));
        f.tick(2);
        RedMistBossEntity boss = BossChallengeManager.boss(f.player.getUUID());
        assertNotNull(boss);
        assertEquals(BossChallengeSession.Phase.FIGHTING, BossChallengeManager.session(f.player.getUUID()).phase());
        // From the full 1200 shown in the arrow test, 500 points would leave 700, but the first
        // phase stops the health at 800.
        boss.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 500.0F);
        assertEquals(800.0F, boss.getHealth(), "the first phase ends at its 800 floor");
        // Health is zeroed and die is called directly, which skips the phase floors that would
        // stop damage.
        boss.setHealth(0.0F);
        boss.die(f.player.damageSources().playerAttack(f.player));
        // One tick lets the session handle the death, recording the win, sending the victory
        // message and dropping the disc.
        f.tick(1);
        assertTrue(PlayerDataManager.get(f.player).hasDefeatedBoss("carmen:red_mist"));
        assertTrue(f.keys().contains("message.carmen.red_mist_victory"));
        // dropped adds up the counts of every matching item entity in the arena, so this means
        // exactly one disc in total.
        assertEquals(1, BossFixture.dropped(arena, ModItems.RED_MIST_DISC.get()));
        f.tick((int) BossChallengeSession.VICTORY_TICKS + 2);
        assertEquals(Level.OVERWORLD, f.player.level().dimension());
        // The player is back at x 8.5, the spot the fixture placed them on before entering.
        assertEquals(8.5, f.player.getX());
        // The stored return point is cleared once it has been used.
        assertTrue(f.player.getData(ModAttachments.BOSS_RETURN).isEmpty());
        assertEquals(0, BossChallengeManager.activeCount());
    }

    /** With the client joined: the boss reaches the client's level as the tracker sends it, is drawn there, and leaves it when it dies. */
    @Test
    void bossIsTrackedToTheJoinedClientAndDrawnThere() {
        // The client side is loaded, so the server's entity tracker has a client level to send the
        // boss to.
        BossFixture f = new BossFixture(true, "gebura");
        f.use(ModItems.PAST_INVITATION.get());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        RedMistBossEntity boss = BossChallengeManager.boss(f.player.getUUID());
        // The boss is moved two blocks and turned to yaw 90. Position and yaw now differ from the
        // spawn values, so the copy's match shows that updates are sent.
        boss.snapTo(boss.getX() + 2.0, boss.getY(), boss.getZ(), 90.0F, 0.0F);
        // One tick lets the tracker send the move and rotation before the client copy is compared.
        f.tick(1);
        // The client copy is looked up by the server entity's network id.
        RedMistBossEntity copy = assertInstanceOf(RedMistBossEntity.class, ClientWorld.level().getEntity(boss.getId()));
        assertEquals(boss.getUUID(), copy.getUUID());
        assertEquals(f.player.getUUID(), copy.ownerId());
        assertEquals(boss.position(), copy.position());
        assertEquals(boss.getYRot(), copy.getYRot());
        assertFalse(ClientWorld.draw(copy).vertices.isEmpty());
        boss.setHealth(0.0F);
        boss.die(f.player.damageSources().playerAttack(f.player));
        // Removal is given up to 100 ticks, since the boss is not removed in the same tick it
        // dies.
        for (int i = 0; i < 100 && !boss.isRemoved(); i++) f.tick(1);
        assertTrue(boss.isRemoved());
        // Once the server removes the boss, the client level no longer has an entity under its id.
        assertNull(ClientWorld.level().getEntity(boss.getId()));
    }

    /** The challenger's arrows do not land: the Red Mist deflects them (a ranged counter) and keeps its health. */
    @Test
    void challengersArrowIsDeflected() {
        BossFixture f = new BossFixture("gebura");
        f.use(ModItems.PAST_INVITATION.get());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        RedMistBossEntity boss = BossChallengeManager.boss(f.player.getUUID());
        ServerLevel arena = f.player.level();
        // The arrow is only created, not added to the level; it serves as the damage source's
        // direct entity, with the player as its owner.
        Arrow arrow = EntityType.ARROW.create(arena, EntitySpawnReason.COMMAND);
        arrow.setOwner(f.player);
        // A false return means the hit was not applied.
        assertFalse(boss.hurtServer(arena, arena.damageSources().arrow(arrow, f.player), 10.0F));
        // 1200 is the boss's untouched health after the preparation, so no damage got through.
        assertEquals(1200.0F, boss.getHealth());
        assertEquals(RedMistBossEntity.Motion.DEFLECTING, boss.motion());
    }

    /** An arrow landing mid-stroke while the challenger spectates is refused, and the horizontal stroke goes on once the challenger returns. */
    @Test
    void refusedArrowCounterLeavesTheAttackGoing() {
        BossFixture f = new BossFixture("gebura");
        f.use(ModItems.PAST_INVITATION.get());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        RedMistBossEntity boss = BossChallengeManager.boss(f.player.getUUID());
        ServerLevel arena = f.player.level();
        // The test waits up to 400 ticks for the boss to start an attack.
        for (int i = 0; i < 400 && boss.motion() != RedMistBossEntity.Motion.ATTACKING; i++) f.tick(1);
        // The challenger steps back out of the opening vertical lunge; the horizontal stroke follows.
        var back = f.player.position().subtract(boss.position()).multiply(1.0, 0.0, 1.0).normalize().scale(6.0);
        f.player.snapTo(f.player.getX() + back.x, f.player.getY(), f.player.getZ() + back.z);
        // The test then waits for the stroke to turn horizontal while the attack is still running.
        for (int i = 0; i < 400 && boss.stroke() != RedMistBossRules.Stroke.HORIZONTAL; i++) f.tick(1);
        assertEquals(RedMistBossEntity.Motion.ATTACKING, boss.motion());
        // The arrow hits while the challenger is in spectator mode, and the counter is refused.
        f.player.setGameMode(GameType.SPECTATOR);
        Arrow arrow = EntityType.ARROW.create(arena, EntitySpawnReason.COMMAND);
        arrow.setOwner(f.player);
        boss.hurtServer(arena, arena.damageSources().arrow(arrow, f.player), 10.0F);
        f.player.setGameMode(GameType.SURVIVAL);
        // Five ticks in survival show that the refused counter did not cut the horizontal stroke
        // short.
        f.tick(5);
        assertEquals(RedMistBossEntity.Motion.ATTACKING, boss.motion());
        assertEquals(RedMistBossRules.Stroke.HORIZONTAL, boss.stroke());
    }

    /** The transformation wave is a blast: a Mimicry parry facing it backsteps out instead of taking the 40 damage. */
    @Test
    void mimicryParryBackstepsOutOfTheTransformationWave() {
        BossFixture f = new BossFixture("gebura");
        f.use(ModItems.PAST_INVITATION.get());
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        RedMistBossEntity boss = BossChallengeManager.boss(f.player.getUUID());
        ServerLevel arena = f.player.level();
        f.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        // The yaw atan2(px - bx, bz - pz) faces the player toward the boss. For example, a boss
        // due south at the same x gives atan2(0, positive) = 0, which is south.
        f.player.setYRot((float) Math.toDegrees(Math.atan2(f.player.getX() - boss.getX(), boss.getZ() - f.player.getZ())));
        // Pressing USE while holding Mimicry at the current game time starts the parry that the
        // wave then meets.
        ActionController.input(f.player, new ActionInput(ActionInput.Button.USE, true), arena.getGameTime());
        // The wave's source has no direct entity, with the boss as the cause and the boss's
        // position as where it comes from.
        DamageSource wave = new DamageSource(arena.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(RedMistBossEntity.BURST_DAMAGE), null, boss, boss.position());
        float health = f.player.getHealth();
        // A false return together with unchanged health shows the 40 damage was avoided entirely.
        assertFalse(f.player.hurtServer(arena, wave, 40.0F));
        assertEquals(health, f.player.getHealth());
        assertEquals("carmen:mimicry_backstep", ActionController.snapshot(f.player).action());
    }
}
