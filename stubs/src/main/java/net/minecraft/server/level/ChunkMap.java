// Stand-in for Minecraft's ChunkMap: the chunks a server level holds (nothing is stored on disk here) and its entity tracker.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundRotateHeadPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateAttributesPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentSync;

public class ChunkMap {
    private final ServerLevel level;
    /** The players (with a connection) that see each entity; every player of the level sees every other entity here. */
    private final Map<Entity, Set<ServerPlayer>> seenBy = new LinkedHashMap<>();
    /** Where each player's own client was last told its player is: the server moves the player. */
    private final Map<ServerPlayer, Vec3> sentPositions = new HashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public LevelChunk getUpdatingChunkIfPresent(long pos) {
        return level.getChunkIfLoaded(pos);
    }

    public LevelChunk getVisibleChunkIfPresent(long pos) {
        return level.getChunkIfLoaded(pos);
    }

    /** The chunk's saved data: there is no disk, so never any. */
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) {
        return CompletableFuture.completedFuture(Optional.empty());
    }

    /** The player starts seeing the entity: its client is sent the entity, its synced values and attributes and its synced attachments. */
    void addPairing(ServerPlayer player, Entity entity) {
        if (player.connection == null || !seenBy.computeIfAbsent(entity, key -> new HashSet<>()).add(player)) return;
        player.connection.send(new ClientboundAddEntityPacket(entity));
        player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), entity.getEntityData().getNonDefaultValues()));
        if (entity instanceof LivingEntity living)
            player.connection.send(new ClientboundUpdateAttributesPacket(entity.getId(), living.getAttributes().getSyncableAttributes()));
        AttachmentSync.syncInitialEntityAttachments(entity, player, player.connection::send);
    }

    /**
     * Each tick: players gone from the level stop seeing; an entity gone is removed from the clients
     * that saw it; the others' position, turn, changed values and changed attributes are sent to them;
     * a player that moved is sent its own position.
     */
    void tick() {
        for (ServerPlayer player : level.players()) {
            if (player.connection != null && !player.position().equals(sentPositions.put(player, player.position())))
                player.connection.send(new ClientboundEntityPositionSyncPacket(player));
        }
        for (var tracked = seenBy.entrySet().iterator(); tracked.hasNext(); ) {
            var entry = tracked.next();
            Entity entity = entry.getKey();
            entry.getValue().removeIf(player -> player.isRemoved() || player.level() != level);
            if (entity.isRemoved() || entity.level() != level) {
                entry.getValue().forEach(player -> player.connection.send(new ClientboundRemoveEntitiesPacket(List.of(entity.getId()))));
                tracked.remove();
                continue;
            }
            List<SynchedEntityData.DataValue<?>> changed = entity.getEntityData().packDirty();
            for (ServerPlayer player : entry.getValue()) {
                player.connection.send(new ClientboundEntityPositionSyncPacket(entity));
                player.connection.send(new ClientboundRotateHeadPacket(entity.getId(), entity.getYHeadRot()));
                if (!changed.isEmpty()) player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), changed));
            }
            sendChangedAttributes(entity);
        }
    }

    /** A living entity's changed synced attributes go to the clients that see it and a player's to its own; then none count as changed. */
    void sendChangedAttributes(Entity entity) {
        if (!(entity instanceof LivingEntity living) || living.getAttributes().getAttributesToSync().isEmpty()) return;
        var packet = new ClientboundUpdateAttributesPacket(entity.getId(), living.getAttributes().getAttributesToSync());
        seenBy.getOrDefault(entity, Set.of()).forEach(player -> player.connection.send(packet));
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.send(packet);
        living.getAttributes().getAttributesToSync().clear();
    }
}
