/*
 * Keeps clients in step with a player's air support state: the dimension and player it concerns, a
 * sequence number, the remaining ticks, a weapon id and a transition flag. The codec passes every
 * decoded value through the State constructor, so a value out of range fails during decoding. The
 * client handler drops states for any dimension other than its own, finds the player by UUID in
 * its current level and passes the state to PlayerAirSupport.receive.
 */
package dev.carmen.network;

import dev.carmen.combat.PlayerAirSupport;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class PlayerAirSupportNetwork {
    public record State(
        Identifier dimension,
        UUID player,
        long sequence,
        int remainingTicks,
        Identifier weapon,
        boolean transition
    ) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(Identifier.parse("carmen:player_air_support"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of((buffer, state) -> {
            buffer.writeIdentifier(state.dimension);
            buffer.writeUUID(state.player);
            buffer.writeVarLong(state.sequence);
            buffer.writeVarInt(state.remainingTicks);
            buffer.writeIdentifier(state.weapon);
            buffer.writeBoolean(state.transition);
        }, buffer -> new State(
            buffer.readIdentifier(),
            buffer.readUUID(),
            buffer.readVarLong(),
            buffer.readVarInt(),
            buffer.readIdentifier(),
            buffer.readBoolean()
        ));

        /**
         * Both encoder-side construction and decoding run these checks: sequence must be at least
         * 1, and remainingTicks must lie in 0..MAX_DURATION_TICKS.
         */
        public State {
            if (dimension == null || player == null || sequence <= 0L || remainingTicks < 0
                || remainingTicks > PlayerAirSupport.MAX_DURATION_TICKS || weapon == null) {
                throw new IllegalArgumentException("Invalid player air support state");
            }
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(
            State.TYPE,
            State.CODEC,
            (state, context) -> {
                Level level = context.player().level();
                // The UUID lookup below only searches the client's current level, so a state for
                // another dimension is dropped before that lookup.
                if (!level.dimension().identifier().equals(state.dimension)) {
                    return;
                }
                Player player = level.getPlayerByUUID(state.player);
                // The player may not be loaded in this client's level; in that case the state is
                // ignored.
                if (player != null) {
                    PlayerAirSupport.receive(player, state);
                }
            }
        );
    }

    private PlayerAirSupportNetwork() {
    }
}
