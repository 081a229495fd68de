/*
 * Sends one wave emission from server to nearby clients: dimension, caller-chosen event id,
 * origin, unit direction, charge time and game tick. emit stamps the current game time and sends
 * to players within 80 blocks of origin. The constructor bounds charge time with the values from
 * MookWaveDefinition.INSTANCE on both sides, so server and client must share those bounds or
 * received packets will throw.
 */
package dev.carmen.network;

import dev.carmen.core.combat.MookWaveDefinition;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MookWaveNetwork {
	public record Burst(
		Identifier dimension,
		UUID eventId,
		Vec3 origin,
		Vec3 direction,
		double chargeSeconds,
		long gameTick
	) implements CustomPacketPayload {
		public Burst {
			MookWaveDefinition definition = MookWaveDefinition.INSTANCE;
			// The unit-length tolerance here is 1.0e-5 on squared length, tighter than the Mimicry
			// strike's 0.001.
			if (dimension == null || eventId == null || !finite(origin)
				|| !finite(direction) || Math.abs(direction.lengthSqr() - 1.0) > 1.0e-5
				|| !Double.isFinite(chargeSeconds)
				|| chargeSeconds < definition.minimumChargeSeconds()
				|| chargeSeconds > definition.maximumChargeSeconds()) {
				throw new IllegalArgumentException("Invalid Mook wave emission");
			}
		}

		public static final Type<Burst> TYPE = new Type<>(
			Identifier.parse("carmen:mook_wave"));

		/**
		 * Field order is origin then direction, each x, y, z, then charge and tick; the decoder
		 * reads in that same order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC =
			StreamCodec.of((buf, event) -> {
				buf.writeIdentifier(event.dimension);
				buf.writeUUID(event.eventId);
				buf.writeDouble(event.origin.x);
				buf.writeDouble(event.origin.y);
				buf.writeDouble(event.origin.z);
				buf.writeDouble(event.direction.x);
				buf.writeDouble(event.direction.y);
				buf.writeDouble(event.direction.z);
				buf.writeDouble(event.chargeSeconds);
				buf.writeLong(event.gameTick);
			}, buf -> new Burst(buf.readIdentifier(), buf.readUUID(),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				buf.readDouble(), buf.readLong()));

		@Override
		public Type<Burst> type() {
			return TYPE;
		}
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Protocol version "2" must match between client and server.
		event.registrar("2").playToClient(Burst.TYPE,
			Burst.CODEC);
	}

	/**
	 * The caller supplies eventId, so repeated emissions can share or differ in identity as it
	 * chooses; invalid values throw before anything is sent.
	 */
	public static void emit(ServerLevel level, UUID eventId, Vec3 origin,
		Vec3 direction, double chargeSeconds) {
		Burst event = new Burst(level.dimension().identifier(), eventId, origin,
			direction, chargeSeconds, level.getGameTime());
		PacketDistributor.sendToPlayersNear(level, null, origin.x, origin.y, origin.z,
			80.0, event);
	}

	private static boolean finite(Vec3 vector) {
		return vector != null && Double.isFinite(vector.x) && Double.isFinite(vector.y)
			&& Double.isFinite(vector.z);
	}

	private MookWaveNetwork() {
	}
}
