/*
 * Carries a client's held and cancel flags to the server for the Xiao transformation; no payload
 * goes the other way. The handler passes the sender, both flags and the server's current game time
 * to XiaoEgoTransformation.input.
 */
package dev.carmen.network;

import dev.carmen.core.ability.XiaoEgoTransformation;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class XiaoEgoNetwork {
    public record Hold(boolean held, boolean cancel) implements CustomPacketPayload {
        public static final Type<Hold> TYPE = new Type<>(Identifier.parse("carmen:xiao_ego_hold"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Hold> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL,
            Hold::held,
            ByteBufCodecs.BOOL,
            Hold::cancel,
            Hold::new
        );

        @Override
        public Type<Hold> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToServer(
            Hold.TYPE,
            Hold.CODEC,
            (payload, context) -> {
                // The transformation is only driven for a server player, so payloads from any
                // other kind of context player are ignored.
                if (context.player() instanceof ServerPlayer player) {
                    XiaoEgoTransformation.input(
                        player,
                        payload.held(),
                        payload.cancel(),
                        player.level().getGameTime()
                    );
                }
            }
        );
    }

    private XiaoEgoNetwork() {
    }
}
