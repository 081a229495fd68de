/*
 * Handles dodge traffic under protocol version "1". The server gets Request (dodge kind, movement
 * axes, yaw) for ActiveDodge.input and Cancel (a sequence number) for ActiveDodge.cancel. The
 * client gets State (dimension, sequence, horizontal direction) and Canceled (a sequence number).
 * Request, State and Cancel check their fields in compact constructors that decoding also runs, so
 * an out-of-range packet throws during decode.
 */
package dev.carmen.network;

import dev.carmen.core.ability.ActiveDodge;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ActiveDodgeNetwork {private ActiveDodgeNetwork(){}
 /**
  * Both server handlers act only when the sender is a ServerPlayer; the two client-bound payloads
  * get no handler here.
  */
 public static void register(RegisterPayloadHandlersEvent event){PayloadRegistrar r=event.registrar("1");r.playToServer(Request.TYPE,Request.CODEC,(payload,context)->{if(context.player() instanceof ServerPlayer player)ActiveDodge.input(player,payload.kind,payload.forward,payload.left,payload.yaw);});r.playToServer(Cancel.TYPE,Cancel.CODEC,(payload,context)->{if(context.player() instanceof ServerPlayer player)ActiveDodge.cancel(player,payload.sequence);});r.playToClient(Canceled.TYPE,Canceled.CODEC);r.playToClient(State.TYPE,State.CODEC);}
 /**
  * kind, forward and left each travel as one byte and are read back signed, so an axis of -1
  * survives the round trip. The constructor allows kind 0 to 2, each axis -1, 0 or 1, and any
  * finite yaw.
  */
 public record Request(int kind,int forward,int left,float yaw)implements CustomPacketPayload{public static final Type<Request>TYPE=new Type<>(Identifier.parse("carmen:dodge_input"));public static final StreamCodec<RegistryFriendlyByteBuf,Request>CODEC=new StreamCodec<>(){public Request decode(RegistryFriendlyByteBuf b){return new Request(b.readByte(),b.readByte(),b.readByte(),b.readFloat());}public void encode(RegistryFriendlyByteBuf b,Request value){b.writeByte(value.kind);b.writeByte(value.forward);b.writeByte(value.left);b.writeFloat(value.yaw);}};public Request{if(!Float.isFinite(yaw)||kind<0||kind>2||Math.abs(forward)>1||Math.abs(left)>1)throw new IllegalArgumentException("Invalid dodge input");}@Override public Type<Request>type(){return TYPE;}}
 /**
  * (x, z) must be a unit direction: its squared length must be within 1.0E-6 of 1. For example,
  * (0.6, 0.8) gives 0.36 + 0.64 = 1 and passes, while (1, 1) gives 2 and throws. sequence must be
  * positive.
  */
 public record State(String dimension,long sequence,double x,double z)implements CustomPacketPayload{public static final Type<State>TYPE=new Type<>(Identifier.parse("carmen:dodge_state"));public static final StreamCodec<RegistryFriendlyByteBuf,State>CODEC=new StreamCodec<>(){public State decode(RegistryFriendlyByteBuf b){return new State(b.readUtf(256),b.readVarLong(),b.readDouble(),b.readDouble());}public void encode(RegistryFriendlyByteBuf b,State s){b.writeUtf(s.dimension,256);b.writeVarLong(s.sequence);b.writeDouble(s.x);b.writeDouble(s.z);}};public State{if(sequence<=0||!Double.isFinite(x)||!Double.isFinite(z)||Math.abs(x*x+z*z-1)>1.0E-6)throw new IllegalArgumentException("Invalid dodge state");}
  @Override
  public Type<State> type() {
    return TYPE;
  }
 }

 /**
  * Unlike Cancel, this record has no constructor check, so any sequence value decodes.
  */
 public record Canceled(long sequence)implements CustomPacketPayload{
  public static final Type<Canceled>TYPE=new Type<>(Identifier.parse("carmen:dodge_canceled"));
  public static final StreamCodec<RegistryFriendlyByteBuf,Canceled>CODEC=new StreamCodec<>(){public Canceled decode(RegistryFriendlyByteBuf b){return new Canceled(b.readVarLong());}public void encode(RegistryFriendlyByteBuf b,Canceled v){b.writeVarLong(v.sequence);}};
  @Override public Type<Canceled>type(){return TYPE;}
 }
 public record Cancel(long sequence)implements CustomPacketPayload{
  public static final Type<Cancel>TYPE=new Type<>(Identifier.parse("carmen:dodge_cancel"));
  public static final StreamCodec<RegistryFriendlyByteBuf,Cancel>CODEC=new StreamCodec<>(){public Cancel decode(RegistryFriendlyByteBuf b){return new Cancel(b.readVarLong());}public void encode(RegistryFriendlyByteBuf b,Cancel v){b.writeVarLong(v.sequence);}};
  /**
   * A client sending sequence 0 or below is rejected during decoding, before ActiveDodge.cancel
   * runs.
   */
  public Cancel{if(sequence<=0)throw new IllegalArgumentException("Invalid dodge cancellation");}
  @Override public Type<Cancel>type(){return TYPE;}
 }
}
