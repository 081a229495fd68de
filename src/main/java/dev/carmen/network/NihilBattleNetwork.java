/*
 * Defines the client-bound payloads for the Nihil battle presentation and the server-side helpers
 * that send them. State carries a whole scene snapshot for one session, PlayerAbility a player's
 * ability timing and locked view angles, StatueShatter one statue-breaking event, and Dialogue one
 * spoken line. Each payload record checks its fields in its compact constructor. Because every
 * decoder builds its record through that constructor, malformed wire data throws during decoding.
 * register adds the four types for the client under registrar version "2" with no handler
 * argument.
 */
package dev.carmen.network;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NihilBattleNetwork {
	/**
	 * Phases and lines are sent with writeEnum, which writes the ordinal, so reordering or
	 * inserting constants changes what the other side decodes.
	 */
	public enum ScenePhase { PREPARING, GIRLS, TRANSITION, JESTER, VICTORY, DEFEAT, CLOSED }
	public enum Line {
		ARRIVAL,
		HATRED,
		DESPAIR,
		WRATH,
		FINAL_CHARGE,
		DEFEATED;

		/**
		 * Lowercasing with Locale.ROOT keeps the key independent of the default locale, so
		 * FINAL_CHARGE always becomes dialogue.carmen.nihil.final_charge.
		 */
		public String translationKey() {
			return "dialogue.carmen.nihil." + name().toLowerCase(Locale.ROOT);
		}
	}

	public record State(UUID session, Vec3 center, ScenePhase phase, long phaseStartTick,
			int defeatedMask, int brokenStatuesMask, List<Long> girlDeathTicks,
			int mechanismStage, long lightChangedTick, boolean mechanismLightOn,
			boolean courageHeart, boolean stopped)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<State> TYPE =
				new CustomPacketPayload.Type<>(Identifier.parse("carmen:nihil_battle"));
		/**
		 * The decoder reads values in the order the encoder writes them, and Java evaluates
		 * constructor arguments left to right, which keeps the reads in sequence.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
				(b, v) -> {
					b.writeUUID(v.session);
					writeVec(b, v.center);
					b.writeEnum(v.phase);
					b.writeLong(v.phaseStartTick);
					// Both masks are read back as unsigned bytes, which gives 0 to 255; the
					// constructor then narrows them to four bits.
					b.writeByte(v.defeatedMask);
					b.writeByte(v.brokenStatuesMask);
					// The loop writes as many longs as the list holds, while the decoder reads
					// exactly four; the constructor's size check keeps the two in step.
					for (long tick : v.girlDeathTicks) b.writeLong(tick);
					// mechanismStage is read back with readByte, which is signed, so -1 survives
					// the round trip: it is written as 0xFF and read as -1.
					b.writeByte(v.mechanismStage);
					b.writeLong(v.lightChangedTick);
					b.writeBoolean(v.mechanismLightOn);
					b.writeBoolean(v.courageHeart);
					b.writeBoolean(v.stopped);
				},
				b -> new State(b.readUUID(), readVec(b), b.readEnum(ScenePhase.class),
						b.readLong(), b.readUnsignedByte(), b.readUnsignedByte(),
						List.of(b.readLong(), b.readLong(), b.readLong(), b.readLong()),
						b.readByte(), b.readLong(), b.readBoolean(), b.readBoolean(),
						b.readBoolean()));

		/**
		 * Validates the payload rather than trusting the wire data: a finite center, exactly four
		 * death timestamps, four statue bits (broken only where defeated), and a mechanism stage
		 * between -1 and 3.
		 */
		public State {
			// Example: with defeatedMask 0b0101, a brokenStatuesMask of 0b0100 passes, but 0b0010
			// fails, because 0b0010 & ~0b0101 is 0b0010, a statue broken for a girl who was not
			// defeated.
			if (session == null || center == null || phase == null
					|| !Double.isFinite(center.x()) || !Double.isFinite(center.y())
					|| !Double.isFinite(center.z()) || defeatedMask < 0 || defeatedMask > 0b1111
					|| girlDeathTicks == null || girlDeathTicks.size() != 4
					|| brokenStatuesMask < 0 || brokenStatuesMask > 0b1111
					|| (brokenStatuesMask & ~defeatedMask) != 0
					|| mechanismStage < -1 || mechanismStage > 3)
				throw new IllegalArgumentException("Invalid Nihil presentation snapshot");
			// List.copyOf stores an unmodifiable copy and throws on a null element.
			girlDeathTicks = List.copyOf(girlDeathTicks);
		}

		/** A girl's spotlight is visible unless her statue is broken. */
		public boolean spotlightVisible(int ordinal) {
			if (ordinal < 0 || ordinal >= 4)
				throw new IllegalArgumentException("Expected a girl ordinal between zero and three");
			// Bit n of the mask belongs to girl n: with mask 0b0100, ordinal 2 returns false and
			// ordinals 0, 1 and 3 return true.
			return (brokenStatuesMask & (1 << ordinal)) == 0;
		}

		@Override
		public CustomPacketPayload.Type<State> type() {
			return TYPE;
		}
	}

	public record PlayerAbility(UUID session, int playerId, boolean active, long startTick,
			double durationSeconds, float lockedYaw, float lockedPitch)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<PlayerAbility> TYPE =
				new CustomPacketPayload.Type<>(Identifier.parse("carmen:nihil_player_ability"));
		public static final StreamCodec<RegistryFriendlyByteBuf, PlayerAbility> CODEC =
				StreamCodec.of(
						(b, v) -> {
							b.writeUUID(v.session);
							// playerId travels as a VarInt, so small ids take fewer bytes; the
							// constructor still rejects negative values after decoding.
							b.writeVarInt(v.playerId);
							b.writeBoolean(v.active);
							b.writeLong(v.startTick);
							b.writeDouble(v.durationSeconds);
							b.writeFloat(v.lockedYaw);
							b.writeFloat(v.lockedPitch);
						},
						b -> new PlayerAbility(b.readUUID(), b.readVarInt(), b.readBoolean(),
								b.readLong(), b.readDouble(), b.readFloat(), b.readFloat()));

		/** Rejects a negative player id, a negative or non-finite duration, or a non-finite lock. */
		public PlayerAbility {
			if (session == null || playerId < 0 || !Double.isFinite(durationSeconds)
					|| durationSeconds < 0 || !Float.isFinite(lockedYaw)
					|| !Float.isFinite(lockedPitch))
				throw new IllegalArgumentException("Invalid Nihil player ability snapshot");
		}

		@Override
		public CustomPacketPayload.Type<PlayerAbility> type() {
			return TYPE;
		}
	}

	public record StatueShatter(UUID session, int girl, Vec3 position, float yaw, long gameTick)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<StatueShatter> TYPE =
				new CustomPacketPayload.Type<>(Identifier.parse("carmen:nihil_statue_shatter"));
		public static final StreamCodec<RegistryFriendlyByteBuf, StatueShatter> CODEC =
				StreamCodec.of(
						(b, v) -> {
							b.writeUUID(v.session);
							// girl is written as one byte and read unsigned, giving 0 to 255
							// before the constructor narrows it to 0 to 3.
							b.writeByte(v.girl);
							writeVec(b, v.position);
							b.writeFloat(v.yaw);
							b.writeLong(v.gameTick);
						},
						b -> new StatueShatter(b.readUUID(), b.readUnsignedByte(),
								readVec(b), b.readFloat(), b.readLong()));

		/** A statue has one of four girl ordinals, a finite pose and a non-negative tick. */
		public StatueShatter {
			if (session == null || girl < 0 || girl > 3 || position == null
					|| !Double.isFinite(position.x()) || !Double.isFinite(position.y())
					|| !Double.isFinite(position.z()) || !Float.isFinite(yaw) || gameTick < 0)
				throw new IllegalArgumentException("Invalid statue shatter event");
		}

		@Override
		public CustomPacketPayload.Type<StatueShatter> type() {
			return TYPE;
		}
	}

	/**
	 * The state goes to this player's own connection only.
	 */
	public static void send(ServerPlayer player, State state) {
		// Fake players are skipped.
		if (!(player instanceof FakePlayer))
			PacketDistributor.sendToPlayer(player, state);
	}

	/**
	 * The ability goes to the player and to every player tracking them, so nearby clients receive
	 * the same timing and locked angles.
	 */
	public static void ability(ServerPlayer player, PlayerAbility state) {
		// Fake players are skipped.
		if (!(player instanceof FakePlayer))
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, state);
	}

	/**
	 * This helper and dialogue pass the player straight to PacketDistributor, without the
	 * FakePlayer check that send and ability make.
	 */
	public static void shatter(ServerPlayer participant, StatueShatter event) {
		PacketDistributor.sendToPlayer(participant, event);
	}

	/**
	 * Builds a Dialogue that ties the line to its session and sends it to this player alone.
	 */
	public static void dialogue(ServerPlayer player, UUID session, Line line) {
		PacketDistributor.sendToPlayer(player, new Dialogue(session, line));
	}

	public static void register(RegisterPayloadHandlersEvent e) {
		// Version "2" applies to the four payloads registered through this registrar, separate
		// from the "1" used by the other networks shown.
		PayloadRegistrar r = e.registrar("2");
		r.playToClient(State.TYPE, State.CODEC);
		r.playToClient(PlayerAbility.TYPE, PlayerAbility.CODEC);
		r.playToClient(StatueShatter.TYPE, StatueShatter.CODEC);
		r.playToClient(Dialogue.TYPE, Dialogue.CODEC);
	}

	/**
	 * Writes x, y and z as three doubles, 24 bytes in all; readVec must read them in the same
	 * order.
	 */
	private static void writeVec(RegistryFriendlyByteBuf b, Vec3 v) {
		b.writeDouble(v.x);
		b.writeDouble(v.y);
		b.writeDouble(v.z);
	}

	private static Vec3 readVec(RegistryFriendlyByteBuf b) {
		return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
	}

	public record Dialogue(UUID session, Line line) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Dialogue> TYPE =
				new CustomPacketPayload.Type<>(Identifier.parse("carmen:nihil_dialogue"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Dialogue> CODEC = StreamCodec.of(
				(b, v) -> {
					b.writeUUID(v.session);
					b.writeEnum(v.line);
				},
				b -> new Dialogue(b.readUUID(), b.readEnum(Line.class)));

		public Dialogue {
			// Rejects a null session or line with a NullPointerException, which also happens when
			// decoding.
			Objects.requireNonNull(session);
			Objects.requireNonNull(line);
		}

		@Override
		public CustomPacketPayload.Type<Dialogue> type() {
			return TYPE;
		}
	}

	private NihilBattleNetwork() {
	}
}
