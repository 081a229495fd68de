/*
 * Drives the Roland weapon wheel through the same server-bound payload a client would send, and
 * reads back the reply message. A fixer whose only skill is weapon_master is set up, and each pick
 * then checks one outcome: "unavailable", "success", "locked" or "unknown". The player's hands and
 * inventory are checked after each pick.
 */
package dev.carmen.core.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.network.WeaponWheelNetwork;
import dev.carmen.registry.ModAttachments;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The Roland weapon wheel: a pick sent as the wheel sends it, and the gates it passes. */
class RolandWeaponManagerTest {
    /**
     * Delivers the request as if it came from the network. The answer is the message of the newest
     * Reply payload queued for this player, so each call must come after the one before it.
     */
    private static String pick(ServerPlayer player, String weapon) {
        NetworkRegistry.deliverToServer(player, new WeaponWheelNetwork.Request(weapon));
        return AbilityFixture.payloads(player, WeaponWheelNetwork.Reply.class).getLast().message();
    }

    @Test
    void wheelPickSummonsAnUnlockedWeaponAndRefusesTheRest() {
        ServerPlayer player = CarmenStart.boot(false).player;
        // Gives the player a single unlocked skill, weapon_master, and nothing else.
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
                Map.of("carmen:weapon_master", Map.of())));
        // Without the Black Silence gloves in the off hand, even an unlocked weapon is refused as
        // "unavailable".
        assertEquals("unavailable", pick(player, "durandal"));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.BLACK_SILENCE_GLOVES.get()));
        ItemStack spare = new ItemStack(ModItems.CRYSTAL_ATELIER.get());
        // A second Roland weapon is placed in slot 5 to show that a successful summon clears it
        // out of the inventory.
        player.getInventory().setItem(5, spare);

        assertEquals("success", pick(player, "durandal"));
        assertTrue(player.getMainHandItem().is(ModItems.DURANDAL.get()));
        assertTrue(player.getData(ModAttachments.ROLAND_SUMMONED));
        assertEquals("durandal", player.getData(ModAttachments.ROLAND_CURRENT_WEAPON));
        assertTrue(player.getInventory().getItem(5).isEmpty());

        // "locked" is a weapon the wheel knows but this player has not unlocked. "unknown" is a
        // name the wheel does not know at all. Neither one changes the held Durandal.
        assertEquals("locked", pick(player, "logic_atelier"));
        assertEquals("unknown", pick(player, "excalibur"));
        assertTrue(player.getMainHandItem().is(ModItems.DURANDAL.get()));
        assertEquals("success", pick(player, "wheels_industry"));
        assertTrue(player.getMainHandItem().is(ModItems.WHEELS_INDUSTRY.get()));

        // A non-Roland item in the main hand makes the wheel refuse again, even with the gloves
        // still worn.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        assertEquals("unavailable", pick(player, "durandal"));
    }
}
