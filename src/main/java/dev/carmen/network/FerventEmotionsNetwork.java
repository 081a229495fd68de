/*
 * A client-to-server request with no fields; when the server receives one, it calls
 * FerventEmotions.activate for the player who sent it.
 */
package dev.carmen.network;

import dev.carmen.core.ability.FerventEmotions;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class FerventEmotionsNetwork {
	private FerventEmotionsNetwork() {}

	public record Request() implements CustomPacketPayload {
		public static final Type<Request> TYPE = new Type<>(Identifier.parse("carmen:fervent_request"));
		/**
		 * StreamCodec.unit writes no bytes and decodes to this one shared instance. This works
		 * because the record has no fields to tell instances apart.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.unit(new Request());

		public Type<Request> type() { return TYPE; }
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("1");
		registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> {
			// With any context player that is not a ServerPlayer, the request is ignored.
			if (context.player() instanceof ServerPlayer serverPlayer) FerventEmotions.activate(serverPlayer);
		});
	}
}
