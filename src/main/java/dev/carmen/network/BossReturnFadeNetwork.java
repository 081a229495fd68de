/*
 * Tells a client about a boss return fade for a session, as a UUID followed by a boolean. begin
 * sends returned=false and returned sends true, and both go through one private sender that skips
 * FakePlayer instances. The payload is client-bound only, registered under version string "1".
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
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class BossReturnFadeNetwork {
	private BossReturnFadeNetwork() {}

	public record State(UUID session, boolean returned) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(Identifier.parse("carmen:boss_return_fade"));
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
				UUIDUtil.STREAM_CODEC, State::session, ByteBufCodecs.BOOL, State::returned, State::new
		);

		/**
		 * This runs on decode as well, so a null session throws NullPointerException rather than
		 * producing a payload.
		 */
		public State { Objects.requireNonNull(session); }

		public Type<State> type() { return TYPE; }
	}

	public static void begin(ServerPlayer player, UUID session) {
		send(player, session, false);
	}

	public static void returned(ServerPlayer player, UUID session) {
		send(player, session, true);
	}

	/**
	 * This is the single place that builds State, so the FakePlayer filter covers both public
	 * entry points.
	 */
	private static void send(ServerPlayer player, UUID session, boolean returned) {
		if (!(player instanceof FakePlayer)) PacketDistributor.sendToPlayer(player,
				new State(session, returned));
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("1");
		registrar.playToClient(State.TYPE, State.CODEC);
	}
}
