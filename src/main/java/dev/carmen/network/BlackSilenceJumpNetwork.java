/*
 * Sends one empty server-bound request that makes the sending ServerPlayer perform
 * BlackSilenceJump.jump, under protocol version "1".
 */
package dev.carmen.network;

import dev.carmen.core.ability.BlackSilenceJump;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class BlackSilenceJumpNetwork {
    public static void register(RegisterPayloadHandlersEvent event){
        event.registrar("1").playToServer(Request.TYPE,Request.CODEC,(payload,context)->{
            // Senders that are not a ServerPlayer are ignored.
            if(context.player() instanceof ServerPlayer player)BlackSilenceJump.jump(player);
        });
    }
    private BlackSilenceJumpNetwork(){}
    public record Request()implements CustomPacketPayload{
        public static final Type<Request>TYPE=new Type<>(Identifier.parse("carmen:black_silence_jump"));
        /**
         * The unit codec writes no bytes and always decodes to this one instance, so the payload's
         * type alone carries the request.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf,Request>CODEC=StreamCodec.unit(new Request());
        @Override public Type<Request>type(){return TYPE;}
    }
}
