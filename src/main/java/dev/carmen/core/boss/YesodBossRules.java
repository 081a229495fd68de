/*
 * Builds two fixed lunges for the Yesod boss, each limited to 3 blocks and stopping 2 blocks
 * short. Their start times come from the stroke time maps and their hit times from the attack
 * definitions. The sweep hit time goes through retime, while the slam hit time is used as given.
 */
package dev.carmen.core.boss;

import dev.carmen.core.combat.AttackLunge;
import dev.carmen.core.combat.OldBoysAttackDefinition;
import dev.carmen.core.combat.RolandStrokeTiming;
import dev.carmen.core.combat.WheelsAttackDefinition;

/** Lunge limits for the Yesod boss attacks. */
public final class YesodBossRules {
    public static final double MAXIMUM_LUNGE_DISTANCE = 3;
    public static final double LUNGE_STOP_DISTANCE = 2;
    public static final AttackLunge SLAM_LUNGE = new AttackLunge(
            MAXIMUM_LUNGE_DISTANCE, LUNGE_STOP_DISTANCE,
            RolandStrokeTiming.timeMap("carmen:old_boys_attack", "slam").start(),
            OldBoysAttackDefinition.INSTANCE.slamHitSeconds());
    public static final AttackLunge SWEEP_LUNGE = new AttackLunge(
            MAXIMUM_LUNGE_DISTANCE, LUNGE_STOP_DISTANCE,
            RolandStrokeTiming.timeMap("carmen:wheels_attack", "sweep").start(),
            WheelsAttackDefinition.INSTANCE.retime(WheelsAttackDefinition.INSTANCE.sweepHitSeconds()));

    private YesodBossRules() {}
}
