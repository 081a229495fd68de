// Stand-in for NeoForge's attachment syncing: synced attachments are written with their StreamCodecs into a SyncAttachmentsPayload and read back on receipt.
package net.neoforged.neoforge.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.payload.SyncAttachmentsPayload;

public final class AttachmentSync {
    private AttachmentSync() {
    }

    /** Sends every synced attachment of the entity that the player may see, as one payload. */
    public static void syncInitialEntityAttachments(Entity entity, ServerPlayer to, Consumer<Packet<?>> packets) {
        List<AttachmentType<?>> types = new ArrayList<>();
        for (AttachmentType<?> type : ((AttachmentHolder) entity).attachments().keySet())
            if (type.synced() && type.syncPredicate.test(entity, to)) types.add(type);
        if (!types.isEmpty())
            packets.accept(new ClientboundCustomPayloadPacket(payload(entity, types, to.registryAccess())));
    }

    /** Applies received values to the holder; types that were sent as absent are removed. */
    public static void receiveSyncedDataAttachments(AttachmentHolder holder, RegistryAccess registryAccess,
            List<AttachmentType<?>> types, byte[] data) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), registryAccess);
        for (AttachmentType<?> type : types) {
            if (buf.readBoolean()) holder.attachments().put(type, type.syncCodec.decode(buf));
            else holder.attachments().remove(type);
        }
    }

    /** Called when a synced attachment of a holder changes: an entity in a server level sends it to the players that may see it. */
    static void onChanged(AttachmentHolder holder, AttachmentType<?> type) {
        if (!(holder instanceof Entity entity) || !(entity.level() instanceof ServerLevel level)) return;
        List<ServerPlayer> receivers = new ArrayList<>();
        for (Player player : level.players()) if (player instanceof ServerPlayer serverPlayer) receivers.add(serverPlayer);
        if (entity instanceof ServerPlayer self && !receivers.contains(self)) receivers.add(self);
        for (ServerPlayer to : receivers)
            if (type.syncPredicate.test(entity, to))
                PacketDistributor.sendToPlayer(to, payload(entity, List.of(type), to.registryAccess()));
    }

    private static SyncAttachmentsPayload payload(Entity entity, List<AttachmentType<?>> types, RegistryAccess registryAccess) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess);
        for (AttachmentType<?> type : types) write(buf, entity, type);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new SyncAttachmentsPayload(new SyncAttachmentsPayload.EntityTarget(entity.getId()), types, data);
    }

    @SuppressWarnings("unchecked")
    private static <T> void write(RegistryFriendlyByteBuf buf, AttachmentHolder holder, AttachmentType<T> type) {
        T value = (T) holder.attachments().get(type);
        buf.writeBoolean(value != null);
        if (value != null) type.syncCodec.encode(buf, value);
    }
}
