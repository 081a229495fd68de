/*
 * Immutable per-player state for a timed ability: time remaining, an attack index (-1 for none), a
 * start time, a stored yaw and pitch, and a lock flag. It has a codec for saving.
 */
package dev.carmen.core.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record MagicalGirlsState(
        int remaining,
        int attack,
        long startedAt,
        float yaw,
        float pitch,
        boolean locked) {
    public static final int WILL_OF_NIHIL = 10;
    /**
     * EMPTY is inactive: nothing remaining and attack -1.
     */
    public static final MagicalGirlsState EMPTY = new MagicalGirlsState(0, -1, 0L, 0f, 0f, false);
    /**
     * Decoding rejects remaining outside 0 to 1200 and attack outside -1 to 10.
     */
    public static final Codec<MagicalGirlsState> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(0, 1200).fieldOf("remaining").forGetter(MagicalGirlsState::remaining),
            Codec.intRange(-1, WILL_OF_NIHIL).fieldOf("attack").forGetter(MagicalGirlsState::attack),
            Codec.LONG.fieldOf("started_at").forGetter(MagicalGirlsState::startedAt),
            Codec.FLOAT.fieldOf("yaw").forGetter(MagicalGirlsState::yaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(MagicalGirlsState::pitch),
            Codec.BOOL.fieldOf("locked").forGetter(MagicalGirlsState::locked))
            .apply(i, MagicalGirlsState::new));

    public boolean active() {
        // Either one is enough: attack 0 with nothing remaining still counts as active.
        return remaining > 0 || attack >= 0;
    }

    public boolean willOfNihil() {
        // True only while active and with attack at its highest value, 10.
        return active() && attack == WILL_OF_NIHIL;
    }
}
