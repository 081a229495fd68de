/*
 * Keeps a health and absorption pair to restore later, with a codec for saving it; EMPTY uses
 * health -1, so it has nothing pending.
 */
package dev.carmen.core.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record CrimsonScarRecovery(float health, float absorption) {
    public static final CrimsonScarRecovery EMPTY = new CrimsonScarRecovery(-1F, 0F);
    public static final Codec<CrimsonScarRecovery> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.fieldOf("health").forGetter(CrimsonScarRecovery::health),
            Codec.FLOAT.fieldOf("absorption").forGetter(CrimsonScarRecovery::absorption)
    ).apply(instance, CrimsonScarRecovery::new));

    /**
     * Pending needs a finite health above zero; NaN, infinities, zero and EMPTY's -1 all mean
     * nothing to restore.
     */
    public boolean pending() {
        return Float.isFinite(health) && health > 0F;
    }
}
