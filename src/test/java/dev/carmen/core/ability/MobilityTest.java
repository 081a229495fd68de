/*
 * Tests two movement abilities through their client requests on a booted server. The Black Silence
 * air jump is allowed once per ground contact and gives more rise than a normal jump, with the new
 * velocity sent to the client. Active Dodge is driven by pairs of requests whose first argument
 * goes from 0 to 1. A pair one tick apart or in the same tick evades, while a pair six ticks apart
 * is answered with a Canceled packet and no evasion. Accepted dodges also need seven ticks between
 * them, and a dodge stops normal attacks for a few ticks but never the pianist's wave damage.
 */
package dev.carmen.core.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.boss.PianistWaveDamage;
import dev.carmen.network.ActiveDodgeNetwork;
import dev.carmen.network.BlackSilenceJumpNetwork;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The Black Silence air jump (C2S carmen:black_silence_jump) and Active Dodge (C2S carmen:dodge_input). */
class MobilityTest {
    @Test
    void theAirJumpRisesHigherThanAJumpOncePerGroundContact() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        AbilityFixture.learn(player, "carmen:fire_suppression", "carmen:black_silence");
        // One tick after grounding lets the player's onGround state settle before jumpIntoTheAir
        // asserts it.
        AbilityFixture.ground(player);
        start.tick();
        jumpIntoTheAir(start, player);

        NetworkRegistry.deliverToServer(player, new BlackSilenceJumpNetwork.Request());
        // A normal jump starts at 0.42; twice its height needs about 1.4 times the speed.
        assertTrue(player.getDeltaMovement().y > 0.55, "rise " + player.getDeltaMovement().y);
        // The velocity is changed on the server, so a motion packet among those sent is what lets
        // the client see the rise.
        assertTrue(player.connection.getSentPackets().stream().anyMatch(ClientboundSetEntityMotionPacket.class::isInstance));
        // A second air jump waits for the next landing.
        start.tick();
        Vec3 rising = player.getDeltaMovement();
        // A second request in the same time in the air must leave the velocity exactly as it was,
        // which shows it was refused.
        NetworkRegistry.deliverToServer(player, new BlackSilenceJumpNetwork.Request());
        assertEquals(rising, player.getDeltaMovement());
        // Landing on the ground gives the air jump back.
        for (int i = 0; i < 60 && !player.onGround(); i++) start.tick();
        jumpIntoTheAir(start, player);
        NetworkRegistry.deliverToServer(player, new BlackSilenceJumpNetwork.Request());
        assertTrue(player.getDeltaMovement().y > 0.55, "rise after landing " + player.getDeltaMovement().y);
    }

    /**
     * Puts the player in the air with a normal jump so the next request counts as an air jump. It
     * needs a grounded player, and one tick after the jump the player must be off the ground.
     */
    private static void jumpIntoTheAir(CarmenStart start, ServerPlayer player) {
        assertTrue(player.onGround());
        player.jumpFromGround();
        start.tick();
        assertFalse(player.onGround());
    }

    @Test
    void aTappedDodgeEvadesAttacksForItsActiveTicksButNotUndodgeableOnes() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        AbilityFixture.learn(player, "carmen:basic_agility_enhancement", "carmen:perception_enhancement");
        Zombie zombie = AbilityFixture.spawn(level, EntityType.ZOMBIE, Zombie::new, 1, 0, 0);

        // The two requests one tick apart count as a tap, which the single State packet below
        // confirms.
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(0, 1, 0, 0.0F));
        start.tick();
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(1, 1, 0, 0.0F));
        assertEquals(1, AbilityFixture.sent(player, ActiveDodgeNetwork.State.class));
        // hurtServer returning false means the hit was not applied, so the dodge evaded it.
        assertFalse(player.hurtServer(level, player.damageSources().mobAttack(zombie), 4.0F));
        // Damage of PianistWaveDamage.TYPE still lands while the player is evading.
        assertTrue(player.hurtServer(level, player.damageSources().source(PianistWaveDamage.TYPE, zombie), 1.0F));
        AbilityFixture.ticks(start, 4);
        // The wave hit above gave the player invulnerability ticks; clearing them makes the final
        // result depend only on the dodge having ended after four ticks.
        player.invulnerableTime = 0;
        assertTrue(player.hurtServer(level, player.damageSources().mobAttack(zombie), 4.0F));
    }

    @Test
    void aHeldSprintIsNoDodgeAndDodgesWaitSevenTicksBetween() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        AbilityFixture.learn(player, "carmen:basic_agility_enhancement", "carmen:perception_enhancement");
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(0, 1, 0, 0.0F));
        // Six ticks between the two requests makes this a held sprint rather than a tap, so no
        // evasion starts and one Canceled packet is sent.
        AbilityFixture.ticks(start, 6);
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(1, 1, 0, 0.0F));
        assertFalse(ActiveDodge.evading(player));
        assertEquals(1, AbilityFixture.sent(player, ActiveDodgeNetwork.Canceled.class));

        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(0, 0, 1, 0.0F));
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(1, 0, 1, 0.0F));
        assertTrue(ActiveDodge.evading(player));
        // Worked timing: six ticks after the last accepted dodge a new one is refused, and one
        // tick later, seven in all, it is accepted.
        AbilityFixture.ticks(start, 6);
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(0, 0, 1, 0.0F));
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(1, 0, 1, 0.0F));
        assertFalse(ActiveDodge.evading(player));
        start.tick();
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(0, 0, 1, 0.0F));
        NetworkRegistry.deliverToServer(player, new ActiveDodgeNetwork.Request(1, 0, 1, 0.0F));
        assertTrue(ActiveDodge.evading(player));
    }
}
