/*
 * Holds a saved Crimson Scar state: ticks remaining, an attack index, a seconds value, a sample
 * tick, yaw and pitch, and a target int, which is -1 in EMPTY. A codec reads and writes it by
 * field name.
 */
package dev.carmen.core.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record CrimsonScarState(
        int remaining,
        int attack,
        double seconds,
        long sampleTick,
        float yaw,
        float pitch,
        int target
) {
    public static final CrimsonScarState EMPTY = new CrimsonScarState(0, 0, 0, 0, 0, 0, -1);
    /**
     * The int range codecs reject remaining outside 0 to 1200 and attack outside 0 to 5 when
     * reading or writing; the other fields have no bounds.
     */
    public static final Codec<CrimsonScarState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(0, 1200).fieldOf("remaining").forGetter(CrimsonScarState::remaining),
            Codec.intRange(0, 5).fieldOf("attack").forGetter(CrimsonScarState::attack),
            Codec.DOUBLE.fieldOf("seconds").forGetter(CrimsonScarState::seconds),
            Codec.LONG.fieldOf("sample_tick").forGetter(CrimsonScarState::sampleTick),
            Codec.FLOAT.fieldOf("yaw").forGetter(CrimsonScarState::yaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(CrimsonScarState::pitch),
            Codec.INT.fieldOf("target").forGetter(CrimsonScarState::target)
    ).apply(instance, CrimsonScarState::new));

    /**
     * Active while any ticks remain, so EMPTY, with 0, is inactive.
     */
    public boolean active() {
        return remaining > 0;
    }
}
