/*
 * Pure rule functions for prescription tasks, their rewards and their penalties: an Assignment
 * tracks progress toward a Task's required count under a countdown, and the stack, duration and
 * health helpers clamp their results to fixed limits.
 */
package dev.carmen.core.ability;

import java.util.Locale;

/** Invariant rules for the Index combat prescriptions. */
public final class IndexPrescriptRules {
    public static final String SKILL = "carmen:index";
    public static final String T2_SKILL = "carmen:yang_bismok";
    public static final String T3_SKILL = "carmen:rnfmabj";
    /**
     * Tick counts; 600 ticks is 30 seconds at the game's 20 ticks per second.
     */
    public static final int TASK_TICKS = 600, BLESSING_TICKS = 600, MAX_STACKS = 3;
    public static final int T2_MAX_STACKS = 6, T3_MAX_STACKS = 9;
    public static final float HEALTH_PER_MISSING_STACK = 8F;

    public enum Task {
        /**
         * Each number is the count needed to complete that task.
         */
        EAT(1), ATTACK(3), HURT(1), JUMP(3), PLACE(1), BREAK(1), DROP(2), PICKUP(1), KILL(1);
        public final int required;
        Task(int required) { this.required = required; }
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    public record Assignment(Task task, int progress, int remaining) {
        /**
         * Rejects progress outside 0..required and remaining outside 0..TASK_TICKS.
         */
        public Assignment {
            if (task == null || progress < 0 || progress > task.required || remaining < 0 || remaining > TASK_TICKS)
                throw new IllegalArgumentException("Invalid prescript assignment");
        }
        public static Assignment start(Task task) { return new Assignment(task, 0, TASK_TICKS); }
        /**
         * Negative amounts count as zero, and the long sum avoids overflow before clamping to
         * required; for example, ATTACK at 2 advanced by 5 gives 3.
         */
        public Assignment advance(int amount) { return new Assignment(task, (int) Math.min(task.required, (long) progress + Math.max(0, amount)), remaining); }
        /**
         * The countdown stops at zero instead of going negative.
         */
        public Assignment tick() { return new Assignment(task, progress, Math.max(0, remaining - 1)); }
        /**
         * Completion needs time left, so reaching the count on an expired assignment does not
         * count.
         */
        public boolean complete() { return remaining > 0 && progress == task.required; }
    }

    public static int rewardStacks(int current) { return rewardStacks(current, false); }
    public static int rewardStacks(int current, boolean groupRite) {
        return rewardStacks(current, groupRite, false);
    }
    public static int maximumStacks(boolean groupRite, boolean distortion) {
        // Distortion takes precedence over groupRite.
        return distortion ? T3_MAX_STACKS : groupRite ? T2_MAX_STACKS : MAX_STACKS;
    }

    public static int rewardStacks(int current, boolean groupRite, boolean distortion) {
        // Adds one stack, treating negatives as zero and capping at the maximum: 5 with groupRite
        // gives 6, and 6 stays 6.
        return (int) Math.min(maximumStacks(groupRite, distortion), Math.max(0L, current) + 1L);
    }

    public static int rewardDuration(int current) {
        // Extends the duration by 600 ticks, saturating at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, current) + (long) BLESSING_TICKS);
    }

    /** Removes two stacks, never going below zero. */
    public static int penaltyStacks(int current) { return Math.max(0, current - 2); }

    /**
     * Gives 16 health for 0 previous stacks, 8 for 1, and none for 2 or more.
     */
    public static float penaltyHealth(int previousStacks) { return Math.max(0, 2 - previousStacks) * HEALTH_PER_MISSING_STACK; }

    private IndexPrescriptRules() {}
}
