// Stand-in for Minecraft's GoalSelector: runs a mob's goals by priority, one goal per flag at a time.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { goals.add(new WrappedGoal(priority, goal)); }

    public Set<WrappedGoal> getAvailableGoals() { return goals; }

    public void tick() {
        List<WrappedGoal> ordered = new ArrayList<>(goals);
        ordered.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal goal : ordered) {
            if (goal.isRunning() && !goal.getGoal().canContinueToUse()) goal.stop();
        }
        for (WrappedGoal goal : ordered) {
            if (goal.isRunning() || !goal.getGoal().canUse() || !free(goal, ordered)) continue;
            for (WrappedGoal other : ordered) {
                if (other != goal && other.isRunning() && shares(goal, other)) other.stop();
            }
            goal.start();
        }
        for (WrappedGoal goal : ordered) if (goal.isRunning()) goal.getGoal().tick();
    }

    /** A goal may start when every running goal sharing a flag with it has a lower priority and may be interrupted. */
    private static boolean free(WrappedGoal goal, List<WrappedGoal> all) {
        for (WrappedGoal other : all) {
            if (other == goal || !other.isRunning() || !shares(goal, other)) continue;
            if (other.getPriority() <= goal.getPriority() || !other.getGoal().isInterruptable()) return false;
        }
        return true;
    }

    private static boolean shares(WrappedGoal a, WrappedGoal b) {
        for (Goal.Flag flag : a.getGoal().getFlags()) if (b.getGoal().getFlags().contains(flag)) return true;
        return false;
    }
}
