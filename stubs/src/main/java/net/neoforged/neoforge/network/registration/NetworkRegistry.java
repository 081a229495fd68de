// Stand-in for NeoForge's payload registry: the registered payload types, their codecs and handlers, and in-process delivery through them.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import com.mojang.logging.LogUtils;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.payload.SyncAttachmentsPayload;

import org.slf4j.Logger;

public final class NetworkRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();

    record Registration<T extends CustomPacketPayload>(boolean toServer, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }

    private record Context(Player player) implements IPayloadContext {
    }

    private static Map<Identifier, Registration<?>> payloads = builtIn();
    private static Map<Identifier, IPayloadHandler<?>> clientHandlers = new HashMap<>();

    private NetworkRegistry() {
    }

    private static Map<Identifier, Registration<?>> builtIn() {
        Map<Identifier, Registration<?>> map = new HashMap<>();
        map.put(SyncAttachmentsPayload.TYPE.id(), new Registration<>(false,
                SyncAttachmentsPayload.STREAM_CODEC, SyncAttachmentsPayload::handle));
        return map;
    }

    /** A new registration round (RegisterPayloadHandlersEvent) starts from the built-in payloads only. */
    public static void reset() {
        payloads = builtIn();
    }

    /** A new client registration round (RegisterClientPayloadHandlersEvent) starts with no client handlers. */
    public static void resetClientHandlers() {
        clientHandlers = new HashMap<>();
    }

    static void register(Identifier id, Registration<?> registration) {
        if (payloads.putIfAbsent(id, registration) != null)
            throw new IllegalStateException("Payload " + id + " is already registered");
    }

    public static <T extends CustomPacketPayload> void registerClientHandler(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        Registration<?> registration = payloads.get(type.id());
        if (registration == null || registration.toServer())
            throw new IllegalStateException("Payload " + type.id() + " is not registered to be sent to clients");
        if (clientHandlers.putIfAbsent(type.id(), handler) != null)
            throw new IllegalStateException("Payload " + type.id() + " already has a client handler");
    }

    /**
     * Delivers a payload sent to a player's client: encoded, decoded and handed to the client handler (or the common one).
     * The handler runs on the client's side: its failure is logged there, never thrown into the server's send.
     */
    public static void deliverToClient(ServerPlayer receiver, CustomPacketPayload payload) {
        deliver(receiver, payload, false);
    }

    /** Delivers a payload sent by a player's client to the server handler, with the sender as context player. */
    public static void deliverToServer(ServerPlayer sender, CustomPacketPayload payload) {
        deliver(sender, payload, true);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(ServerPlayer player, T payload, boolean toServer) {
        Identifier id = payload.type().id();
        Registration<T> registration = (Registration<T>) payloads.get(id);
        if (registration == null || registration.toServer() != toServer)
            throw new IllegalStateException("Payload " + id + " is not registered to be sent to the "
                    + (toServer ? "server" : "client"));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        registration.codec().encode(buf, payload);
        T decoded = registration.codec().decode(buf);
        if (buf.isReadable())
            throw new IllegalStateException("Payload " + id + " left " + buf.readableBytes() + " bytes unread");
        IPayloadHandler<T> handler = toServer ? registration.handler()
                : (IPayloadHandler<T>) clientHandlers.getOrDefault(id, registration.handler());
        Player context = toServer ? player : receiver(player);
        if (handler == null || context == null) return;
        if (toServer) handler.handle(decoded, new Context(context));
        else try {
            handler.handle(decoded, new Context(context));
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Failed to handle payload {} on the client", id, e);
        }
    }

    /** A payload sent to a client reaches this process's client only when it has joined as that player. */
    private static Player receiver(ServerPlayer player) {
        Player local = Minecraft.getInstance().player;
        return local != null && local.getUUID().equals(player.getUUID()) ? local : null;
    }
}
