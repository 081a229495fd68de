/*
 * Feeds each player's movement through ActiveDodge and then OldBoysSlamFall before Entity.move,
 * and can trigger an extra fall check afterwards.
 */
package dev.carmen.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.carmen.combat.OldBoysSlamFall;
import dev.carmen.core.ability.ActiveDodge;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Entity.class)
abstract class OldBoysSlamMovementMixin {
    @WrapMethod(method = "move")
    private void carmen$slamDisplacement(MoverType moverType, Vec3 delta, Operation<Void> original) {
        if ((Object) this instanceof Player player) {
            // Decided before the move, so the answer reflects the player's state at the start of
            // this step.
            boolean fakeLanding = OldBoysSlamFall.needsFakeLanding(player, moverType);
            Vec3 start = player.position();
            original.call(moverType, OldBoysSlamFall.movement(player, moverType, ActiveDodge.movement(player, moverType, delta)));
            if (fakeLanding) {
                // The displacement is measured from positions rather than taken from the delta,
                // because collisions can make the real move shorter. doCheckFallDamage then
                // reaches checkFallDamage, where OldBoysSlamLandingMixin intercepts it.
                Vec3 movement = player.position().subtract(start);
                player.doCheckFallDamage(movement.x, movement.y, movement.z, player.onGround());
            }
        } else {
            original.call(moverType, delta);
        }
    }
}
