// Stand-in for Minecraft's LootParams: the level and values a loot roll may read.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;

    private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params) {
        this.level = level;
        this.params = Map.copyOf(params);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        /** Checks every required key is present. */
        public LootParams create(ContextKeySet keys) {
            // Keys outside the set are accepted here, unlike Minecraft, which also rejects
            // parameters the set does not allow.
            for (ContextKey<?> key : keys.required()) {
                if (!params.containsKey(key)) throw new IllegalArgumentException("Missing required parameters: " + key);
            }
            return new LootParams(level, params);
        }
    }
}
