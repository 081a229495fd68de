/*
 * Carries a player's airborne slam-fall state to clients and, on receipt, passes it to
 * OldBoysSlamFall for the matching player. The client handler drops payloads whose dimension
 * identifier differs from the client's current level. It then looks the player up by UUID within
 * that level.
 */
package dev.carmen.network;

import dev.carmen.combat.OldBoysSlamFall;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class OldBoysSlamFallNetwork {
	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("1").playToClient(State.TYPE, State.CODEC, (State payload, IPayloadContext context) -> {
			Level level = context.player().level();
			// Ignore states sent for a dimension other than the one the client is in.
			if (!level.dimension().identifier().equals(payload.dimension())) return;
			// getPlayerByUUID returns null when that player is not in the client's level, and in
			// that case the state is ignored.
			Player player = level.getPlayerByUUID(payload.player());
			if (player != null) OldBoysSlamFall.receive(player, payload);
		});
	}

	private OldBoysSlamFallNetwork() {
	}

	/** Airborne slam-fall state of a player, identified by dimension and UUID. */
	public record State(Identifier dimension, UUID player, long instance, boolean active)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<State> TYPE =
				new CustomPacketPayload.Type<>(Identifier.parse("carmen:old_boys_slam_fall"));
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
				(buf, state) -> {
					buf.writeIdentifier(state.dimension);
					buf.writeUUID(state.player);
					// instance is sent as a VarLong. Because the constructor rejects zero and
					// negative values, any decoded value at or below zero throws while decoding.
					buf.writeVarLong(state.instance);
					buf.writeBoolean(state.active);
				},
				buf -> new State(buf.readIdentifier(), buf.readUUID(), buf.readVarLong(),
						buf.readBoolean()));

		/** Requires a dimension, a player and a positive instance id. */
		public State {
			if (dimension == null || player == null || instance <= 0L)
				throw new IllegalArgumentException("Invalid Old Boys airborne state");
		}

		@Override
		public CustomPacketPayload.Type<State> type() {
			return TYPE;
		}
	}
}
