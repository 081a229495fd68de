/*
 * Limits what a transformed player's client can make the server do. Eleven gameplay and inventory
 * packet handlers are cancelled outright while BookEgoTransformation.active holds. Custom payloads
 * in the carmen and curios namespaces are dropped unless they are one of the two ability Input
 * types. Both checks read the player only on the server thread.
 */
package dev.carmen.mixin;

import dev.carmen.core.ability.BookEgoTransformation;
import dev.carmen.network.CrimsonScarNetwork;
import dev.carmen.network.MagicalGirlsNetwork;

import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class CrimsonScarPlayerPacketMixin {
    @Shadow
    public ServerPlayer player;

    @Inject(
            method = {
                    "handleAttack",
                    "handleInteract",
                    "handleUseItem",
                    "handleUseItemOn",
                    "handlePlayerAction",
                    "handleSetCarriedItem",
                    "handleContainerClick",
                    "handleContainerButtonClick",
                    "handlePlaceRecipe",
                    "handleSetCreativeModeSlot",
                    "handlePlayerCommand"
            },
            at = @At("HEAD"),
            cancellable = true
    )
    private void carmen$noOriginalInventoryActions(CallbackInfo callback) {
        // These handlers hand themselves to the server thread after this head injection runs. This
        // head therefore runs once on the network thread and again on the server, and only the
        // server-thread pass reads the transformation and cancels.
        if (player.level().getServer().isSameThread() && BookEgoTransformation.active(player)) callback.cancel();
    }

    @Inject(method = "handleCustomPayload", at = @At("HEAD"), cancellable = true)
    private void carmen$exclusiveFormAbilities(ServerboundCustomPayloadPacket packet, CallbackInfo callback) {
        Identifier id = packet.payload().type().id();
        // Payloads from any other namespace are left entirely to vanilla handling.
        if (!id.getNamespace().equals("carmen") && !id.getNamespace().equals("curios")) {
            return;
        }

        // On the network thread this call schedules the packet on the server thread and throws,
        // which ends this pass. The check below therefore only runs where player state can be
        // read.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this, player.level());
        // While transformed, only the two Input payload types get through; every other carmen or
        // curios payload is discarded.
        if (BookEgoTransformation.active(player)
                && !packet.payload().type().equals(CrimsonScarNetwork.Input.TYPE)
                && !packet.payload().type().equals(MagicalGirlsNetwork.Input.TYPE)) {
            callback.cancel();
        }
    }
}
