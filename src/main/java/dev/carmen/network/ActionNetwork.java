/*
 * Carries combat action traffic under protocol version "5". The client sends each button press or
 * release as a Request, which the server hands to ActionController.input. The server sends State
 * snapshots of a running action's schedule and MimicryDecision branch choices, both registered
 * here without client handlers. State and MimicryDecision check their fields in their
 * constructors, and decoding builds them through those constructors, so a malformed packet throws
 * while it is being decoded.
 */
package dev.carmen.network;

import dev.carmen.combat.ActionController;
import dev.carmen.core.combat.ActionInput;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ActionNetwork {
    public static void register(RegisterPayloadHandlersEvent event){
        PayloadRegistrar r=event.registrar("5");
        r.playToServer(Request.TYPE,Request.CODEC,(p,c)->{
            if (c.player() instanceof ServerPlayer player) ActionController.input(player,p.input());
        });
        r.playToClient(State.TYPE,State.CODEC);
        r.playToClient(MimicryDecision.TYPE,MimicryDecision.CODEC);
    }
    private ActionNetwork(){}
    public record Request(ActionInput input)implements CustomPacketPayload{
        public static final Type<Request>TYPE=new Type<>(Identifier.parse("carmen:action_input"));
        /**
         * The button travels as its enum ordinal, so the declaration order of ActionInput.Button
         * is part of the wire format and reordering its constants changes what old indices mean.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf,Request>CODEC=new StreamCodec<>(){
            public Request decode(RegistryFriendlyByteBuf b){
                int index=b.readVarInt();
                // The bounds check comes before the array lookup, so a bad index fails as
                // IllegalArgumentException rather than ArrayIndexOutOfBoundsException; with three
                // buttons only 0 to 2 pass.
                if(index<0||index>=ActionInput.Button.values().length)throw new IllegalArgumentException("Invalid action input");
                return new Request(new ActionInput(ActionInput.Button.values()[index],b.readBoolean()));
            }
            public void encode(RegistryFriendlyByteBuf b,Request value){b.writeVarInt(value.input.button().ordinal());b.writeBoolean(value.input.pressed());}
        };
        @Override public Type<Request>type(){return TYPE;}
    }
    public record State(UUID player,String dimension,String weapon,String action,long instance,int revision,List<Double>starts,double speed,int entryStage,double pauseTick)implements CustomPacketPayload{
        /**
         * These shorter constructors fill in entryStage 0 and pauseTick -1.0, the only negative
         * pause value the full constructor accepts.
         */
        public State(UUID player,String dimension,String weapon,String action,long instance,int revision,List<Double>starts,double speed){this(player,dimension,weapon,action,instance,revision,starts,speed,0,-1.0D);}public State(UUID player,String dimension,String weapon,String action,long instance,int revision,List<Double>starts,double speed,int entryStage){this(player,dimension,weapon,action,instance,revision,starts,speed,entryStage,-1.0D);}
        /**
         * starts is copied before it is checked and stored, so later changes to the caller's list
         * do not reach the record. Because && binds tighter than ||, pauseTick must be finite and
         * either non-negative or exactly -1. The other rules are instance > 0, revision >= 0,
         * entryStage in 0..31, speed finite and positive, and each start finite and non-negative.
         * starts.size() + entryStage may not exceed 32, so entryStage 30 with 3 starts (33) is
         * rejected.
         */
        public State(UUID player,String dimension,String weapon,String action,long instance,int revision,List<Double>starts,double speed,int entryStage,double pauseTick){starts=List.copyOf(starts);if(!Double.isFinite(pauseTick)||pauseTick<0&&pauseTick!=-1||instance<=0||revision<0||entryStage<0||entryStage>=32||starts.size()+entryStage>32||!Double.isFinite(speed)||speed<=0||starts.stream().anyMatch(v->!Double.isFinite(v)||v<0))throw new IllegalArgumentException("Invalid action state");this.player=player;this.dimension=dimension;this.weapon=weapon;this.action=action;this.instance=instance;this.revision=revision;this.starts=starts;this.speed=speed;this.entryStage=entryStage;this.pauseTick=pauseTick;}
        public static final Type<State>TYPE=new Type<>(Identifier.parse("carmen:action_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf,State>CODEC=new StreamCodec<>(){
            // Strings are capped at 256 characters, and count is limited to 0..32 before the list
            // is allocated, so a huge count cannot force a large allocation. The constructor then
            // rechecks every field.
            public State decode(RegistryFriendlyByteBuf b){UUID player=UUIDUtil.STREAM_CODEC.decode(b);String dimension=b.readUtf(256),weapon=b.readUtf(256),action=b.readUtf(256);long instance=b.readVarLong();int revision=b.readVarInt(),count=b.readVarInt();if(count<0||count>32)throw new IllegalArgumentException("Action schedule too large");ArrayList<Double>starts=new ArrayList<>(count);for(int i=0;i<count;i++)starts.add(b.readDouble());return new State(player,dimension,weapon,action,instance,revision,starts,b.readDouble(),b.readVarInt(),b.readDouble());}
            // Field order must mirror decode exactly: UUID, three strings, instance, revision,
            // count and starts, speed, entryStage, pauseTick.
            public void encode(RegistryFriendlyByteBuf b,State s){UUIDUtil.STREAM_CODEC.encode(b,s.player);b.writeUtf(s.dimension,256);b.writeUtf(s.weapon,256);b.writeUtf(s.action,256);b.writeVarLong(s.instance);b.writeVarInt(s.revision);b.writeVarInt(s.starts.size());s.starts.forEach(b::writeDouble);b.writeDouble(s.speed);b.writeVarInt(s.entryStage);b.writeDouble(s.pauseTick);}
        };
        @Override public Type<State>type(){return TYPE;}
    }

    public record MimicryDecision(long instance,int stage)implements CustomPacketPayload{
        /**
         * stage has three valid values, 0 to 2, and instance must be positive, matching the
         * positive instance that State requires.
         */
        public MimicryDecision{if(instance<=0||stage<0||stage>=3)throw new IllegalArgumentException("Invalid Mimicry branch decision");}
        public static final Type<MimicryDecision>TYPE=new Type<>(Identifier.parse("carmen:mimicry_decision"));
        public static final StreamCodec<RegistryFriendlyByteBuf,MimicryDecision>CODEC=StreamCodec.composite(ByteBufCodecs.VAR_LONG,MimicryDecision::instance,ByteBufCodecs.VAR_INT,MimicryDecision::stage,MimicryDecision::new);
        @Override public Type<MimicryDecision>type(){return TYPE;}
    }
}
