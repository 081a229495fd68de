/*
 * Lets EnemyAirSuspension rewrite the movement vector of every living entity before Entity.move
 * runs, and leaves the movement of other entities untouched.
 */
package dev.carmen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.carmen.combat.EnemyAirSuspension;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
abstract class EnemyAirSuspensionMixin {
    @WrapMethod(method = "move")
    private void carmen$airSuspension(
            MoverType moverType,
            Vec3 delta,
            Operation<Void> original
    ) {
        // Whatever movement returns is what the vanilla move body then applies, with its normal
        // collision handling.
        original.call(moverType, (Object) this instanceof LivingEntity living
                ? EnemyAirSuspension.movement(living, moverType, delta)
                : delta);
    }
}
