/*
 * Defines a server-to-client payload that carries a boss music session id, a command and a track,
 * with the two enums sent as their ordinals. The send helpers turn enum constants into that
 * payload and skip FakePlayer instances. The three-argument send fills in the first track.
 * register must run when payload handlers are registered; it registers the type and codec for
 * client-bound delivery under version string "6".
 */
package dev.carmen.network;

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

public final class BossMusicNetwork {
	private BossMusicNetwork() {}

	/**
	 * Commands and tracks travel as ordinal numbers, so reordering or inserting constants changes
	 * what an existing number means on the receiving side.
	 */
	public enum Command {
		START,
		VICTORY,
		STOP,
		START_FADE_IN
	}

	public enum Track {
		RED_MIST,
		PIANIST,
		ARGALIA,
		FIERY_RED_MIST,
		IRON_LOTUS,
		YESOD,
		RICARDO,
		KETER,
		HOD,
		RED_WOLF,
		NIHIL_FIRST_PAIR,
		NIHIL_SECOND_PAIR,
		NIHIL_JESTER
	}

	public record Control(UUID session, int command, int track) implements CustomPacketPayload {
		public static final Type<Control> TYPE = new Type<>(Identifier.parse("carmen:boss_music"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Control> CODEC = StreamCodec.composite(
				UUIDUtil.STREAM_CODEC, Control::session, ByteBufCodecs.VAR_INT, Control::command, ByteBufCodecs.VAR_INT,
				Control::track, Control::new
		);

		/**
		 * The compact constructor runs both when the server builds a packet and when the codec
		 * decodes one. A null session, or an ordinal outside its enum, throws
		 * IllegalArgumentException; for example, track 13 fails because Track has 13 constants
		 * numbered 0 to 12.
		 */
		public Control {
			if (session == null || command < 0 || command >= Command.values().length
					|| track < 0 || track >= Track.values().length)
				throw new IllegalArgumentException("Invalid Boss music command");
		}

		public Type<Control> type() { return TYPE; }
	}

	public static void send(ServerPlayer player, UUID session, Command command) {
		// Commands without a track of their own, such as STOP, get RED_MIST (ordinal 0), which
		// always passes the range check.
		send(player, session, command, Track.RED_MIST);
	}

	public static void send(ServerPlayer player, UUID session, Command command, Track track) {
		// FakePlayer instances have no client connection, so they get no packet.
		if (!(player instanceof FakePlayer)) PacketDistributor.sendToPlayer(player,
				new Control(session, command.ordinal(), track.ordinal()));
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		var registrar = event.registrar("6");
		registrar.playToClient(Control.TYPE, Control.CODEC);
	}
}
