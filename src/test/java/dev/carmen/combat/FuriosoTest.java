/*
 * Checks that a full Furioso chain grants the Furioso effect. The player gets the weapon_master,
 * fire_suppression and furioso skills and the Black Silence gloves in the off hand, then starts an
 * attack with durandal. For each weapon in RolandWeapons.IDS the test ticks the server, reads the
 * action controller's snapshot each tick, works out the current stage from it, and sends a Furioso
 * request for the running instance until the main hand holds the next weapon. The effect must stay
 * absent until the last switch.
 */
package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.core.weapon.RolandWeaponManager;
import dev.carmen.core.weapon.RolandWeapons;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.FuriosoNetwork;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Furioso: R taps inside each action's window switch through the nine weapons, then the buff. */
class FuriosoTest {
    @Test
    void chainingThroughAllNineWeaponsGrantsFurioso() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(), Map.of(
                "carmen:weapon_master", Map.of(), "carmen:fire_suppression", Map.of(), "carmen:furioso", Map.of())));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        assertEquals("success", RolandWeaponManager.select(player, "durandal"));
        // The attack press starts an action, which gives the snapshot an instance and stage start
        // ticks for the Furioso requests below to name.
        NetworkRegistry.deliverToServer(player, new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, true)));
        // Each weapon counts when it is switched in, so the chain ends back on the first one.
        for (int i = 1; i <= RolandWeapons.IDS.size(); i++) {
            // With nine ids, i runs from 1 to 9; at i = 9 the index wraps to 0.
            String next = RolandWeapons.IDS.get(i % RolandWeapons.IDS.size());
            assertFalse(player.hasEffect(ModEffects.FURIOSO));
            // Each weapon gets at most 60 ticks, and the loop stops early once the switch has
            // happened.
            for (int tick = 0; tick < 60 && !RolandWeaponManager.weaponId(player.getMainHandItem()).equals(next); tick++) {
                ActionNetwork.State state = ActionController.snapshot(player);
                long now = player.level().getGameTime();
                // The stage is the latest one whose start tick has passed. For example, with
                // entryStage 0 and starts at now−5 and now+10, one start has passed, so the stage
                // is 0 + 1 − 1 = 0.
                int stage = state.entryStage() + (int) state.starts().stream().filter(s -> s <= now).count() - 1;
                // A request naming an instance one past the running one must be refused and must
                // not switch anything.
                assertFalse(ActionController.furioso(player, "", state.instance() + 1, stage, false));
                // The accepted request goes through the registry, the same path a client packet
                // takes.
                NetworkRegistry.deliverToServer(player, new FuriosoNetwork.Request("", state.instance(), stage, false));
                start.tick();
            }
            assertEquals(next, RolandWeaponManager.weaponId(player.getMainHandItem()));
        }
        assertTrue(player.hasEffect(ModEffects.FURIOSO));
    }
}
