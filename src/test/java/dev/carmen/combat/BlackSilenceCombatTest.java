package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.client.ClientWorld;
import dev.carmen.core.ability.AbilityFixture;
import dev.carmen.registry.ModEffects;
import dev.carmen.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** Black Silence mob suppression and the Silence mark (the logic the targeting mixins call). */
class BlackSilenceCombatTest {
    /** The player of a fresh start, with Black Silence learned and the mask worn. */
    private static ServerPlayer masked(CarmenStart start) {
        AbilityFixture.learn(start.player, "carmen:fire_suppression", "carmen:black_silence");
        start.player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.BLACK_SILENCE_MASK.get()));
        return start.player;
    }

    @Test
    void mobsLeaveTheWearerAloneUntilProvokedAndAnEscapedMobIsSilenced() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = masked(start);
        ServerLevel level = start.server.overworld();
        Zombie zombie = AbilityFixture.spawn(level, EntityType.ZOMBIE, Zombie::new, 3, 0, 0);

        zombie.setTarget(player);
        assertNull(zombie.getTarget());
        assertFalse(player.hurtServer(level, player.damageSources().mobAttack(zombie), 4.0F));
        // A hit from the wearer lets that mob fight back.
        zombie.hurtServer(level, player.damageSources().playerAttack(player), 1.0F);
        zombie.setTarget(player);
        assertSame(player, zombie.getTarget());

        // Escaping past 16 blocks ends the fight and marks the mob.
        player.setPos(20, 0, 0);
        start.tick();
        assertTrue(zombie.hasEffect(ModEffects.SILENCE));
        assertNull(zombie.getTarget());
        // Silence doubles the next Roland weapon hit, and that hit uses it up.
        float health = zombie.getHealth();
        zombie.invulnerableTime = 0;
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        zombie.hurtServer(level, player.damageSources().source(GunResolver.DAMAGE, player), 3.0F);
        assertEquals(health - 6.0F, zombie.getHealth(), 1e-4);
        assertFalse(zombie.hasEffect(ModEffects.SILENCE));
    }

    /** Bosses (the loader's c:bosses, the Wither among them) are never held back. */
    @Test
    void theWitherStillTargetsTheWearer() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = masked(start);
        WitherBoss wither = AbilityFixture.spawn(start.server.overworld(), EntityType.WITHER, WitherBoss::new, 3, 0, 0);
        wither.setTarget(player);
        assertSame(player, wither.getTarget());
    }

    /** A mob's Silence counts down on its client copy with the server's, and its marker fades over the last 8 ticks. */
    @Test
    void silenceCountsDownOnTheClientAndItsMarkerFades() {
        CarmenStart start = CarmenStart.boot(true);
        ServerPlayer player = masked(start);
        ServerLevel level = start.server.overworld();
        Zombie zombie = AbilityFixture.spawn(level, EntityType.ZOMBIE, Zombie::new, player.getX() + 3, player.getY(), player.getZ());
        zombie.hurtServer(level, player.damageSources().playerAttack(player), 1.0F);
        zombie.setPos(player.getX() + 20, player.getY(), player.getZ());
        start.tick();
        LivingEntity copy = (LivingEntity) ClientWorld.level().getEntity(zombie.getId());
        List<Integer> alphas = new ArrayList<>();
        while (zombie.hasEffect(ModEffects.SILENCE)) {
            assertEquals(zombie.getEffect(ModEffects.SILENCE).getDuration(), copy.getEffect(ModEffects.SILENCE).getDuration(), 1);
            Optional.ofNullable(ClientWorld.frame().alpha.get("carmen_silence_marker")).ifPresent(alphas::add);
            start.tick();
        }
        assertEquals(List.of(255, 223, 191, 159, 127, 95, 63, 31), alphas.subList(alphas.size() - 8, alphas.size()));
    }
}
