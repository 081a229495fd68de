package dev.carmen.core.ability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.network.FerventEmotionsNetwork;
import dev.carmen.registry.ModEffects;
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

/** Fervent Emotions (C2S carmen:fervent_request) and the burning it spreads. */
class FerventEmotionsTest {
    @Test
    void theRequestGrantsTheStatusWhoseHitsBurnThroughAbsorption() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        AbilityFixture.learn(player, "carmen:liu_association", "carmen:fervent_emotions");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.LONG_SHENG_JIU_ZI.get()));

        NetworkRegistry.deliverToServer(player, new FerventEmotionsNetwork.Request());
        assertTrue(player.hasEffect(ModEffects.FERVENT_EMOTIONS));
        Cow cow = AbilityFixture.spawn(level, EntityType.COW, Cow::new, 2, 0, 0);
        cow.getAttribute(Attributes.MAX_ABSORPTION).setBaseValue(20.0);
        cow.setAbsorptionAmount(20.0F);
        cow.hurtServer(level, player.damageSources().playerAttack(player), 1.0F);
        // One stack a hit, doubled while the status is on.
        assertEquals(2, FerventEmotions.burningStacks(cow));
        float health = cow.getHealth();
        AbilityFixture.ticks(start, FerventEmotions.BURNING_INTERVAL_TICKS);
        // The pulse deals one damage a stack and goes past the absorption.
        assertEquals(health - 2.0F, cow.getHealth(), 1e-4);

        // When the status ends the weapon cools down, and a new request is refused until then.
        player.removeEffect(ModEffects.FERVENT_EMOTIONS);
        assertEquals(FerventEmotions.COOLDOWN_TICKS, FerventEmotions.cooldownRemaining(player));
        NetworkRegistry.deliverToServer(player, new FerventEmotionsNetwork.Request());
        assertFalse(player.hasEffect(ModEffects.FERVENT_EMOTIONS));
    }
}
