package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.ClientWorld;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.boss.RedWolfCombatRules;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The Red Wolf hunt: who kills the Wolf decides how the hunt ends and what it leaves. */
class RedWolfHuntTest {
    private static final List<Identifier> PLAYED = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener((PlaySoundEvent event) -> PLAYED.add(event.getSound().getIdentifier()));
    }

    private static RedWolfBattle admit(BossFixture f) {
        f.player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10_000, 4));
        f.use(ModItems.HUNTING_BOUNTY.get());
        assertEquals(ModWorldgen.RED_WOLF_ARENA, f.player.level().dimension());
        RedWolfBattle battle = BossChallengeManager.redWolfBattle(f.player.getUUID());
        assertNull(battle.red(), "the actors wait out the preparation");
        f.tick(102);
        assertTrue(battle.red().isAlive() && battle.wolf().isAlive());
        return battle;
    }

    /** Red's own kill wins; she walks off leaving the hunting page, and the hunter goes home. */
    @Test
    void redsKillOfTheWolfWinsAndSheLeavesThePage() {
        BossFixture f = new BossFixture();
        RedWolfBattle battle = admit(f);
        ServerLevel arena = f.player.level();
        RedWolfEntity red = battle.red();
        battle.wolf().hurtServer(arena, red.damageSources().mobAttack(red), 100_000.0F);
        f.tick(1);
        assertTrue(f.keys().contains("message.carmen.red_wolf_victory"));
        f.tick(40);
        assertTrue(red.isRemoved());
        assertEquals(1, BossFixture.dropped(arena, ModItems.HUNTING_TARGET_PAGE.get()));
        f.tick((int) BossChallengeSession.VICTORY_TICKS);
        assertEquals(Level.OVERWORLD, f.player.level().dimension());
    }

    /**
     * The hunter's kill of the Wolf enrages Red against them (her rage message cues the joined
     * client's chat listener); she then has to be slain, and leaves her scar page.
     */
    @Test
    void huntersKillEnragesRedWhoMustFallToo() {
        BossFixture f = new BossFixture(true);
        RedWolfBattle battle = admit(f);
        PLAYED.clear();
        ServerLevel arena = f.player.level();
        battle.wolf().hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F);
        RedWolfEntity red = battle.red();
        for (int i = 0; i < 200 && !red.enraged(); i++) f.tick(1);
        assertTrue(red.enraged());
        assertFalse(battle.complete());
        assertTrue(f.keys().contains("message.carmen.red_wolf_red_rage"));
        assertEquals(List.of(SoundEvents.LEVER_CLICK.location()), PLAYED);
        red.invulnerableTime = 0;
        red.hurtServer(arena, f.player.damageSources().playerAttack(f.player), 100_000.0F);
        f.tick(1);
        assertEquals(BossChallengeSession.Outcome.VICTORY, BossChallengeManager.session(f.player.getUUID()).outcome());
        assertEquals(1, BossFixture.dropped(arena, ModItems.SCAR_PAGE.get()));
    }

    /**
     * Mid-attack the renderer draws the attack's effect mesh, and once the Black Wolf is back
     * from its blink it draws the rebuilt blink trail.
     */
    @Test
    void attacksDrawTheirEffectAndTheBlinkItsTrail() {
        BossFixture f = new BossFixture(true);
        RedWolfBattle battle = admit(f);
        RedWolfEntity red = battle.red(), wolf = battle.wolf();
        for (int i = 0; i < 600 && red.attack() == RedWolfCombatRules.Attack.IDLE; i++) f.tick(1);
        assertTrue(ClientWorld.draw(red).vertices.keySet().stream().anyMatch(type -> type.startsWith("carmen_red_wolf_vfx_")));
        red.hurtServer(f.player.level(), f.player.damageSources().playerAttack(f.player), 100_000.0F);
        for (int i = 0; i < 600 && (wolf.blinkSourceTime() < 0 || wolf.vanished()); i++) f.tick(1);
        assertTrue(ClientWorld.draw(wolf).vertices.getOrDefault("carmen_wolf_eyes", 0) > 0);
    }
}
