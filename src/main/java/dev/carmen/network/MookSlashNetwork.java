/*
 * Carries slash effects on a hit target from server to nearby clients. Burst holds the target's
 * identity, bounding-box center and size, a tilt angle, the game tick and whether the attacker's
 * buff was active. Flurry wraps one Burst with a fresh event id and a random seed. emit and
 * emitFlurry run on the server, build the payload from the target's current bounding box, and send
 * it to players within 48 blocks of its center. Both payloads are registered under version "1".
 */
package dev.carmen.network;

import dev.carmen.combat.FuriosoBuff;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class MookSlashNetwork {
	public record Burst(
		Identifier dimension,
		int entityId,
		UUID target,
		Vec3 center,
		float width,
		float height,
		float angle,
		long gameTick,
		boolean enhanced
	) implements CustomPacketPayload {
		/**
		 * width and height must be in (0, 64] and angle finite with magnitude at most 60;
		 * entityId, gameTick and enhanced are not checked.
		 */
		public Burst {
			if (dimension == null || target == null || center == null
				|| !Double.isFinite(center.x) || !Double.isFinite(center.y)
				|| !Double.isFinite(center.z) || !Float.isFinite(width) || width <= 0.0F
				|| width > 64.0F || !Float.isFinite(height) || height <= 0.0F
				|| height > 64.0F || !Float.isFinite(angle)
				|| Math.abs(angle) > 60.0F) throw new IllegalArgumentException(
					"Invalid Mook closing slash event");
		}

		public static final Type<Burst> TYPE = new Type<>(
			Identifier.parse("carmen:mook_close_slash"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC =
			StreamCodec.of((buf, event) -> {
				buf.writeIdentifier(event.dimension);
				buf.writeVarInt(event.entityId);
				buf.writeUUID(event.target);
				buf.writeDouble(event.center.x);
				buf.writeDouble(event.center.y);
				buf.writeDouble(event.center.z);
				buf.writeFloat(event.width);
				buf.writeFloat(event.height);
				buf.writeFloat(event.angle);
				buf.writeLong(event.gameTick);
				buf.writeBoolean(event.enhanced);
			}, buf -> new Burst(buf.readIdentifier(), buf.readVarInt(), buf.readUUID(),
				new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
				buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readLong(),
				buf.readBoolean()));

		@Override
		public Type<Burst> type() {
			return TYPE;
		}
	}

	public record Flurry(UUID eventId, Burst hit, long seed)
		implements CustomPacketPayload {
		public Flurry {
			if (eventId == null || hit == null)
				throw new IllegalArgumentException(
					"Invalid Crystal slash flurry event");
		}

		public static final Type<Flurry> TYPE = new Type<>(
			Identifier.parse("carmen:crystal_dash_flurry"));

		public static final StreamCodec<RegistryFriendlyByteBuf, Flurry> CODEC =
			StreamCodec.of((buffer, event) -> {
				buffer.writeUUID(event.eventId);
				// The nested Burst uses Burst's own codec, so its constructor checks apply inside
				// a Flurry too.
				Burst.CODEC.encode(buffer, event.hit);
				buffer.writeLong(event.seed);
			}, buffer -> new Flurry(buffer.readUUID(), Burst.CODEC.decode(buffer),
				buffer.readLong()));

		@Override
		public Type<Flurry> type() {
			return TYPE;
		}
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		event.registrar("1").playToClient(Burst.TYPE,
			Burst.CODEC);
		event.registrar("1").playToClient(Flurry.TYPE,
			Flurry.CODEC);
	}

	public static void emit(Player attacker,
		LivingEntity target) {
		// Must run on the server; the cast fails for a client-side level.
		ServerLevel level = (ServerLevel) target.level();
		var box = target.getBoundingBox();
		Vec3 center = box.getCenter();
		// spread falls in [22, 42) and the sign is random, so for example 0.5 gives ±32, always
		// inside the constructor's ±60 limit.
		float spread = 22.0F + level.getRandom().nextFloat() * 20.0F;
		float angle = spread * (level.getRandom().nextBoolean() ? 1.0F : -1.0F);
		// Width and height are clamped into [0.01, 64] so very small or very large entities still
		// pass the constructor checks.
		Burst event = new Burst(level.dimension().identifier(), target.getId(),
			target.getUUID(), center, Math.clamp(target.getBbWidth(), 0.01F, 64.0F),
			Math.clamp(target.getBbHeight(), 0.01F, 64.0F), angle,
			level.getGameTime(), FuriosoBuff.active(attacker));
		// A null excluded player means the attacker also receives the packet.
		PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z,
			48.0, event);
	}

	public static void emitFlurry(Player attacker,
		LivingEntity target) {
		ServerLevel level = (ServerLevel) target.level();
		Vec3 center = target.getBoundingBox().getCenter();
		// Flurry hits use a zero tilt angle.
		Burst hit = new Burst(level.dimension().identifier(), target.getId(),
			target.getUUID(), center, Math.clamp(target.getBbWidth(), 0.01F, 64.0F),
			Math.clamp(target.getBbHeight(), 0.01F, 64.0F), 0.0F, level.getGameTime(),
			FuriosoBuff.active(attacker));
		// Each call gets a new random event id and seed.
		Flurry event = new Flurry(UUID.randomUUID(), hit,
			level.getRandom().nextLong());
		PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z,
			48.0, event);
	}

	private MookSlashNetwork() {
	}
}
