/*
 * Drives one Fiery Invitation challenge from start to finish on a booted server with the client
 * joined. The player gets the fervent emotions skill and 1000 health, then uses the invitation.
 * The test ticks the server and polls the battle's stage at each step: it kills the librarians
 * outright, waits out the intermission, and lands a Red Mist melee hit that opens the story. It
 * answers the story's scene acknowledgements itself, and once the player is awakened, the Mist's
 * death and the victory countdown bring the player home with the disc.
 */
package dev.carmen.boss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.ability.FieryInvitationEgo;
import dev.carmen.core.boss.BossChallengeSession;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.FieryInvitationSceneNetwork;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModWorldgen;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * The Fiery Invitation: librarians, Red Mist, the awakening story, the Xiao E.G.O. and the disc on return.
 * The challenger's client is joined (what it fails to handle stays its own); the test answers the scene's
 * acknowledgements as that client would, since the story's client side reads the keyboard.
 */
class FieryInvitationChallengeTest {
    @Test
    void invitationRunsTheLibrariansThenTheMistAndTheAwakeningToTheIronLotusDisc() {
        // Passing true loads the client side, so the challenger's client is joined as the class
        // comment describes.
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = start.player;
        // Level 1 with the fervent emotions skill as the only entry; the other maps and the string
        // are empty.
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "", Map.of(),
                Map.of("carmen:fervent_emotions", Map.of())));
        // The maximum is raised before the health is set because setHealth clamps to the current
        // maximum, so the order matters.
        player.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
        player.setHealth(1000.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.FIERY_INVITATION.get()));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        // This is read after useItem, so it is the arena the invitation moved the player into, not
        // the overworld.
        ServerLevel arena = player.level();
        assertEquals(ModWorldgen.FIERY_INVITATION_ARENA, arena.dimension());
        FieryInvitationBattle battle = BossChallengeManager.fieryBattle(player.getUUID());
        // Preparation is given up to 600 ticks. The loop stops as soon as the stage changes, and
        // the assertion below fails if it never left PREPARING.
        for (int i = 0; i < 600 && battle.stage() == FieryInvitationBattle.Stage.PREPARING; i++) start.tick();
        assertEquals(FieryInvitationBattle.Stage.LIBRARIANS, battle.stage());
        // Each librarian takes one 100_000-point player attack. The single tick afterwards is what
        // moves the battle on to the intermission.
        for (Mob librarian : battle.actors()) {
            librarian.hurtServer(arena, player.damageSources().playerAttack(player), 100_000.0F);
        }
        start.tick();
        assertEquals(FieryInvitationBattle.Stage.INTERMISSION, battle.stage());
        // Sixty ticks of intermission bring the Red Mist, so the boss is only fetched after them.
        AbilityFixture.ticks(start, 60);
        RedMistBossEntity mist = BossChallengeManager.boss(player.getUUID());
        assertEquals(FieryInvitationBattle.Stage.RED_MIST, battle.stage());
        // The Mist's own lethal blow does not defeat: it opens the awakening story.
        player.setHealth(20.0F);
        // The damage type is the Mist's melee type with the Mist as the attacker, which is what
        // marks the blow as the Mist's own.
        player.hurtServer(arena, new DamageSource(arena.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(RedMistBossEntity.MELEE_DAMAGE), mist), 1000.0F);
        start.tick();
        assertEquals(BossChallengeSession.Phase.STORY, BossChallengeManager.session(player.getUUID()).phase());
        // The client acknowledges each stage as it reaches it: blackout, ready, then charge and completion.
        long token = FieryInvitationSceneManager.transitionAt(arena, battle.center()).token();
        // The story is given up to 1200 ticks and the loop ends once the stage leaves STORY.
        for (int i = 0; i < 1200 && battle.stage() == FieryInvitationBattle.Stage.STORY; i++) {
            start.tick();
            // The same four acknowledgements are resent every tick, so whichever stage the scene
            // is waiting on gets its answer without the test tracking which one that is.
            for (int stage : new int[] {1, 3, 5, 4}) {
                NetworkRegistry.deliverToServer(player, new FieryInvitationSceneNetwork.Ready(token, stage));
            }
        }
        assertEquals(FieryInvitationBattle.Stage.AWAKENED, battle.stage());
        // Awakening is checked in two places: the stored player data flag and the active E.G.O.
        assertTrue(PlayerDataManager.get(player).xiaoAwakened());
        assertTrue(FieryInvitationEgo.active(player));
        // Health is zeroed before die is called directly, since no damage goes through hurtServer
        // here.
        mist.setHealth(0.0F);
        mist.die(player.damageSources().playerAttack(player));
        // Three ticks beyond VICTORY_TICKS give the countdown room to run out and the return to
        // happen.
        AbilityFixture.ticks(start, (int) BossChallengeSession.VICTORY_TICKS + 3);
        assertEquals(Level.OVERWORLD, player.level().dimension());
        assertTrue(player.getInventory().contains(s -> s.is(ModItems.IRON_LOTUS_DISC.get())));
    }
}
