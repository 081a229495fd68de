/*
 * Defines two payloads under channel version "1". Request goes from client to server with a select
 * flag, a yaw and a pitch, and is passed with its sender to IntoTheFray.request. State goes from
 * server to client with a dimension name, a phase and a list of target integers. Both use
 * composite codecs, so field order is fixed by the order of the codec arguments.
 */
package dev.carmen.network;

import dev.carmen.combat.IntoTheFray;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class IntoTheFrayNetwork {
    public record Request(boolean select, float yaw, float pitch) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.parse("carmen:fray_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Request::select, ByteBufCodecs.FLOAT, Request::yaw, ByteBufCodecs.FLOAT, Request::pitch, Request::new);
        @Override public Type<Request> type() { return TYPE; }
    }

    public record State(String dimension, int phase, List<Integer> targets) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Identifier.parse("carmen:fray_state"));
        /**
         * The codec enforces limits: the dimension string may hold at most 256 characters and the
         * targets list at most 7 entries, so a list of eight is rejected. Phase and each target
         * travel as variable-length ints, so small values take fewer bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(256), State::dimension, ByteBufCodecs.VAR_INT, State::phase,
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(7)), State::targets, State::new);
        @Override public Type<State> type() { return TYPE; }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC,
                (packet, context) -> { if (context.player() instanceof ServerPlayer player) IntoTheFray.request(player, packet); });
        registrar.playToClient(State.TYPE, State.CODEC);
    }

    private IntoTheFrayNetwork() {}
}
