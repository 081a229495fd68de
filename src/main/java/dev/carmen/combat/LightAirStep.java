/*
 * Gives an airborne player a small push along their facing. The three entry points choose forward
 * with lift, backward with lift (recoil), or forward without lift. Nothing happens on the ground,
 * while climbing, stunned, slamming, using an item, without gravity or when the charge posture
 * check fails.
 */
package dev.carmen.combat;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Small bounded aerial push applied to an airborne player after an attack. */
public final class LightAirStep {
    public static final double UP_SPEED = 0.3D;
    public static final double FORWARD_SPEED = 0.15D;

    static void apply(ServerPlayer player) {
        apply(player, false, true);
    }

    static void recoil(ServerPlayer player) {
        apply(player, true, true);
    }

    static void forward(ServerPlayer player) {
        apply(player, false, false);
    }

    private static void apply(ServerPlayer player, boolean backward, boolean lift) {
        if (player.onGround() || !AllasCharge.allowed(player) || player.isNoGravity()
                || player.onClimbable() || player.isUsingItem()
                || ZelkovaStatusEffects.isStunned(player) || OldBoysSlamFall.active(player)) return;
        Vec3 motion = player.getDeltaMovement();
        Vec3 forward = MeleeRange.forward(player.getYRot()).scale(backward ? -1 : 1);
        // The push only tops up speed along the facing. At 0.05 already, it adds 0.1, and at 0.15
        // or more it adds nothing.
        double push = Math.max(0, FORWARD_SPEED - motion.dot(forward));
        player.setDeltaMovement(motion.x + forward.x * push,
                lift ? Math.max(motion.y, UP_SPEED) : motion.y, motion.z + forward.z * push);
        player.needsSync = true;
        // The motion packet is sent straight to the player so their client applies the new
        // velocity at once.
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
    }

    private LightAirStep() {}
}
