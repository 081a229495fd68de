/*
 * Tells a client to start, stop or fade a Sweeper ambience sound tied to a session UUID. send
 * switches playing on or off with a fade of zero, while fade keeps playing true and carries a fade
 * length in ticks. The codec builds each decoded State through the checking constructor, so an
 * invalid fade fails on both sides.
 */
package dev.carmen.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class SweeperAmbienceNetwork {
    public record State(UUID session, boolean playing, int fadeTicks) implements CustomPacketPayload {
        public State {
            Objects.requireNonNull(session);
            // By precedence this reads as out of 0..1200, or stopped with a nonzero fade: (false,
            // 20) throws, while (true, 20) and (false, 0) pass.
            if (fadeTicks < 0 || fadeTicks > 1200 || !playing && fadeTicks != 0) {
                throw new IllegalArgumentException("Invalid Sweeper audio fade");
            }
        }

        /**
         * With a fade of 0 this constructor is valid whether playing is true or false.
         */
        public State(UUID session, boolean playing) {
            this(session, playing, 0);
        }

        public static final Type<State> TYPE = new Type<>(
            Identifier.parse("carmen:sweeper_ambience")
        );

        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC =
            StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, State::session,
                ByteBufCodecs.BOOL, State::playing,
                ByteBufCodecs.VAR_INT, State::fadeTicks,
                State::new
            );

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    public static void send(ServerPlayer player, UUID session, boolean playing) {
        PacketDistributor.sendToPlayer(player, new State(session, playing));
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("2").playToClient(State.TYPE, State.CODEC);
    }

    /**
     * A fadeTicks value outside 0..1200 throws before any packet is sent.
     */
    public static void fade(ServerPlayer player, UUID session, int fadeTicks) {
        PacketDistributor.sendToPlayer(player, new State(session, true, fadeTicks));
    }

    private SweeperAmbienceNetwork() {
    }
}
