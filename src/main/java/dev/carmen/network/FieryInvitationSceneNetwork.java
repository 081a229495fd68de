/*
 * Coordinates a staged scene between server and client through three payloads. State carries the
 * scene centre X and Z, a phase, a transition id and a stage. Story carries a transition id, a
 * session UUID and an active flag. Both are client-bound and sent through helpers that skip
 * FakePlayer instances. Ready flows back from the client with a transition id and a stage, and the
 * server hands it to FieryInvitationSceneManager.acknowledge for the sending player.
 */
package dev.carmen.network;

import dev.carmen.boss.FieryInvitationSceneManager;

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

public final class FieryInvitationSceneNetwork {
	public record State(
			int centerX, int centerZ, int phase, long transitionId, int stage
	) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(Identifier.parse("carmen:fiery_scene"));
		/**
		 * The centre coordinates use fixed four-byte INT, while phase and stage use VAR_INT and
		 * transitionId uses VAR_LONG. Varints shrink small non-negative values, for example a
		 * stage of 3 takes one byte, but a negative value takes the full five or ten bytes.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.composite(
				ByteBufCodecs.INT, State::centerX, ByteBufCodecs.INT, State::centerZ,
				ByteBufCodecs.VAR_INT, State::phase, ByteBufCodecs.VAR_LONG, State::transitionId,
				ByteBufCodecs.VAR_INT, State::stage, State::new);

		public Type<State> type() { return TYPE; }
	}

	/**
	 * Echoes a transition id and a stage from client to server. The field order, varlong then
	 * varint, must match the codec.
	 */
	public record Ready(long transitionId, int stage) implements CustomPacketPayload {
		public static final Type<Ready> TYPE = new Type<>(
				Identifier.parse("carmen:fiery_scene_ready"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Ready> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_LONG, Ready::transitionId, ByteBufCodecs.VAR_INT, Ready::stage,
				Ready::new);

		public Type<Ready> type() { return TYPE; }
	}

	public record Story(
			long transitionId, UUID session, boolean active
	) implements CustomPacketPayload {
		public static final Type<Story> TYPE = new Type<>(Identifier.parse("carmen:fiery_story"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Story> CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_LONG, Story::transitionId,
				UUIDUtil.STREAM_CODEC, Story::session, ByteBufCodecs.BOOL, Story::active,
				Story::new);

		public Type<Story> type() { return TYPE; }
	}

	public static final int CHARGE_READY = 5;

	public static void send(
			ServerPlayer player, int centerX, int centerZ, int phase, long transitionId, int stage) {
		// FakePlayer instances have no connection, so they get no scene state.
		if (!(player instanceof FakePlayer)) PacketDistributor.sendToPlayer(player,
				new State(centerX, centerZ, phase, transitionId, stage));
	}

	public static void story(
			ServerPlayer player, long transitionId, UUID session, boolean active) {
		if (!(player instanceof FakePlayer)) PacketDistributor.sendToPlayer(player,
				new Story(transitionId, session, active));
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// All three payloads share version string "4", so changing any of their layouts affects
		// this one group.
		var registrar = event.registrar("4");
		registrar.playToClient(State.TYPE, State.CODEC);
		registrar.playToClient(Story.TYPE, Story.CODEC);
		registrar.playToServer(Ready.TYPE, Ready.CODEC, (packet, context) -> {
			// Only a ServerPlayer sender is acknowledged; with any other context player the reply
			// is dropped.
			if (context.player() instanceof ServerPlayer serverPlayer) FieryInvitationSceneManager.acknowledge(
					serverPlayer, packet.transitionId(), packet.stage());
		});
	}

	private FieryInvitationSceneNetwork() {}
}
