package dev.carmen.core.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.combat.IntoTheFray;
import dev.carmen.network.FuriosoBuffNetwork;
import dev.carmen.network.RedMistNetwork;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The Red Mist hold (C2S carmen:red_mist_hold), its gauge, form and life drain. */
class RedMistTransformationTest {
    @Test
    void aFullGaugeHeldForTwentyTicksTransformsBurstsAndDrainsLife() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        AbilityFixture.learn(player, "carmen:kali", "carmen:into_the_fray", "carmen:red_mist");
        Cow near = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 4, 0, 0);
        Cow far = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 30, 0, 0);
        // A landed melee hit feeds the gauge.
        far.hurtServer(level, player.damageSources().playerAttack(player), 1.0F);
        assertEquals(5, RedMistGauge.amount(player));
        float farHealth = far.getHealth();
        RedMistGauge.combat(player, 95, level.getGameTime());
        double speed = player.getAttributeValue(Attributes.MOVEMENT_SPEED);

        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(true, false));
        AbilityFixture.ticks(start, 19);
        assertFalse(RedMistTransformation.active(player));
        start.tick();
        assertTrue(RedMistTransformation.active(player));
        assertEquals(speed * 1.3, player.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        // The release burst kills what is within 20 blocks, and is shown to the player.
        assertTrue(near.isDeadOrDying());
        assertEquals(farHealth, far.getHealth());
        assertEquals(1, AbilityFixture.sent(player, FuriosoBuffNetwork.Burst.class));
        // Releasing after the trigger keeps the form and is no Into the Fray tap.
        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(false, false));
        assertTrue(RedMistTransformation.active(player));
        assertFalse(IntoTheFray.selecting(player));

        // The form multiplies melee by 1.3 on top of the learned passive's 1.3.
        Cow target = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 2, 0, 0);
        target.hurtServer(level, player.damageSources().playerAttack(player), 5.0F);
        assertEquals(target.getMaxHealth() - 5.0F * 1.3F * 1.3F, target.getHealth(), 1e-4);

        // Each second transformed costs one health and drains the gauge (5 drain, no decay yet).
        float health = player.getHealth();
        AbilityFixture.ticks(start, 20);
        assertEquals(health - 1.0F, player.getHealth());
        assertEquals(95, RedMistGauge.amount(player));
        assertEquals(1, AbilityFixture.sent(player, RedMistNetwork.LifeCost.class));
    }

    @Test
    void holdsThatCannotTransformDoNothingAndAShortTapOpensIntoTheFray() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIMICRY.get()));
        // Without the skill the gauge takes nothing and a hold is refused.
        RedMistGauge.combat(player, 100, 0);
        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(true, false));
        AbilityFixture.ticks(start, 20);
        assertFalse(RedMistTransformation.active(player));
        assertEquals(0, RedMistGauge.amount(player));
        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(false, true));

        // With the skill but a gauge short of full, a long hold is refused too.
        AbilityFixture.learn(player, "carmen:kali", "carmen:into_the_fray", "carmen:red_mist");
        RedMistGauge.combat(player, 95, start.server.overworld().getGameTime());
        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(true, false));
        AbilityFixture.ticks(start, 20);
        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(false, false));
        assertFalse(RedMistTransformation.active(player));
        assertFalse(IntoTheFray.active(player));
        // A release before twenty ticks is a tap, which starts Into the Fray's selection.
        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(true, false));
        AbilityFixture.ticks(start, 5);
        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(false, false));
        assertTrue(IntoTheFray.selecting(player));
        assertFalse(RedMistTransformation.active(player));
    }

    @Test
    void atOneHealthTheFormEndsInsteadOfTakingMoreLife() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        AbilityFixture.learn(player, "carmen:kali", "carmen:into_the_fray", "carmen:red_mist");
        RedMistGauge.combat(player, 100, start.server.overworld().getGameTime());
        NetworkRegistry.deliverToServer(player, new RedMistNetwork.Hold(true, false));
        AbilityFixture.ticks(start, 20);
        assertTrue(RedMistTransformation.active(player));
        player.setHealth(1.5F);
        AbilityFixture.ticks(start, 20);
        assertEquals(1.0F, player.getHealth());
        assertFalse(RedMistTransformation.active(player));
        AbilityFixture.ticks(start, 20);
        assertEquals(1.0F, player.getHealth());
    }
}
