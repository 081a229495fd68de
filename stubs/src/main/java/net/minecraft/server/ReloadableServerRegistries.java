// Stand-in for Minecraft's ReloadableServerRegistries: data loaded with the server's data packs (loot tables).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    public static class Holder {
        private final Map<ResourceKey<LootTable>, LootTable> lootTables = new HashMap<>();

        /** The table under the key, or the empty table. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key, LootTable.EMPTY);
        }

        public void putLootTable(ResourceKey<LootTable> key, LootTable table) {
            lootTables.put(key, table);
        }
    }
}
