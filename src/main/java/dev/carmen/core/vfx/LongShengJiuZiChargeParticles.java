/*
 * Builds a seeded, immutable list of flame and lava puffs laid along a charged projectile, with
 * puff counts, spread and size growing smoothly with a charge amount, while Clock lets a caller
 * accept at most one emission per tick.
 */
package dev.carmen.core.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Discrete flame crown emitted along Longsheng Jiuzi's charged projectile. */
public final class LongShengJiuZiChargeParticles
{
    public record Puff(
        boolean lava,
        double along,
        double side,
        double normal,
        double outwardSpeed,
        double lift,
        int lifetime,
        float scale
    ) {}

    public static final class Clock
    {
        private long last = Long.MIN_VALUE;

        /**
         * Only a tick strictly later than the last accepted one is accepted; a repeated or older
         * tick returns false and leaves the state unchanged.
         */
        public boolean claim(long tick)
        {
            if (tick <= this.last) return false;
            this.last = tick;
            return true;
        }
    }

    public static final int MAX_PER_TICK = 26;
    public static final int MAX_ALIVE = 320;

    /**
     * Non-finite amounts give an empty list; others are clamped to 0..1 and smoothstepped, so
     * amount 0.5 gives factor 0.5, 16 flame and 3 lava puffs and a wobble of 0.195. One Random
     * drawn in a fixed order means the same amount and seed always give the same list.
     */
    public static List<Puff> emission(double amount, long seed)
    {
        if (!Double.isFinite(amount)) return List.of();
        var clamped = Math.clamp(amount, 0.0D, 1.0D);
        var factor = clamped * clamped * (3.0D - 2.0D * clamped);
        var flame = 10 + (int) Math.round(factor * 12.0D);
        var lava = 2 + (int) Math.round(factor * 2.0D);
        var wobble = 0.13D + 0.13D * factor;
        var random = new Random(seed);
        var result = new ArrayList<Puff>(flame + lava);
        for (var i = 0; i < flame + lava; ++i)
        {
            var isLava = i >= flame;
            var particle = isLava ? i - flame : i;
            var total = isLava ? lava : flame;
            // Each puff gets its own slot of its group's span from -0.06 to 1.12, jittered inside
            // the slot, so puffs spread evenly instead of clumping.
            var along = -0.06D + 1.18D * (particle + random.nextDouble()) / total;
            var angle = random.nextDouble() * Math.PI * 2.0D;
            // The square root spreads offsets uniformly over the disc of radius wobble instead of
            // bunching them near the centre.
            var radius = wobble * Math.sqrt(random.nextDouble());
            result.add(new Puff(
                isLava,
                along,
                Math.cos(angle) * radius,
                Math.sin(angle) * radius,
                isLava ? 0.025D + random.nextDouble() * 0.045D : 0.005D + random.nextDouble() * 0.012D,
                isLava ? 0.14D + random.nextDouble() * 0.1D : 0.025D + random.nextDouble() * 0.025D,
                isLava ? 10 + random.nextInt(5) : 6 + random.nextInt(5),
                (float) (isLava ? 0.55D + random.nextDouble() * 0.30D : 1.05D + factor * 0.25D + random.nextDouble() * 0.30D)
            ));
        }
        return List.copyOf(result);
    }

    private LongShengJiuZiChargeParticles() {}
}
