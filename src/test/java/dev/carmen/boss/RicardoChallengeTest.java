/*
 * Plays one Ricardo challenge through with BossFixture ticks. Using the coupon sends the player to
 * the Ricardo arena, where the four brothers are killed at once after preparation and Ricardo
 * alone appears some ticks later. His health holds at 700 until his ultimate has finished, and
 * only his later death gives the victory message and one bargain coupon and one revenge book.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;

import org.junit.jupiter.api.Test;

/** Ricardo and the brothers: four brothers, then Ricardo, whose fall alone pays the coupon and the book. */
class RicardoChallengeTest {
    @Test
    void couponLeadsThroughTheBrothersToRicardoAndHisDrops() {
        BossFixture f = new BossFixture();
        // Amplifier 4 is Resistance V, which in vanilla cancels all damage, so the fight cannot
        // end in a loss while the test ticks.
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        f.use(ModItems.UNKNOWN_HAIR_COUPON.get());
        ServerLevel arena = f.player.level();
        assertEquals(ModWorldgen.RICARDO_ARENA, arena.dimension());
        assertTrue(f.keys().contains("message.carmen.ricardo_preparing"));
        // The two extra ticks take the session past the end of preparation, so the brothers exist
        // when the battle is read.
        f.tick((int) BossChallengeSession.PREPARATION_TICKS + 2);
        RicardoBattle battle = BossChallengeManager.ricardoBattle(f.player.getUUID());
        assertEquals(4, battle.actors().size());
        battle.actors().forEach(brother -> brother.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F));
        f.tick(1);
        assertEquals(0, arena.getAllEntities().stream().filter(ItemEntity.class::isInstance).count(), "the brothers drop nothing");
        f.tick(39);
        assertNull(battle.boss());
        // Ricardo appears forty-one ticks after the brothers fall (1 + 39 + 1): after forty the
        // boss slot is still null, one tick more and it holds him.
        f.tick(1);
        RicardoFighterEntity ricardo = battle.boss();
        assertTrue(ricardo.isRicardo());
        // He holds at 700 until his ultimate is over; only then can he fall.
        ricardo.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F);
        assertEquals(700.0F, ricardo.getHealth());
        for (int i = 0; i < 1200 && !ricardo.ultimateFinished(); i++) f.tick(1);
        // The first hit opened the post-hurt immunity window, during which an equal hit of 100000
        // would be ignored, so it is cleared before the killing blow.
        ricardo.invulnerableTime = 0;
        ricardo.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F);
        f.tick(1);
        assertTrue(f.keys().contains("message.carmen.ricardo_victory"));
        assertEquals(1, BossFixture.dropped(arena, ModItems.BARGAIN_HAIR_COUPON.get()));
        assertEquals(1, BossFixture.dropped(arena, ModItems.REVENGE_BOOK.get()));
    }
}
