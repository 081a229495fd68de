/*
 * Rewrites incoming player move packets on the server. A frozen player's reported position is
 * replaced by the frozen one, and a position outside the Nihil bounds triggers a teleport to the
 * bounded spot plus a rewritten packet. Teleports are dropped while any freeze holds, and each
 * teleport that completes asks the player's companions to follow.
 */
package dev.carmen.mixin;

import dev.carmen.boss.BossChallengeManager;
import dev.carmen.boss.FieryInvitationSceneManager;
import dev.carmen.core.ability.HappinessPath;
import dev.carmen.core.ability.MagicalGirlsTransformation;
import dev.carmen.summon.SummonFollowManager;

import java.util.Set;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class BossExitPlayerPacketMixin {
    @Shadow
    public ServerPlayer player;

    @Shadow
    private Vec3 awaitingPositionFromClient;

    @Shadow
    public abstract boolean hasClientLoaded();

    @ModifyVariable(
            method = "handleMovePlayer",
            at = @At("HEAD"),
            argsOnly = true
    )
    private ServerboundMovePlayerPacket carmen$holdDefeatedPacket(ServerboundMovePlayerPacket packet) {
        // Off the server thread the packet passes through untouched, so the freeze sources below
        // are only read on the server thread.
        if (!player.level().getServer().isSameThread()) return packet;
        // This is the same order as the setPos hook, so both hooks agree on which frozen position
        // wins.
        Vec3 fixed = BossChallengeManager.frozenPosition(player);
        if (fixed == null) fixed = FieryInvitationSceneManager.frozenPosition(player);
        if (fixed == null) fixed = HappinessPath.frozenPosition(player);
        if (fixed == null) fixed = MagicalGirlsTransformation.frozenPosition(player);
        if (fixed == null) {
            // Bounding is skipped until the client has loaded and while a position confirmation
            // from the client is still pending.
            if (!hasClientLoaded() || awaitingPositionFromClient != null) return packet;
            // Coordinates absent from the packet fall back to the player's current ones, so a
            // rotation-only packet yields the current position.
            Vec3 requested = new Vec3(
                    packet.getX(player.getX()),
                    packet.getY(player.getY()),
                    packet.getZ(player.getZ())
            );
            fixed = BossChallengeManager.boundedNihilPosition(player, requested);
            // Inside the bounds, the original packet goes through unchanged.
            if (fixed.equals(requested)) return packet;
            // Outside the bounds, the client is teleported to the clamped spot with the packet's
            // rotation kept, and the packet is then rewritten to that spot below.
            player.connection.teleport(
                    fixed.x,
                    fixed.y,
                    fixed.z,
                    packet.getYRot(player.getYRot()),
                    packet.getXRot(player.getXRot())
            );
        }
        // The replacement packet carries the fixed position and the packet's rotation, but takes
        // onGround and horizontal collision from the server's player, so the client's own values
        // for those are not used.
        return new ServerboundMovePlayerPacket.PosRot(
                fixed,
                packet.getYRot(player.getYRot()),
                packet.getXRot(player.getXRot()),
                player.onGround(),
                player.horizontalCollision
        );
    }

    @Inject(
            method = "teleport(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V",
            at = @At("HEAD"),
            cancellable = true
    )
    private void carmen$holdDefeatedTeleport(
            PositionMoveRotation destination,
            Set<Relative> relatives,
            CallbackInfo callback
    ) {
        // While any freeze holds, every teleport of this player through this method is dropped,
        // including one aimed at the frozen spot.
        if (BossChallengeManager.frozenPosition(player) != null
                || FieryInvitationSceneManager.frozenPosition(player) != null
                || HappinessPath.frozenPosition(player) != null
                || MagicalGirlsTransformation.frozenPosition(player) != null) {
            callback.cancel();
        }
    }

    @Inject(
            method = "teleport(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;)V",
            at = @At("RETURN")
    )
    private void carmen$companionsFollowTeleport(
            PositionMoveRotation destination,
            Set<Relative> relatives,
            CallbackInfo callback
    ) {
        // An applied teleport asks every companion of the owner to travel to the new position.
        SummonFollowManager.requestTravel(player);
    }
}
