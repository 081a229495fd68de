/*
 * Registers the abnormality book's payloads under protocol version "1": two server-bound requests
 * (page collection and a coded book action) and one client-bound targeting status. Each
 * server-bound handler acts only when the sender is a ServerPlayer, and packets from any other
 * sender are dropped. Every book action request ends by sending the player's current armed flag
 * and remaining sword count back, so the client display follows each state change the server
 * makes.
 */
package dev.carmen.network;

import dev.carmen.core.ability.AbnormalityBookAbilities;
import dev.carmen.core.ability.SwordOfTears;
import dev.carmen.core.player.AbnormalityPageCollection;
import dev.carmen.registry.ModAttachments;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class AbnormalityBookNetwork {
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(CollectPage.TYPE, CollectPage.CODEC, (p, c) -> {
            // The slot number is passed on as received, with no range check here.
            if (c.player() instanceof ServerPlayer player) AbnormalityPageCollection.collectCreative(player, p.slot());
        });
        r.playToServer(Request.TYPE, Request.CODEC, (p,c)->{if(c.player() instanceof ServerPlayer s)handleRequest(s,p);});
        r.playToClient(Targeting.TYPE, Targeting.CODEC);
    }
    /**
     * Dispatches on the numeric operation code: 0 selects with value, 1 marks with value plus the
     * view angles, 2 cancels both book targeting and the swords, and 3 releases swords at the
     * level's current game time. For example, Request(2, 0, 0, 0) cancels both, then syncs.
     */
    public static void handleRequest(ServerPlayer player, Request request) {
        switch (request.operation()) {
            case 0 -> AbnormalityBookAbilities.select(player, request.value());
            case 1 -> AbnormalityBookAbilities.mark(player, request.value(), request.yaw(), request.pitch());
            case 2 -> { AbnormalityBookAbilities.cancelTargeting(player); SwordOfTears.cancel(player); }
            case 3 -> SwordOfTears.release(player, player.level().getGameTime());
            // Unknown codes change nothing, but they still fall through to the sync below.
            default -> { }
        }
        // Runs after every branch, including default, so the client is resent its state even when
        // the request had no effect.
        syncTargeting(player);
    }
    public static void syncTargeting(ServerPlayer player) {
        // A FakePlayer has no client connection, so it gets no packet.
        if (!(player instanceof FakePlayer))
            PacketDistributor.sendToPlayer(player, new Targeting(player.getData(ModAttachments.ABNORMALITY_BOOK_TARGETING), SwordOfTears.remaining(player)));
    }
    private AbnormalityBookNetwork() { }
    /**
     * Wire layout is operation and value as VarInts, then yaw and pitch as floats; nothing is
     * validated, so any operation value decodes and reaches the switch.
     */
    public record Request(int operation,int value,float yaw,float pitch) implements CustomPacketPayload{public static final Type<Request>TYPE=new Type<>(Identifier.parse("carmen:abnormality_book"));public static final StreamCodec<RegistryFriendlyByteBuf,Request>CODEC=StreamCodec.composite(ByteBufCodecs.VAR_INT,Request::operation,ByteBufCodecs.VAR_INT,Request::value,ByteBufCodecs.FLOAT,Request::yaw,ByteBufCodecs.FLOAT,Request::pitch,Request::new);@Override public Type<Request>type(){return TYPE;}}
    public record CollectPage(int slot) implements CustomPacketPayload{public static final Type<CollectPage>TYPE=new Type<>(Identifier.parse("carmen:abnormality_collect_page"));public static final StreamCodec<RegistryFriendlyByteBuf,CollectPage>CODEC=StreamCodec.composite(ByteBufCodecs.VAR_INT,CollectPage::slot,CollectPage::new);@Override public Type<CollectPage>type(){return TYPE;}}
    /**
     * armed comes from the targeting attachment and swords from SwordOfTears.remaining, read
     * together at send time.
     */
    public record Targeting(boolean armed,int swords) implements CustomPacketPayload{public static final Type<Targeting>TYPE=new Type<>(Identifier.parse("carmen:abnormality_book_targeting"));public static final StreamCodec<RegistryFriendlyByteBuf,Targeting>CODEC=StreamCodec.composite(ByteBufCodecs.BOOL,Targeting::armed,ByteBufCodecs.VAR_INT,Targeting::swords,Targeting::new);@Override public Type<Targeting>type(){return TYPE;}}
}
