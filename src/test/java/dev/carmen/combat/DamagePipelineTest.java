package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.boss.ArgaliaBossEntity;
import dev.carmen.core.player.CallOfCarmenPlayerData;
import dev.carmen.core.player.PlayerDataManager;
import dev.carmen.registry.ModItems;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * CombatEventBridge.onIncomingDamage runs its handlers in a fixed order: the Liu skill's
 * fire immunity first, Corrosion before the stop for undefendable damage, the guard after it.
 */
class DamagePipelineTest {
    /** Health the player loses to one hit, from full health and out of the hurt cooldown. */
    private static float taken(ServerPlayer player, DamageSource source, float amount) {
        player.setHealth(player.getMaxHealth());
        player.invulnerableTime = 0;
        player.hurtServer(player.level(), source, amount);
        return player.getMaxHealth() - player.getHealth();
    }

    @Test
    void corrosionAppliesBeforeTheUndefendableStopAndTheGuardAfterIt() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        player.snapTo(0.5, 0.0, 0.5, 0.0F, 0.0F);
        LivingEntity zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.snapTo(0.5, 0.0, 2.5, 180.0F, 0.0F);
        level.addFreshEntity(zombie);
        DamageSource melee = level.damageSources().mobAttack(zombie);
        DamageSource wave = level.damageSources().source(ArgaliaBossEntity.WAVE_DAMAGE, zombie);
        float meleeBase = taken(player, melee, 10.0F);
        float waveBase = taken(player, wave, 10.0F);
        assertTrue(meleeBase > 0.0F && waveBase > 0.0F);

        // Two Corrosion stacks (+10%), and the Wheels Industry guard raised toward the zombie.
        Corrosion.apply(player);
        Corrosion.apply(player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHEELS_INDUSTRY.get()));
        player.gameMode.useItem(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND);
        assertTrue(WheelsGuard.isGuarding(player));
        assertEquals(meleeBase * 1.1F * 0.2F, taken(player, melee, 10.0F), 1.0e-3F);
        assertEquals(waveBase * 1.1F, taken(player, wave, 10.0F), 1.0e-3F);

        // The Liu Association skill stops fire before any other handler sees it.
        PlayerDataManager.set(player, new CallOfCarmenPlayerData(1, Map.of(), "carmen:fixer", Map.of(),
                Map.of("carmen:liu_association", Map.of())));
        assertEquals(0.0F, taken(player, level.damageSources().inFire(), 4.0F));
    }
}
