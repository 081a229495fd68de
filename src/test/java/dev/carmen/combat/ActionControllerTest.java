/*
 * Runs Durandal's action pipeline on a server-only start in two ways. The first test goes end to
 * end through the network request the client would send. The second calls ActionController.input
 * and advance directly with chosen tick values. The cow helper gives both tests a target that
 * neither moves nor dies from one hit. The first test checks that a press starts the attack,
 * reports it to the player, and deals the stage damage only once the timeline has run; the second
 * checks the refusals and cancellations its own comment lists.
 */
package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.core.combat.DurandalAttackDefinition;
import dev.carmen.core.combat.DurandalParryDefinition;
import dev.carmen.core.combat.RolandWeaponDamage;
import dev.carmen.network.ActionNetwork;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The weapon action pipeline: an attack press as the client sends it, run on server ticks. */
class ActionControllerTest {
    /** A still, sturdy cow: no AI, no gravity, 1000 health. */
    static Cow cow(ServerLevel level, double x, double y, double z) {
        Cow cow = EntityType.COW.create(level, EntitySpawnReason.COMMAND);
        cow.setPos(x, y, z);
        cow.setNoAi(true);
        cow.setNoGravity(true);
        // The attribute is raised before setHealth, because setHealth clamps to the current max
        // health and would otherwise leave a plain cow at its default health.
        cow.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
        cow.setHealth(1000F);
        level.addFreshEntity(cow);
        return cow;
    }

    @Test
    void attackPayloadRunsTheTimelineAndLandsTheStageDamage() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        player.setPos(0.5, 100, 0.5);
        double ground = AbilityFixture.ground(player);
        // Yaw 0 and pitch 0 face +Z and level, so the cow at z 2.5 stands two blocks straight
        // ahead.
        player.setYRot(0F);
        player.setXRot(0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
        Cow cow = cow(level, 0.5, ground, 2.5);
        AbilityFixture.ticks(start, 10);
        NetworkRegistry.deliverToServer(player, new ActionNetwork.Request(new ActionInput(ActionInput.Button.ATTACK, true)));
        assertEquals(DurandalAttackDefinition.ACTION.id(), ActionController.snapshot(player).action());
        assertTrue(AbilityFixture.payloads(player, ActionNetwork.State.class).stream().anyMatch(s -> s.weapon().equals("durandal")));
        // The press itself deals no damage; after 20 more ticks the health drops by exactly the
        // stage-0 base damage, to 1000 minus base("durandal", 0).
        assertEquals(1000F, cow.getHealth());
        AbilityFixture.ticks(start, 20);
        assertEquals(1000F - RolandWeaponDamage.base("durandal", 0), cow.getHealth());
    }

    /** The rules the pipeline rests on: no vanilla hit, bad ticks refused, one queued stroke, parry interrupt, a swapped stack cancels. */
    @Test
    void pipelineRefusesAndCancelsAsItsRulesSay() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
        Cow cow = cow(start.server.overworld(), 0.5, 0, 2.5);
        player.attack(cow);
        assertEquals(1000F, cow.getHealth());
        ActionInput attack = new ActionInput(ActionInput.Button.ATTACK, true);
        ActionController.input(player, attack, Double.NaN);
        ActionController.input(player, attack, -1);
        assertNull(ActionController.snapshot(player));
        double tick = 100;
        ActionController.input(player, attack, tick);
        ActionController.input(player, attack, tick + 0.1);
        ActionController.input(player, attack, tick + 0.2);
        // Three presses within 0.2 ticks leave two starts, the running stroke and one queued
        // stroke, and the third press is dropped.
        assertEquals(2, ActionController.snapshot(player).starts().size());
        ActionController.input(player, new ActionInput(ActionInput.Button.USE, true), tick + 1);
        assertEquals(DurandalParryDefinition.PARRY.id(), ActionController.snapshot(player).action());
        // A new stack of the same item still counts as a swap, so the next advance clears the
        // snapshot.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
        ActionController.advance(player, tick + 2);
        assertNull(ActionController.snapshot(player));
    }
}
