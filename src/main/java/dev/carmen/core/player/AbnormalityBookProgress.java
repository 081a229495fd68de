/*
 * Immutable record of a book's cooldown plus a used-page bitmask per set. cast and castEgo return
 * a new record with the cooldown reset to a full minute of ticks (1200), and reduce counts that
 * cooldown down. The codec accepts cooldowns only in the constructor's range and masks only from 0
 * to 15.
 */
package dev.carmen.core.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

public record AbnormalityBookProgress(int cooldown, Map<String, Integer> used) {
    public static final int COOLDOWN_TICKS = 20 * 60;
    public static final AbnormalityBookProgress EMPTY = new AbnormalityBookProgress(0, Map.of());
    public static final Codec<AbnormalityBookProgress> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, COOLDOWN_TICKS).optionalFieldOf("cooldown", 0).forGetter(AbnormalityBookProgress::cooldown),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(0, 15)).optionalFieldOf("used", Map.of())
                    .forGetter(AbnormalityBookProgress::used))
            .apply(instance, AbnormalityBookProgress::new));

    public AbnormalityBookProgress {
        if (cooldown < 0 || cooldown > COOLDOWN_TICKS) throw new IllegalArgumentException("Invalid book cooldown");
        // The copy is unmodifiable, so the update methods below copy it into a HashMap before
        // editing.
        used = Map.copyOf(used);
    }

    public int used(String setId) {
        return used.getOrDefault(setId, 0);
    }

    public AbnormalityBookProgress reduce(int ticks) {
        // Negative tick counts are treated as zero, and the result never drops below zero; for
        // example, a cooldown of 30 reduced by 50 gives 0.
        return new AbnormalityBookProgress(Math.max(0, cooldown - Math.max(0, ticks)), used);
    }

    public AbnormalityBookProgress cast(String setId, int page) {
        if (page < 0 || page > 3) throw new IllegalArgumentException("Unknown page");
        var next = new HashMap<>(used);
        // Pages map to bits 0–3, so casting page 2 on mask 0b0001 stores 0b0101 (5). Recasting an
        // already used page keeps the mask but still restarts the cooldown.
        next.put(setId, used(setId) | (1 << page));
        return new AbnormalityBookProgress(COOLDOWN_TICKS, next);
    }

    public AbnormalityBookProgress castEgo(String setId) {
        var next = new HashMap<>(used);
        // Casting the EGO clears the set's used pages entirely.
        next.remove(setId);
        return new AbnormalityBookProgress(COOLDOWN_TICKS, next);
    }
}
