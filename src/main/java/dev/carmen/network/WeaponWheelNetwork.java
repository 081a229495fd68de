/*
 * Runs a weapon wheel as a request and a reply. The client sends a Request whose id is empty to
 * open the wheel, or holds a weapon id to select one. The server checks whether the player may
 * open the wheel, builds a message, and always replies with an open flag, the available and
 * unlocked masks, and the message. Both strings use a 64-character codec limit, so longer ids or
 * messages cannot be encoded.
 */
package dev.carmen.network;

import dev.carmen.core.weapon.RolandWeaponManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class WeaponWheelNetwork {
    public record Request(String id) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.parse("carmen:weapon_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), Request::id,
            Request::new
        );

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    public record Reply(boolean open, int available, int unlocked, String message) implements CustomPacketPayload {
        public static final Type<Reply> TYPE = new Type<>(Identifier.parse("carmen:weapon_reply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, Reply::open,
            ByteBufCodecs.VAR_INT, Reply::available,
            ByteBufCodecs.VAR_INT, Reply::unlocked,
            ByteBufCodecs.stringUtf8(64), Reply::message,
            Reply::new
        );

        @Override
        public Type<Reply> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
            // Only a server player can open or select, so a payload from any other kind of context
            // player gets no reply.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // canOpen is worked out for every request but only affects open requests; a
            // selection's message comes from select alone.
            boolean canOpen = RolandWeaponManager.canOpen(player);
            // An empty id asks to open the wheel; any other id selects that weapon.
            String message = payload.id().isEmpty()
                ? (canOpen ? "" : "unavailable")
                : RolandWeaponManager.select(player, payload.id());
            PacketDistributor.sendToPlayer(player, new Reply(
                payload.id().isEmpty() && canOpen,
                RolandWeaponManager.availableMask(),
                RolandWeaponManager.unlockedMask(player),
                message
            ));
        });
        // Reply is registered client-bound without a handler in this registration.
        registrar.playToClient(Reply.TYPE, Reply.CODEC);
    }

    private WeaponWheelNetwork() {
    }
}
