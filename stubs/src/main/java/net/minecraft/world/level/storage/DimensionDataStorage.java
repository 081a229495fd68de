// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, kept in memory and saved as JSON trees.
package net.minecraft.world.level.storage;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<Identifier, Entry<?>> cache = new HashMap<>();
    private final Map<Identifier, JsonElement> saved = new HashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
        void save(Map<Identifier, JsonElement> saved) {
            if (data.isDirty()) {
                saved.put(type.id(), type.codec().encodeStart(JsonOps.INSTANCE, data).getOrThrow());
                data.setDirty(false);
            }
        }
    }

    /** The loaded data, else the last save decoded, else a new one. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return ((Entry<T>) cache.computeIfAbsent(type.id(), id -> {
            JsonElement json = saved.get(id);
            return new Entry<>(type, json == null ? type.constructor().get() : type.codec().parse(JsonOps.INSTANCE, json).getOrThrow());
        })).data();
    }

    /** Saves every dirty data now; the returned future is already complete. */
    public CompletableFuture<?> scheduleSave() {
        cache.values().forEach(entry -> entry.save(saved));
        return CompletableFuture.completedFuture(null);
    }
}
