/*
 * Moves a sampled attack time forward by the render ticks elapsed since the sample, scaled by the
 * attack's playback rate and divided by 20, then clamps it to [0, duration]; IDLE always gives 0.
 * For example, 1.0 s, 1.5 ticks and rate 1 give 1.075.
 */
package dev.carmen.core.model;

import dev.carmen.core.boss.RedWolfCombatRules;

public final class CrimsonScarPlayback {
    public static double seconds(RedWolfCombatRules.Attack attack, double seconds,
                                 long sampleTick, double renderTick) {
        if (attack == RedWolfCombatRules.Attack.IDLE) return 0;
        return Math.clamp(seconds + (renderTick - sampleTick) * attack.playback(false) / 20,
                0, attack.duration);
    }

    private CrimsonScarPlayback() {
    }
}
