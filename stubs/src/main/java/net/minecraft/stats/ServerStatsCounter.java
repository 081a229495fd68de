// Stand-in for Minecraft's ServerStatsCounter: a player's statistic values.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

/**
 * Values live only in this map; nothing is saved.
 */
public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public void setValue(Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public <T> int getValue(StatType<T> type, T value) {
        return getValue(type.get(value));
    }
}
