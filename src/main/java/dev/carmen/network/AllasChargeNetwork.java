/*
 * Defines the two client-bound payloads for an Allas charge, under protocol version "1", with no
 * server-bound traffic. State carries a player's charge progress, speed, facing and stopped flag
 * for one dimension. MaximumStart carries only a dimension, and sync broadcasts a State about a
 * player.
 */
package dev.carmen.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class AllasChargeNetwork {
    /**
     * Both payloads are registered client-bound only, with no handler attached in this class.
     */
    public static void register(RegisterPayloadHandlersEvent e){e.registrar("1").playToClient(State.TYPE,State.CODEC);e.registrar("1").playToClient(MaximumStart.TYPE,MaximumStart.CODEC);}
    /**
     * Sent through sendToPlayersTrackingEntity, so it goes to the clients tracking this player's
     * entity.
     */
    public static void sync(ServerPlayer player,State state){PacketDistributor.sendToPlayersTrackingEntity(player,state);}
    private AllasChargeNetwork(){}
    public record MaximumStart(Identifier dimension)implements CustomPacketPayload{public static final Type<MaximumStart>TYPE=new Type<>(Identifier.parse("carmen:allas_maximum_start"));public static final StreamCodec<RegistryFriendlyByteBuf,MaximumStart>CODEC=StreamCodec.of((b,v)->b.writeIdentifier(v.dimension),b->new MaximumStart(b.readIdentifier()));@Override public Type<MaximumStart>type(){return TYPE;}}
    public record State(Identifier dimension,UUID player,double tick,double speed,float yaw,boolean stopped)implements CustomPacketPayload{
        public static final Type<State>TYPE=new Type<>(Identifier.parse("carmen:allas_charge"));
        /**
         * Writes and reads follow the same order: dimension, UUID, tick, speed, yaw, stopped.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf,State>CODEC=StreamCodec.of((b,s)->{b.writeIdentifier(s.dimension);b.writeUUID(s.player);b.writeDouble(s.tick);b.writeDouble(s.speed);b.writeFloat(s.yaw);b.writeBoolean(s.stopped);},b->new State(b.readIdentifier(),b.readUUID(),b.readDouble(),b.readDouble(),b.readFloat(),b.readBoolean()));
        /**
         * Decoding runs this check too: dimension and player must be non-null, tick and speed
         * finite and non-negative, and yaw finite.
         */
        public State{if(dimension==null||player==null||!Double.isFinite(tick)||tick<0||!Double.isFinite(speed)||speed<0||!Float.isFinite(yaw))throw new IllegalArgumentException("Invalid Allas charge state");}
        @Override public Type<State>type(){return TYPE;}
    }
}
