/*
 * Immutable per-player record of unlocked pages, holding one four-bit mask per set id. unlock
 * returns a new record with one more bit set, or this same instance when the bit is already
 * present; callers compare by identity to detect that nothing changed.
 */
package dev.carmen.core.player;

import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

public record AbnormalityPageUnlocks(Map<String, Integer> sets) {
    public static final AbnormalityPageUnlocks EMPTY = new AbnormalityPageUnlocks(Map.of());
    public static final Codec<AbnormalityPageUnlocks> CODEC = Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 15))
            .xmap(AbnormalityPageUnlocks::new, AbnormalityPageUnlocks::sets);

    public AbnormalityPageUnlocks {
        sets = Map.copyOf(sets);
        // Masks outside 0–15 are rejected, matching the codec range and the four pages in each
        // set.
        if (sets.values().stream().anyMatch(mask -> mask < 0 || mask > 15)) {
            throw new IllegalArgumentException("Invalid page mask");
        }
    }

    public int available(String setId) {
        return sets.getOrDefault(setId, 0);
    }

    public AbnormalityPageUnlocks unlock(String setId, int page) {
        if (page < 0 || page > 3) throw new IllegalArgumentException("Unknown page");
        int mask = available(setId) | 1 << page;
        if (mask == available(setId)) return this;
        var next = new HashMap<>(sets);
        next.put(setId, mask);
        return new AbnormalityPageUnlocks(next);
    }
}
