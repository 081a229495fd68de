/*
 * Defines two payloads under channel version "2". Burst is sent from server to clients with an id,
 * a position, a yaw and a tick. Input is sent from client to server with an operation code,
 * forward and back flags, a yaw and a pitch. burst fans a Burst out from the server, and each
 * received Input is passed with its sender to MagicalGirlsTransformation.input.
 */
package dev.carmen.network;

import dev.carmen.core.ability.MagicalGirlsTransformation;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class MagicalGirlsNetwork {
    public record Burst(UUID id, Vec3 position, float yaw, long tick) implements CustomPacketPayload {
        public static final Type<Burst> TYPE = new Type<>(Identifier.parse("carmen:magical_girls_burst"));
        /**
         * Writes the id, the three position coordinates, the yaw and the tick in the order the
         * reader below consumes them; changing one side alone misaligns every later field.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Burst> CODEC = StreamCodec.of((b, v) -> {
            b.writeUUID(v.id); b.writeDouble(v.position.x); b.writeDouble(v.position.y); b.writeDouble(v.position.z); b.writeFloat(v.yaw); b.writeLong(v.tick);
        }, b -> new Burst(b.readUUID(), new Vec3(b.readDouble(), b.readDouble(), b.readDouble()), b.readFloat(), b.readLong()));
        @Override public Type<Burst> type() { return TYPE; }
    }

    public record Input(int operation, boolean forward, boolean back, float yaw, float pitch)
            implements CustomPacketPayload {
        public static final Type<Input> TYPE = new Type<>(Identifier.parse("carmen:magical_girls_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Input> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Input::operation, ByteBufCodecs.BOOL, Input::forward,
                ByteBufCodecs.BOOL, Input::back, ByteBufCodecs.FLOAT, Input::yaw, ByteBufCodecs.FLOAT, Input::pitch, Input::new);
        @Override public Type<Input> type() { return TYPE; }
    }

    /**
     * Sends the burst to clients near its position in the owner's dimension,
     * and to the owner.
     */
    public static void burst(ServerPlayer p, Burst b) {
        // The owner is passed as the excluded player here, so the next line sends them their copy.
        // Every other player within 96 blocks of the burst position in the owner's level receives
        // this one.
        PacketDistributor.sendToPlayersNear(p.level(), p, b.position.x, b.position.y, b.position.z, 96.0, b);
        PacketDistributor.sendToPlayer(p, b);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToClient(Burst.TYPE, Burst.CODEC);
        registrar.playToServer(Input.TYPE, Input.CODEC, (packet, context) -> {
            // Inputs whose context player is not a ServerPlayer are ignored.
            if (context.player() instanceof net.minecraft.server.level.ServerPlayer player) {
                MagicalGirlsTransformation.input(player, packet);
            }
        });
    }
    private MagicalGirlsNetwork() {}
}
