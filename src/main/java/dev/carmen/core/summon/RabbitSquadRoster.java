/*
 * Keeps, for the whole server, the last known dimension and block position of each owned squad
 * rabbit, keyed by the rabbit's UUID, plus a flag for whether its owner has asked for it. The
 * roster lives in the overworld's data storage, so one instance serves every dimension. The codec
 * saves it as a plain list of entries and rebuilds the map on load. remember tracks live units,
 * request flags all of one owner's units, arrived clears the flag for one unit, and forget drops a
 * unit. Each of these calls setDirty only when an entry actually changes, so repeated identical
 * updates trigger no save.
 */
package dev.carmen.core.summon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.carmen.entity.RabbitSquadEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class RabbitSquadRoster extends SavedData {
    /**
     * Immutable snapshot of one unit; any change is made by storing a new Entry under the same
     * unit key.
     */
    public record Entry(
            UUID unit, UUID owner, ResourceKey<Level> dimension, BlockPos position, boolean requested) {
        /**
         * requested is optional and defaults to false, so saved entries that lack it load as not
         * requested.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                                UUIDUtil.CODEC.fieldOf("unit").forGetter(Entry::unit),
                                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                                ResourceKey.codec(Registries.DIMENSION)
                                        .fieldOf("dimension")
                                        .forGetter(Entry::dimension),
                                BlockPos.CODEC.fieldOf("position").forGetter(Entry::position),
                                Codec.BOOL.optionalFieldOf("requested", false)
                                        .forGetter(Entry::requested))
                        .apply(i, Entry::new));

        /**
         * Copies the entry with only the requested flag replaced.
         */
        Entry request(boolean value) {
            return new Entry(unit, owner, dimension, position, value);
        }
    }

    /**
     * On load the list becomes the map; if two saved entries share a unit UUID, the later one wins
     * because put overwrites.
     */
    public static final Codec<RabbitSquadRoster> CODEC =
            Entry.CODEC.listOf()
                    .xmap(RabbitSquadRoster::new, roster -> List.copyOf(roster.entries.values()));
    /**
     * With no saved data, the public no-argument constructor supplies an empty roster.
     */
    private static final SavedDataType<RabbitSquadRoster> TYPE =
            new SavedDataType<>(
                    Identifier.parse("carmen:rabbit_squad_roster"),
                    RabbitSquadRoster::new,
                    CODEC);

    /**
     * One entry per unit UUID.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();

    public RabbitSquadRoster() {}

    private RabbitSquadRoster(List<Entry> saved) {
        saved.forEach(entry -> entries.put(entry.unit(), entry));
    }

    public static RabbitSquadRoster get(MinecraftServer server) {
        // Always read from the overworld, whatever dimension the caller is in, so every level sees
        // the same roster.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null for a unit that was never remembered or has been forgotten.
     */
    public Entry get(UUID unit) {
        return entries.get(unit);
    }

    /**
     * Linear scan over all entries. The result is a separate unmodifiable list, not a live view.
     */
    public List<Entry> ownedBy(UUID owner) {
        return entries.values().stream()
                .filter(entry -> entry.owner().equals(owner))
                .toList();
    }

    public void remember(RabbitSquadEntity rabbit) {
        // Unowned or dead rabbits leave any stored entry untouched rather than removing it.
        if (rabbit.getOwnerUUID() == null || rabbit.getHealth() <= 0.0F) return;
        var previous = entries.get(rabbit.getUUID());
        var updated = new Entry(
                rabbit.getUUID(),
                rabbit.getOwnerUUID(),
                rabbit.level().dimension(),
                rabbit.blockPosition().immutable(),
                previous != null && previous.requested());
        // Record equality compares all five fields, so a rabbit that has not moved, changed owner
        // or changed dimension causes no write.
        if (!updated.equals(previous)) {
            entries.put(updated.unit(), updated);
            setDirty();
        }
    }

    public void request(UUID owner) {
        // ownedBy returns its own list, so replacing entries in the map while looping is fine.
        for (var entry : ownedBy(owner)) {
            if (!entry.requested()) {
                entries.put(entry.unit(), entry.request(true));
                setDirty();
            }
        }
    }

    public void arrived(UUID unit) {
        var entry = entries.get(unit);
        // Unknown units and units that were not requested are ignored.
        if (entry != null && entry.requested()) {
            entries.put(unit, entry.request(false));
            setDirty();
        }
    }

    public void forget(UUID unit, ResourceKey<Level> dimension) {
        var entry = entries.get(unit);
        // The entry is removed only if the dimension matches the recorded one, so a removal
        // reported from another dimension leaves the newer record in place.
        if (entry != null && entry.dimension().equals(dimension)) {
            entries.remove(unit);
            setDirty();
        }
    }
}
