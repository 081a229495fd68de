/*
 * Syncs the Furioso buff to clients with two client-bound payloads. State carries a player's buff
 * ticks, mask and progress inside a named dimension. Its handler drops states for a dimension
 * other than the client's current level, then looks up the player by UUID and calls
 * FuriosoBuff.receive. Burst carries a visual event with an origin, a game tick and a redMist
 * flag. Both use hand-written codecs, so in each one the read order must exactly match the write
 * order.
 */
package dev.carmen.network;

import dev.carmen.combat.FuriosoBuff;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class FuriosoBuffNetwork {
	public record State(
			Identifier dimension, UUID player, int ticks, int mask, int progressTicks
	) implements CustomPacketPayload {
		public static final Type<State> TYPE = new Type<>(
				Identifier.parse("carmen:furioso_buff"));
		/**
		 * The reader takes fields in write order: identifier, UUID, then three varints. Swapping
		 * two of those varints would decode without error but assign ticks, mask or progress to
		 * the wrong field.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
				(buf, value) -> {
					buf.writeIdentifier(value.dimension);
					buf.writeUUID(value.player);
					buf.writeVarInt(value.ticks);
					buf.writeVarInt(value.mask);
					buf.writeVarInt(value.progressTicks);
				},
				buf -> new State(buf.readIdentifier(), buf.readUUID(), buf.readVarInt(),
					buf.readVarInt(), buf.readVarInt()));

		/**
		 * The constructor enforces these ranges: ticks 0–400, mask 0–510, progressTicks 0–200. The
		 * mask is zero exactly when progress is zero, and ticks may be nonzero only when the mask
		 * is zero. For example, (100,0,0) and (0,3,40) pass, while (100,3,40) and (0,3,0) throw.
		 * Because decoding also goes through here, a malformed packet fails during decoding.
		 */
		public State {
			if (ticks < 0 || ticks > 400 || mask < 0 || mask >= 511
					|| progressTicks < 0 || progressTicks > 200
					|| (mask == 0) != (progressTicks == 0) || ticks > 0 && mask != 0)
				throw new IllegalArgumentException("Invalid Furioso duration");
		}

		public Type<State> type() { return TYPE; }
	}

	public record Burst(
			Identifier dimension, UUID id, Vec3 origin, long tick, boolean redMist
	) implements CustomPacketPayload {
		public static final Type<Burst> TYPE = new Type<>(
				Identifier.parse("carmen:furioso_burst"));
		/**
		 * The origin is written as three raw doubles and the tick as a fixed eight-byte long, and
		 * the reader consumes them in that same order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC = StreamCodec.of(
				(buf, value) -> {
					buf.writeIdentifier(value.dimension);
					buf.writeUUID(value.id);
					buf.writeDouble(value.origin.x);
					buf.writeDouble(value.origin.y);
					buf.writeDouble(value.origin.z);
					buf.writeLong(value.tick);
					buf.writeBoolean(value.redMist);
				},
				buf -> new Burst(buf.readIdentifier(), buf.readUUID(),
					new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
					buf.readLong(), buf.readBoolean()));

		/**
		 * Builds a Burst with redMist set to false.
		 */
		public Burst(
				Identifier dimension, UUID id, Vec3 origin, long tick) {
			this(dimension, id, origin, tick, false);
		}

		/**
		 * This rejects null fields and any NaN or infinite coordinate, both when building and when
		 * decoding.
		 */
		public Burst {
			if (dimension == null || id == null || origin == null
					|| !Double.isFinite(origin.x) || !Double.isFinite(origin.y)
					|| !Double.isFinite(origin.z))
				throw new IllegalArgumentException("Invalid Furioso burst");
		}

		public Type<Burst> type() { return TYPE; }
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Burst is registered under version "2" and State under "1". Each registrar call forms its
		// own version group.
		var visual = event.registrar("2");
		visual.playToClient(Burst.TYPE, Burst.CODEC);
		var registrar = event.registrar("1");
		registrar.playToClient(State.TYPE, State.CODEC, (state, context) -> {
			var level = context.player().level();
			// Comparing the dimension first means the UUID lookup only searches the level that the
			// state names.
			if (!level.dimension().identifier().equals(state.dimension)) return;
			// If the player is not in the client's level, getPlayerByUUID gives null and the state
			// is ignored.
			var player = level.getPlayerByUUID(state.player);
			if (player != null) FuriosoBuff.receive(player, state.ticks, state.mask,
					state.progressTicks);
		});
	}

	private FuriosoBuffNetwork() {}
}
