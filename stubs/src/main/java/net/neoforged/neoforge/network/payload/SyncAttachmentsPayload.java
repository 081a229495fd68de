// Stand-in for NeoForge's payload carrying an entity's synced attachment values (encoded by AttachmentSync).
package net.neoforged.neoforge.network.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentSync;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public record SyncAttachmentsPayload(EntityTarget target, List<AttachmentType<?>> types, byte[] syncPayload) implements CustomPacketPayload {
    /** The entity, by id, whose attachments are carried. */
    public record EntityTarget(int entity) {
    }

    public static final CustomPacketPayload.Type<SyncAttachmentsPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("neoforge", "sync_attachments"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncAttachmentsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.target().entity());
                buf.writeVarInt(payload.types().size());
                for (AttachmentType<?> type : payload.types())
                    buf.writeIdentifier(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type));
                buf.writeVarInt(payload.syncPayload().length);
                buf.writeBytes(payload.syncPayload());
            },
            buf -> {
                EntityTarget target = new EntityTarget(buf.readVarInt());
                List<AttachmentType<?>> types = new ArrayList<>();
                for (int i = buf.readVarInt(); i > 0; i--)
                    types.add(NeoForgeRegistries.ATTACHMENT_TYPES.getValue(buf.readIdentifier()));
                byte[] data = new byte[buf.readVarInt()];
                buf.readBytes(data);
                return new SyncAttachmentsPayload(target, types, data);
            });

    @Override
    public CustomPacketPayload.Type<SyncAttachmentsPayload> type() {
        return TYPE;
    }

    /**
     * Client side: applies the values to the entity with that id in the receiving player's level. When that level is
     * the server's own (the in-process client shares it), the values are already there and are left as they are.
     */
    public static void handle(SyncAttachmentsPayload payload, IPayloadContext context) {
        if (!context.player().level().isClientSide()) return;
        Entity entity = context.player().level().getEntity(payload.target().entity());
        if (entity != null)
            AttachmentSync.receiveSyncedDataAttachments(entity, context.player().registryAccess(), payload.types(), payload.syncPayload());
    }
}
