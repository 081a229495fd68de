// Stand-in for Minecraft's ServerClockManager: the total ticks of each world clock on a server.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class ServerClockManager {
    private final Map<Holder<WorldClock>, Long> ticks = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) {
        return ticks.getOrDefault(clock, 0L);
    }

    public void setTotalTicks(Holder<WorldClock> clock, long total) {
        ticks.put(clock, total);
    }

    /** Advances every clock by one tick. */
    public void tick() {
        ticks.replaceAll((clock, total) -> total + 1);
    }
}
