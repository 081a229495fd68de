/*
 * Defines an empty client-to-server request and registers it under channel version "1". On
 * receipt, the server hands the sending player to IndexPrescripts.request.
 */
package dev.carmen.network;

import dev.carmen.core.ability.IndexPrescripts;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class IndexPrescriptNetwork {
    public record Request() implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.parse("carmen:index_prescript"));
        /**
         * A unit codec writes no bytes and decodes every packet to this one shared instance, so
         * the payload carries nothing beyond its type.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.unit(new Request());
        @Override public Type<Request> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The handler acts only when the context's player is a ServerPlayer; otherwise the packet
        // is dropped without effect.
        event.registrar("1").playToServer(Request.TYPE, Request.CODEC,
                (packet, context) -> { if (context.player() instanceof ServerPlayer player) IndexPrescripts.request(player); });
    }

    private IndexPrescriptNetwork() {}
}
