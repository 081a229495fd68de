/*
 * Drives Into the Fray through IntoTheFrayNetwork.Request packets delivered to the server. The
 * player has learned kali and into_the_fray and holds Mimicry. A tap with a false flag enters
 * selection or launches the chain, and a true-flag request picks targets. The first test uses a
 * joined client. It checks that the dash protects the player, kills the selected cow, ends with a
 * cooldown, sends state packets, and leaves the client's player where the server put it. The
 * second test shows that a launch with nothing selected costs no cooldown, while a finished chain
 * blocks the key until 200 ticks have passed.
 */
package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.network.IntoTheFrayNetwork;
import dev.carmen.registry.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Into the Fray (C2S carmen:fray_request): select, dash, strike, protection and cooldown. */
class IntoTheFrayTest {
    @Test
    void aSelectedTargetIsDashedAtAndStruckWhileThePlayerIsProtected() {
        // A joined client is needed because the last assertion reads the client's own player.
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        AbilityFixture.learn(player, "carmen:kali", "carmen:into_the_fray");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        // The cow sits at 8 along Z, the axis that the later reach check reads.
        Cow cow = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 0, 0, 8);

        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(false, 0, 0));
        assertTrue(IntoTheFray.selecting(player));
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(true, 0, 0));
        assertEquals(List.of(cow.getId()), IntoTheFray.snapshot(player, level.getGameTime()).targets());
        // A second tap launches the chain: the player dashes in, protected from damage.
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(false, 0, 0));
        assertFalse(IntoTheFray.selecting(player));
        Zombie zombie = AbilityFixture.spawn(level, EntityType.ZOMBIE, Zombie::new, 1, 0, 0);
        // hurtServer returning false means the hit was rejected while the chain runs.
        assertFalse(player.hurtServer(level, player.damageSources().mobAttack(zombie), 5.0F));
        // 100 ticks leaves room for the dash and the strike to finish before the end-state checks.
        AbilityFixture.ticks(start, 100);
        // The dash carried the player up to the target.
        assertTrue(player.getZ() > 6.5, "reached " + player.position());
        assertTrue(cow.isDeadOrDying());
        assertFalse(IntoTheFray.active(player));
        assertTrue(IntoTheFray.cooldownRemaining(player, level.getGameTime()) > 0);
        // The check sets only a lower bound on the state updates sent to this player, not an exact
        // count.
        assertTrue(AbilityFixture.sent(player, IntoTheFrayNetwork.State.class) >= 3);
        // The joined client's player stands where the server moved it: down the start's fall and on to the target.
        assertEquals(player.position(), Minecraft.getInstance().player.position());
    }

    @Test
    void anEmptyLaunchCostsNoCooldownButAFinishedChainDoes() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        AbilityFixture.learn(player, "carmen:kali", "carmen:into_the_fray");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        // Launching with nothing selected just ends the run.
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(false, 0, 0));
        // This second tap launches with nothing selected, so the run simply ends.
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(false, 0, 0));
        assertFalse(IntoTheFray.active(player));
        assertEquals(0.0, IntoTheFray.cooldownRemaining(player, level.getGameTime()));

        AbilityFixture.spawn(level, EntityType.COW, Cow::new, 0, 0, 4);
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(false, 0, 0));
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(true, 0, 0));
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(false, 0, 0));
        // The loop stops as soon as the chain ends and is capped at 100 ticks, so the cooldown
        // checks start right after the finish.
        for (int i = 0; i < 100 && IntoTheFray.active(player); i++) start.tick();
        assertFalse(IntoTheFray.active(player));
        // During the ten-second cooldown the key does nothing.
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(false, 0, 0));
        assertFalse(IntoTheFray.active(player));
        // 200 ticks, ten seconds at twenty ticks a second, outlast the cooldown, so the next tap
        // enters selection again.
        AbilityFixture.ticks(start, 200);
        NetworkRegistry.deliverToServer(player, new IntoTheFrayNetwork.Request(false, 0, 0));
        assertTrue(IntoTheFray.selecting(player));
    }
}
