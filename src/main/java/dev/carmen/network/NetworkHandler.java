/*
 * Registers the mod's custom payloads on one event. It first hands the event to each listed
 * feature network's own register method, then registers two payloads of its own under registrar
 * version "1". Action carries a client request to the server, and the handler passes it to
 * PlayerDataManager when the sender is a server player. Snapshot carries data back to the client:
 * sync serializes the player's progress, and optionally the current catalog, to JSON text and
 * sends it together with the catalog revision.
 */
package dev.carmen.network;

import dev.carmen.core.data.CatalogLoader;
import dev.carmen.core.data.Definitions;
import dev.carmen.core.player.PlayerDataManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NetworkHandler {
	private NetworkHandler() {
	}

	public static void register(RegisterPayloadHandlersEvent e) {
		WeaponWheelNetwork.register(e);
		AbnormalityBookNetwork.register(e);
		CrimsonScarNetwork.register(e);
		MagicalGirlsNetwork.register(e);
		ActionNetwork.register(e);
		FuriosoNetwork.register(e);
		FuriosoBuffNetwork.register(e);
		GroundImpactNetwork.register(e);
		MimicryStrikeNetwork.register(e);
		LongShengJiuZiNetwork.register(e);
		MookSlashNetwork.register(e);
		MookWaveNetwork.register(e);
		AllasChargeNetwork.register(e);
		OldBoysSlamFallNetwork.register(e);
		PlayerAirSupportNetwork.register(e);
		BlackSilenceJumpNetwork.register(e);
		ActiveDodgeNetwork.register(e);
		IntoTheFrayNetwork.register(e);
		FerventEmotionsNetwork.register(e);
		IndexPrescriptNetwork.register(e);
		YangHandsNetwork.register(e);
		RedMistNetwork.register(e);
		XiaoEgoNetwork.register(e);
		BossMusicNetwork.register(e);
		SweeperAmbienceNetwork.register(e);
		PianistBattleNetwork.register(e);
		NihilBattleNetwork.register(e);
		BossReturnFadeNetwork.register(e);
		FieryInvitationSceneNetwork.register(e);

		PayloadRegistrar r = e.registrar("1");
		// The handler acts only when the context's player is a ServerPlayer; any other sender's
		// action is dropped with no reply.
		r.playToServer(Action.TYPE, Action.CODEC, (Action p, IPayloadContext c) -> {
			if (c.player() instanceof ServerPlayer sp)
				PlayerDataManager.handle(sp, p);
		});
		// Snapshot is registered for the client here with no handler argument.
		r.playToClient(Snapshot.TYPE, Snapshot.CODEC);
	}

	/**
	 * When catalog is false the catalog field goes out as an empty string, but
	 * CatalogLoader.revision() is sent either way. open and message pass through unchanged, and
	 * message must fit Snapshot's 64-character codec limit or encoding fails.
	 */
	public static void sync(ServerPlayer p, boolean catalog, boolean open, String message) {
		PacketDistributor.sendToPlayer(p,
				new Snapshot(Definitions.JSON.toJson(PlayerDataManager.get(p)),
						catalog ? Definitions.JSON.toJson(CatalogLoader.current()) : "",
						CatalogLoader.revision(), open, message));
	}

	public record Action(String action, String id, int revision) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(
				Identifier.parse("carmen:action"));
		/**
		 * Fields are encoded in component order: action as a UTF-8 string of at most 16
		 * characters, id of at most 256, and revision as a VarInt. A string over its limit fails
		 * to encode or decode.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.composite(
				ByteBufCodecs.stringUtf8(16), Action::action, ByteBufCodecs.stringUtf8(256), Action::id,
				ByteBufCodecs.VAR_INT, Action::revision, Action::new);

		@Override
		public CustomPacketPayload.Type<Action> type() {
			return TYPE;
		}
	}

	public record Snapshot(String progress, String catalog, int revision, boolean open, String message)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(
				Identifier.parse("carmen:snapshot"));
		/**
		 * Both JSON strings are capped at 200,000 characters and message at 64. The order of the
		 * codec pairs must match the component order that Snapshot::new expects.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.composite(
				ByteBufCodecs.stringUtf8(200_000), Snapshot::progress, ByteBufCodecs.stringUtf8(200_000),
				Snapshot::catalog, ByteBufCodecs.VAR_INT, Snapshot::revision, ByteBufCodecs.BOOL,
				Snapshot::open, ByteBufCodecs.stringUtf8(64), Snapshot::message, Snapshot::new);

		@Override
		public CustomPacketPayload.Type<Snapshot> type() {
			return TYPE;
		}
	}
}
