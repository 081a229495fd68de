/*
 * Covers two parts of aerial combat by calling their logic directly, as the travel, suspension and
 * knockback hooks would. The first test clicks Wheels Industry twice through the network and polls
 * up to 40 ticks each time. It waits first for the struck zombie to come under EnemyAirSuspension,
 * then for PlayerAirSupport to hold the falling player, and ends the support by grounding the
 * player. The second test feeds one fixed vanilla knockback vector through HostileKnockback, once
 * under a Red Mist boss source and once under a zombie source, and compares what comes out.
 */
package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.network.ActionNetwork;
import dev.carmen.network.PlayerAirSupportNetwork;
import dev.carmen.registry.ModBossEntities;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Aerial combat support after attacks (the logic the travel, suspension and knockback mixins call). */
class AerialCombatTest {
    @Test
    void anAirborneWheelsComboHoldsTheEnemyAndThenThePlayerUp() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get()));
        Zombie zombie = AbilityFixture.spawn(level, EntityType.ZOMBIE, Zombie::new, 0, 0, 2);
        // The first stroke's hit suspends the mob in mid-air: its fall is capped.
        click(player);
        // Stops ticking as soon as the zombie is held, with 40 ticks as the limit before the
        // assertion fails.
        for (int i = 0; i < 40 && !EnemyAirSuspension.controlled(zombie); i++) start.tick();
        assertTrue(EnemyAirSuspension.controlled(zombie));
        // A request to drop a full block in one move comes back capped at MAX_DESCENT.
        assertEquals(-EnemyAirSuspension.MAX_DESCENT,
                EnemyAirSuspension.movement(zombie, MoverType.SELF, new Vec3(0, -1, 0)).y);
        // The follow-up slam holds the airborne player up and tells the clients.
        click(player);
        // A downward speed of 0.5 gives the support something to clamp; the check after the loop
        // allows no faster fall than MAX_DESCENT_SPEED.
        player.setDeltaMovement(0, -0.5, 0);
        for (int i = 0; i < 40 && !PlayerAirSupport.active(player); i++) start.tick();
        assertTrue(PlayerAirSupport.active(player));
        assertTrue(player.getDeltaMovement().y >= -PlayerAirSupport.MAX_DESCENT_SPEED);
        assertTrue(AbilityFixture.sent(player, PlayerAirSupportNetwork.State.class) >= 1);
        // Coming down onto the ground ends it.
        AbilityFixture.ground(player);
        start.tick();
        assertFalse(PlayerAirSupport.active(player));
    }

    /**
     * Sends a press and then a release, as two separate requests.
     */
    static void click(ServerPlayer player) {
        NetworkRegistry.deliverToServer(player, new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, true)));
        NetworkRegistry.deliverToServer(player, new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, false)));
    }

    @Test
    void taggedHostileSourcesKnockPlayersBackFlatOthersAsUsual() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        var boss = ModBossEntities.RED_MIST.get().create(level, EntitySpawnReason.COMMAND);
        Zombie zombie = new Zombie(EntityType.ZOMBIE, level);
        Vec3 vanilla = new Vec3(-0.4, 0.4, 0);
        // The lambda cannot assign a local, so the velocity that HostileKnockback.velocity returns
        // is kept in this one-element array.
        Vec3[] result = new Vec3[1];
        // As the knockback wrappers in hurtServer call it.
        Runnable knockback = () -> HostileKnockback.invocation(player, () -> result[0] = HostileKnockback.velocity(player, vanilla));
        HostileKnockback.damageKnockback(player, player.damageSources().mobAttack(boss), knockback);
        // Under the boss's source the vertical part equals the player's current vertical speed, so
        // the hit adds no lift, while the x part is nonzero.
        assertEquals(player.getDeltaMovement().y, result[0].y);
        assertTrue(Math.abs(result[0].x) > 0.0);
        HostileKnockback.damageKnockback(player, player.damageSources().mobAttack(zombie), knockback);
        // Under a zombie's source the vanilla vector passes through unchanged.
        assertEquals(vanilla, result[0]);
    }
}
