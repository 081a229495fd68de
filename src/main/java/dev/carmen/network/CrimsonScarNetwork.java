/*
 * Carries Crimson Scar input from client to server: an operation code, a back flag, a target
 * number, and the yaw and pitch. The wire order follows the codec: varint, boolean, varint, float,
 * float. The record accepts any values, and the server handler passes each received Input
 * unchanged to CrimsonScarTransformation.input for the player who sent it.
 */
package dev.carmen.network;

import dev.carmen.core.ability.CrimsonScarTransformation;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class CrimsonScarNetwork {
	private CrimsonScarNetwork() {}

	public record Input(int operation, boolean back, int target, float yaw, float pitch) implements CustomPacketPayload {
		public static final Type<Input> TYPE = new Type<>(Identifier.parse("carmen:crimson_scar_input"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Input::operation, ByteBufCodecs.BOOL, Input::back,
				ByteBufCodecs.VAR_INT, Input::target, ByteBufCodecs.FLOAT, Input::yaw,
				ByteBufCodecs.FLOAT, Input::pitch, Input::new
		);

		public Type<Input> type() { return TYPE; }
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("1");
		registrar.playToServer(Input.TYPE, Input.CODEC, (input, context) -> {
			// Only a ServerPlayer reaches the transformation code; with any other context player
			// the packet is dropped.
			if (context.player() instanceof ServerPlayer serverPlayer) CrimsonScarTransformation.input(serverPlayer, input);
		});
	}
}
