package dev.carmen.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.boss.BossExitMovement;
import dev.carmen.combat.EnemyAirSuspension;
import dev.carmen.combat.ZelkovaStatusEffects;
import dev.carmen.registry.ModAttachments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * The mod logic that the movement mixins hand Entity.move's delta to (EnemyAirSuspensionMixin,
 * ZelkovaStunMovementMixin, BossExitMovementMixin), called as they call it; mixins are not applied here.
 */
class MovementOverridesTest {
    @Test
    void suspendedStunnedAndFrozenEntitiesHaveTheirMovesRewritten() {
        CarmenStart start = CarmenStart.boot(false);
        ServerLevel level = start.server.overworld();
        LivingEntity zombie = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        zombie.snapTo(2.5, 10.0, 0.5, 0.0F, 0.0F);
        level.addFreshEntity(zombie);
        Vec3 fall = new Vec3(0.1, -0.5, 0.0);

        // Held airborne, the mob's own fall is capped; a push is not.
        EnemyAirSuspension.apply(zombie, 20);
        assertEquals(new Vec3(0.1, -EnemyAirSuspension.MAX_DESCENT, 0.0), EnemyAirSuspension.movement(zombie, MoverType.SELF, fall));
        assertEquals(fall, EnemyAirSuspension.movement(zombie, MoverType.PISTON, fall));

        // Stunned by a Double Chop hit, only the downward part of any move is kept.
        ZelkovaStatusEffects.apply(start.player, zombie);
        assertEquals(new Vec3(0.0, -0.5, 0.0), ZelkovaStatusEffects.movement(zombie, fall));
        assertEquals(Vec3.ZERO, ZelkovaStatusEffects.movement(zombie, new Vec3(0.3, 0.4, 0.2)));

        // A boss exit freezes the player, whose moves are then cancelled.
        assertFalse(BossExitMovement.frozen(start.player));
        start.player.setData(ModAttachments.BOSS_EXIT_FROZEN, true);
        assertTrue(BossExitMovement.frozen(start.player));
    }
}
