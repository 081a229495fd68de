/*
 * Describes one strike as a server-to-client payload, with an optional actor identity and lunge
 * path, and checks every field in the record constructors, so sender and receiver both reject bad
 * values. A caller builds a Strike first, then adds identity with withSource, then may replace the
 * path with withLungePath. withLungePath requires the identity to be present. CODEC writes the
 * fields in a fixed order, with a presence flag before each optional part, and decoding runs the
 * same constructors, so a malformed packet throws instead of producing an event. register binds
 * the payload as play-to-client under protocol version "4".
 */
package dev.carmen.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MimicryStrikeNetwork {
	/**
	 * A single sampled eye position along a lunge; progress must be finite and within 0.0 to 1.0
	 * inclusive, and the eye must be non-null with finite coordinates.
	 */
	public record LungePoint(double progress, Vec3 eye) {
		public LungePoint {
			if (!Double.isFinite(progress) || progress < 0.0 || progress > 1.0
				|| !finite(eye)) {
				throw new IllegalArgumentException("Invalid lunge point");
			}
		}
	}

	public record Source(
		int entityId,
		UUID owner,
		long instance,
		List<LungePoint> lungePath
	) {
		/**
		 * Identity-only source with an empty lunge path.
		 */
		public Source(int entityId, UUID owner, long instance) {
			this(entityId, owner, instance, List.of());
		}

		public Source {
			if (entityId < 0 || owner == null || instance < 0) {
				throw new IllegalArgumentException("Invalid strike source");
			}
			// The list is copied before it is checked, so later changes to the caller's list
			// cannot reach a validated Source; List.copyOf also throws on a null list or null
			// elements.
			lungePath = List.copyOf(lungePath);
			// A path holds at most 8 points and, if non-empty, starts at progress exactly 0.0.
			if (lungePath.size() > 8
				|| (!lungePath.isEmpty() && lungePath.getFirst().progress() != 0.0)) {
				throw new IllegalArgumentException("Invalid lunge path");
			}
			// Each later point needs strictly larger progress than the one before, at most 8
			// blocks of horizontal distance from the first eye, and at most 4 blocks of height
			// difference from it. Example: first eye (0,0,0) and a point at (6,3,6) give a squared
			// horizontal distance of 72, above 64.000001, so it is rejected.
			for (int index = 1; index < lungePath.size(); index++) {
				if (lungePath.get(index).progress()
						<= lungePath.get(index - 1).progress()
					|| lungePath.get(index).eye().subtract(lungePath.getFirst().eye())
							.horizontalDistanceSqr() > 64.000001
					|| Math.abs(
							lungePath.get(index).eye().y
								- lungePath.getFirst().eye().y
						) > 4.0) {
					throw new IllegalArgumentException("Invalid lunge path order/distance");
				}
			}
		}
	}

	public record Strike(
		Identifier dimension,
		Vec3 origin,
		Vec3 direction,
		float yaw,
		int stage,
		boolean enhanced,
		boolean left,
		double reach,
		double radius,
		double forwardOffset,
		double degrees,
		long seed,
		long gameTick,
		Vec3 groundContact,
		Source source
	) implements CustomPacketPayload {
		/**
		 * Variant with no actor identity.
		 */
		public Strike(
			Identifier dimension,
			Vec3 origin,
			Vec3 direction,
			float yaw,
			int stage,
			boolean enhanced,
			boolean left,
			double reach,
			double radius,
			double forwardOffset,
			double degrees,
			long seed,
			long gameTick,
			Vec3 groundContact
		) {
			this(dimension, origin, direction, yaw, stage, enhanced, left, reach, radius,
				forwardOffset, degrees, seed, gameTick, groundContact, null);
		}

		/**
		 * Variant with neither ground contact nor actor identity.
		 */
		public Strike(
			Identifier dimension,
			Vec3 origin,
			Vec3 direction,
			float yaw,
			int stage,
			boolean enhanced,
			boolean left,
			double reach,
			double radius,
			double forwardOffset,
			double degrees,
			long seed,
			long gameTick
		) {
			this(dimension, origin, direction, yaw, stage, enhanced, left, reach, radius,
				forwardOffset, degrees, seed, gameTick, null);
		}

		public Strike {
			// direction must be unit length within 0.001 of squared length; stage is 0 to 2 and
			// only stage 0 is allowed without enhanced; reach of 0 is allowed only on stage 2; a
			// source needs enhanced and not stage 1; a non-empty lunge path must end within 0.001
			// blocks of origin; groundContact is stage 0 only and within 32 blocks of origin.
			if (dimension == null || !finite(origin) || !finite(direction)
				|| !Float.isFinite(yaw)
				|| Math.abs(direction.lengthSqr() - 1.0) > 0.001 || stage < 0 || stage > 2
				|| (!enhanced && stage != 0)
				|| !Double.isFinite(reach) || reach < 0.0 || reach > 32.0
				|| (stage != 2 && reach == 0.0)
				|| !Double.isFinite(radius) || radius <= 0.0 || radius > 32.0
				|| !Double.isFinite(forwardOffset) || Math.abs(forwardOffset) > 32.0
				|| !Double.isFinite(degrees) || degrees <= 0.0 || degrees > 360.0
				|| (source != null && (!enhanced || stage == 1))
				|| (source != null && !source.lungePath().isEmpty()
					&& (stage == 1
						|| source.lungePath().getLast().eye().distanceToSqr(origin) > 1.0e-6))
				|| (groundContact != null
					&& (!finite(groundContact) || stage != 0
						|| groundContact.distanceToSqr(origin) > 32.0 * 32.0))) {
				throw new IllegalArgumentException("Invalid Mimicry strike event");
			}
		}

		/**
		 * Builds a new Source with an empty path, so any lunge path already attached is dropped.
		 */
		public Strike withSource(int entityId, UUID owner, long instance) {
			return new Strike(dimension, origin, direction, yaw, stage, enhanced, left,
				reach, radius, forwardOffset, degrees, seed, gameTick, groundContact,
				new Source(entityId, owner, instance));
		}

		/**
		 * Keeps entity id, owner and instance, and replaces only the path; the new path is checked
		 * by Source and then by Strike's rule that its last eye equals origin.
		 */
		public Strike withLungePath(List<LungePoint> path) {
			if (source == null) {
				throw new IllegalStateException("Lunge path requires an actor identity");
			}
			return new Strike(dimension, origin, direction, yaw, stage, enhanced, left,
				reach, radius, forwardOffset, degrees, seed, gameTick, groundContact,
				new Source(source.entityId(), source.owner(), source.instance(), path));
		}

		public static final Type<Strike> TYPE = new Type<>(
			Identifier.parse("carmen:mimicry_strike"));

		/**
		 * The decoder reads arguments left to right in exactly the writer's order, so a field
		 * added on one side must be added at the same position on the other.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Strike> CODEC =
			StreamCodec.of((buf, event) -> {
				buf.writeIdentifier(event.dimension);
				vector(buf, event.origin);
				vector(buf, event.direction);
				buf.writeFloat(event.yaw);
				buf.writeVarInt(event.stage);
				buf.writeBoolean(event.enhanced);
				buf.writeBoolean(event.left);
				buf.writeDouble(event.reach);
				buf.writeDouble(event.radius);
				buf.writeDouble(event.forwardOffset);
				buf.writeDouble(event.degrees);
				buf.writeLong(event.seed);
				buf.writeLong(event.gameTick);
				buf.writeBoolean(event.groundContact != null);
				if (event.groundContact != null) {
					vector(buf, event.groundContact);
				}
				buf.writeBoolean(event.source != null);
				if (event.source != null) {
					buf.writeVarInt(event.source.entityId());
					buf.writeUUID(event.source.owner());
					buf.writeVarLong(event.source.instance());
					// The count is written before the points; readSource refuses counts above 8.
					buf.writeVarInt(event.source.lungePath().size());
					for (LungePoint point : event.source.lungePath()) {
						buf.writeDouble(point.progress());
						vector(buf, point.eye());
					}
				}
			}, buf -> new Strike(buf.readIdentifier(), vector(buf), vector(buf),
				buf.readFloat(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(),
				buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
				buf.readLong(), buf.readLong(),
				buf.readBoolean() ? vector(buf) : null,
				buf.readBoolean() ? readSource(buf) : null));

		@Override
		public Type<Strike> type() {
			return TYPE;
		}
	}

	/**
	 * Checks the count before sizing the list, so a negative or oversized count fails before any
	 * allocation; the Source constructor then repeats the path rules.
	 */
	private static Source readSource(RegistryFriendlyByteBuf buf) {
		int entity = buf.readVarInt();
		UUID owner = buf.readUUID();
		long instance = buf.readVarLong();
		int size = buf.readVarInt();
		if (size < 0 || size > 8) {
			throw new IllegalArgumentException("Invalid lunge path size");
		}
		var path = new ArrayList<LungePoint>(size);
		for (int index = 0; index < size; index++) {
			path.add(new LungePoint(buf.readDouble(), vector(buf)));
		}
		return new Source(entity, owner, instance, path);
	}

	/**
	 * Returns false for null as well as for any NaN or infinite coordinate.
	 */
	private static boolean finite(Vec3 value) {
		return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
			&& Double.isFinite(value.z);
	}

	/**
	 * Three doubles in x, y, z order; the reader below must match.
	 */
	private static void vector(RegistryFriendlyByteBuf buf, Vec3 value) {
		buf.writeDouble(value.x);
		buf.writeDouble(value.y);
		buf.writeDouble(value.z);
	}

	private static Vec3 vector(RegistryFriendlyByteBuf buf) {
		return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Clients on a different registrar version than "4" cannot exchange this payload.
		event.registrar("4").playToClient(Strike.TYPE,
			Strike.CODEC);
	}

	private MimicryStrikeNetwork() {
	}
}
