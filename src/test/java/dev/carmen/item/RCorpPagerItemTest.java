/*
 * Covers the R Corp pager. Using it consumes the pager and summons a rabbit squad owned by the
 * player, which shoots a nearby hostile within a few ticks. Carrots given to a rabbit heal it
 * without going past its maximum. Inside a boss arena dimension the pager is refused. The rabbits
 * helper finds summoned rabbits by owner UUID within a box around the player.
 */
package dev.carmen.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.boss.BossChallengeKind;
import dev.carmen.entity.RabbitSquadEntity;
import dev.carmen.registry.ModItems;
import dev.carmen.registry.ModSummonEntities;

import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/** The R Corp pager summons an owned rabbit squad that shoots hostiles. */
class RCorpPagerItemTest {
    /**
     * Searches a 16-block inflation of the player's block box and keeps only rabbits whose owner
     * UUID matches the player, so unowned rabbits never count.
     */
    private static List<RabbitSquadEntity> rabbits(CarmenStart start) {
        return start.player.level().getEntitiesOfClass(RabbitSquadEntity.class, new AABB(start.player.blockPosition()).inflate(16),
                rabbit -> start.player.getUUID().equals(rabbit.getOwnerUUID()));
    }

    @Test
    void pagerSummonsAnOwnedRabbitThatShootsHostiles() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        player.setPos(0.5, player.level().getMinY() + 4, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.R_CORP_PAGER.get()));
        assertTrue(player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND)
                instanceof InteractionResult.Success);
        assertTrue(player.getMainHandItem().isEmpty());
        RabbitSquadEntity rabbit = rabbits(start).getFirst();
        assertEquals(40.0F, rabbit.getHealth());

        Zombie zombie = EntityType.ZOMBIE.create(player.level(), EntitySpawnReason.COMMAND);
        // With its AI off the zombie stays ten blocks along z from the rabbit, and with zero armor
        // the shot's damage lands unreduced.
        zombie.setPos(rabbit.position().add(0, 0, 10));
        zombie.setNoAi(true);
        zombie.getAttribute(Attributes.ARMOR).setBaseValue(0.0D);
        player.level().addFreshEntity(zombie);
        // The loop ticks until the rabbit records a shot, at most five ticks; a negative last shot
        // tick means it has not fired yet.
        for (int i = 0; i < 5 && rabbit.lastShotTick() < 0; i++) start.tick();
        // A zombie starts at 20 health, so ending at 12 means one shot dealt 8 damage.
        assertEquals(12.0F, zombie.getHealth());
    }

    /** A carrot heals the rabbit by ten, never past its maximum, and is not spent at full health. */
    @Test
    void carrotsHealTheRabbit() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        // The rabbit is created but never added to the level; the interaction is called directly
        // on it.
        var rabbit = ModSummonEntities.RABBIT_SQUAD.get().create(player.level(), EntitySpawnReason.MOB_SUMMONED);
        rabbit.setOwner(player.getUUID());
        rabbit.setHealth(25.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.CARROT, 3));
        // Three carrots in hand: 25 goes to 35, the second carrot caps at 40, and the third, at
        // full health, is not consumed, leaving 1.
        player.interactOn(rabbit, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertEquals(35.0F, rabbit.getHealth());
        player.interactOn(rabbit, InteractionHand.MAIN_HAND, Vec3.ZERO);
        player.interactOn(rabbit, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertEquals(40.0F, rabbit.getHealth());
        assertEquals(1, player.getMainHandItem().getCount());
    }

    /** Inside a boss arena the pager is refused and kept. */
    @Test
    void pagerIsRefusedInBossArenas() {
        CarmenStart start = CarmenStart.boot(false);
        var player = start.player;
        // The first boss kind's dimension is used as the arena, and ItemStack.use is called with
        // that level directly, since the player itself stays in the overworld.
        var arena = start.server.getLevel(BossChallengeKind.values()[0].dimension());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.R_CORP_PAGER.get()));
        assertEquals(InteractionResult.FAIL, player.getMainHandItem().use(arena, player, InteractionHand.MAIN_HAND));
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(rabbits(start).isEmpty());
    }
}
