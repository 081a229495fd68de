package dev.carmen.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.carmen.boss.BossCombatEvents;
import dev.carmen.core.combat.ActionInput;
import dev.carmen.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import start.CarmenStart;

/**
 * A projectile reaching a parrying player is handed, as ProjectileParryMixin hands
 * Projectile.hitTargetOrDeflectSelf, to BossCombatEvents and then DurandalParry. Mixins are not
 * applied here, so the arrow carries the owner reset that the mixin adds to every projectile.
 */
class ProjectileParryTest {
    private static final class Arrowhead extends Arrow implements ParryProjectileAccess {
        boolean ownerReset;

        Arrowhead(Level level) {
            super(EntityType.ARROW, level);
        }

        @Override
        public void carmen$resetParryOwner() {
            ownerReset = true;
        }
    }

    /** What the mixin does at the head of hitTargetOrDeflectSelf: true skips the hit. */
    private static boolean intercepted(Arrowhead arrow, ServerPlayer target) {
        EntityHitResult hit = new EntityHitResult(target);
        return BossCombatEvents.interceptImpact(arrow, hit) || DurandalParry.interceptImpact(arrow, hit);
    }

    private static Arrowhead shoot(ServerLevel level, LivingEntity archer, Vec3 from, Vec3 to) {
        Arrowhead arrow = new Arrowhead(level);
        arrow.setOwner(archer);
        arrow.snapTo(from, 0.0F, 0.0F);
        Vec3 direction = to.subtract(from);
        arrow.shoot(direction.x, direction.y, direction.z, 1.5F, 0.0F);
        level.addFreshEntity(arrow);
        return arrow;
    }

    @Test
    void aFrontalArrowIsTurnedAwayWithinTheParryWindow() {
        CarmenStart start = CarmenStart.boot(false);
        ServerPlayer player = start.player;
        ServerLevel level = start.server.overworld();
        player.snapTo(0.5, 0.0, 0.5, 0.0F, 0.0F);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DURANDAL.get()));
        LivingEntity archer = EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND);
        archer.snapTo(0.5, 0.0, 8.5, 180.0F, 0.0F);
        level.addFreshEntity(archer);
        Vec3 chest = player.position().add(0, 1, 0);

        // Not parrying: the hit lands.
        assertFalse(intercepted(shoot(level, archer, chest.add(0, 0, 2), chest), player));

        ActionController.input(player, new ActionInput(ActionInput.Button.USE, true));
        // From behind, the parry does not reach.
        assertFalse(intercepted(shoot(level, archer, chest.add(0, 0, -2), chest), player));
        Arrowhead arrow = shoot(level, archer, chest.add(0, 0, 2), chest);
        assertTrue(intercepted(arrow, player));
        assertSame(player, arrow.getOwner());
        assertTrue(arrow.ownerReset);
        assertTrue(arrow.getDeltaMovement().z > 0);
        // The same contact in the same tick is skipped again without a second deflection.
        assertTrue(DurandalParry.suppressesImpact(arrow, new EntityHitResult(player)));
        start.tick();
        assertFalse(DurandalParry.suppressesImpact(arrow, new EntityHitResult(player)));
    }
}
