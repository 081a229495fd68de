/*
 * Tests login migration and respawn handling. The first test removes the player, changes its saved
 * data and stats, and places it again so the login handlers run. It then checks the restored
 * Wither milestone, the refund of a skill whose boss is not beaten, the notice message and the
 * snapshot payload sent to the client. The second test shows that a respawned player, a new
 * object, keeps its skills and gets its passive effects again.
 */
package dev.carmen.core.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.data.Definitions;
import dev.carmen.network.NetworkHandler;
import dev.carmen.registry.ModEffects;

import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Login restores milestones and migrates progress; a respawned player gets its abilities back. */
class PlayerProgressEventsTest {
    /**
     * Player data owning just this skill, bought for the given fragment amount, with an empty
     * balance.
     */
    private static CallOfCarmenPlayerData owning(String skill, long paid) {
        return new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
                Map.of(skill, Map.of("carmen:light_fragment", paid)));
    }

    @Test
    void loginRestoresTheWitherMilestoneAndRefundsASkillWhoseBossIsNotBeaten() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        // Removed before the data changes, so placeNewPlayer below goes through a full login.
        start.server.getPlayerList().remove(player);
        // Saved state: Black Silence bought before it needed the Pianist, and a Wither kill on record.
        PlayerDataManager.set(player, owning("carmen:black_silence", 80));
        // A Wither kill in the stats is the only record of that milestone here.
        player.getStats().setValue(player, Stats.ENTITY_KILLED.get(EntityType.WITHER), 1);
        start.messages();
        start.server.getPlayerList().placeNewPlayer(player);

        CallOfCarmenPlayerData data = PlayerDataManager.get(player);
        assertTrue(data.defeatedWither());
        assertTrue(data.stageUnlocked(3));
        // The skill is taken away and its 80 fragments are paid back into the balance.
        assertFalse(data.hasSkill("carmen:black_silence"));
        assertEquals(80L, data.balance("carmen:light_fragment"));
        assertTrue(start.messages().stream().map(Component::getContents).anyMatch(c ->
                c instanceof TranslatableContents t && t.getKey().equals("message.carmen.pianist_progress_migrated")));
        // The client is told the migrated progress.
        String progress = Definitions.JSON.toJson(data);
        assertTrue(AbilityFixture.payloads(player, NetworkHandler.Snapshot.class).stream()
                .anyMatch(snapshot -> snapshot.progress().equals(progress)));
    }

    @Test
    void respawnRebuildsThePassivesOnTheNewPlayer() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer old = start.player;
        PlayerDataManager.set(old, owning("carmen:basic_physical_enhancement", 10));
        // 1000 generic damage kills the player so that respawn builds a new ServerPlayer.
        old.hurtServer(start.server.overworld(), old.damageSources().generic(), 1000.0F);
        assertFalse(old.isAlive());

        ServerPlayer respawned = start.server.getPlayerList().respawn(old);
        assertNotSame(old, respawned);
        assertTrue(PlayerDataManager.get(respawned).hasSkill("carmen:basic_physical_enhancement"));
        // The passive effect is applied again on the new player object.
        assertTrue(respawned.hasEffect(ModEffects.BASIC_PHYSICAL_ENHANCEMENT));
    }
}
