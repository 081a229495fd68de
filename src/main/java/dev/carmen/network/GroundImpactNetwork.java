/*
 * Defines a server-to-client payload that carries one ground impact event: profile and dimension
 * identifiers, a world origin, a yaw, a radius, a random seed and the game tick. register adds it
 * under channel version "1" as a client-bound play payload. CODEC writes and reads the fields in
 * one fixed order. Because decoding ends in the record's constructor, the same checks guard both
 * events built locally and events received over the network.
 */
package dev.carmen.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class GroundImpactNetwork {
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(Burst.TYPE, Burst.CODEC);
    }

    private GroundImpactNetwork() {
    }

    public record Burst(
            Identifier profile,
            Identifier dimension,
            Vec3 origin,
            float yaw,
            double radius,
            long seed,
            long gameTick
    ) implements CustomPacketPayload {
        /**
         * Rejects null identifiers or origin, non-finite coordinates or yaw, and any radius
         * outside (0, 15]. For example, 15.0 passes while 0.0 and 15.5 throw, so a received packet
         * with such values fails while it is being decoded.
         */
        public Burst {
            if (profile == null || dimension == null || origin == null
                    || !Double.isFinite(origin.x)
                    || !Double.isFinite(origin.y)
                    || !Double.isFinite(origin.z)
                    || !Float.isFinite(yaw)
                    || !Double.isFinite(radius) || radius <= 0.0 || radius > 15.0) {
                throw new IllegalArgumentException("Invalid ground impact event");
            }
        }

        public static final Type<Burst> TYPE = new Type<>(Identifier.parse("carmen:ground_impact"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC =
                StreamCodec.of((buf, value) -> {
                    buf.writeIdentifier(value.profile);
                    buf.writeIdentifier(value.dimension);
                    buf.writeDouble(value.origin.x);
                    buf.writeDouble(value.origin.y);
                    buf.writeDouble(value.origin.z);
                    buf.writeFloat(value.yaw);
                    buf.writeDouble(value.radius);
                    buf.writeLong(value.seed);
                    buf.writeLong(value.gameTick);
                }, buf -> new Burst(
                        buf.readIdentifier(),
                        buf.readIdentifier(),
                        new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                        buf.readFloat(),
                        buf.readDouble(),
                        buf.readLong(),
                        buf.readLong()
                ));

        @Override
        public Type<Burst> type() {
            return TYPE;
        }
    }
}
