// Stand-in for Minecraft's PlayerDataStorage: saved player data, kept in memory by UUID.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    private final Map<UUID, CompoundTag> saved = new HashMap<>();

    /**
     * Minecraft writes this tag to a file in the world's player data folder.
     */
    public void save(Player player) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, player.registryAccess());
        player.saveWithoutId(output);
        saved.put(player.getUUID(), output.buildResult());
    }

    public CompoundTag load(UUID player) {
        return saved.get(player);
    }
}
