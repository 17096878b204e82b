/*
 * Stand-in for Minecraft's GoalSelector: a mob's goals in priority order. Each full tick stops
 * running goals that can no longer continue, starts usable goals whose flags are free (or held by
 * a goal they may replace), then ticks the running ones.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private static final WrappedGoal NO_GOAL = new WrappedGoal(Integer.MAX_VALUE, new Goal() {
        @Override public boolean canUse() { return false; }
    });
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final List<WrappedGoal> availableGoals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        WrappedGoal wrapped = new WrappedGoal(priority, goal);
        // Stable: equal priorities keep the order they were added in.
        int index = 0;
        while (index < availableGoals.size() && availableGoals.get(index).getPriority() <= priority) index++;
        availableGoals.add(index, wrapped);
    }

    public Set<WrappedGoal> getAvailableGoals() { return new LinkedHashSet<>(availableGoals); }

    /** Stops and drops every goal the filter accepts. */
    public void removeAllGoals(java.util.function.Predicate<Goal> filter) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (!filter.test(wrapped.getGoal())) continue;
            if (wrapped.isRunning()) wrapped.stop();
            availableGoals.remove(wrapped);
        }
    }

    public void tick() {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) wrapped.stop();
        }
        lockedFlags.values().removeIf(wrapped -> !wrapped.isRunning());
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (!wrapped.isRunning() && flagsFreeFor(wrapped) && wrapped.canUse()) {
                for (Goal.Flag flag : wrapped.getFlags()) {
                    lockedFlags.getOrDefault(flag, NO_GOAL).stop();
                    lockedFlags.put(flag, wrapped);
                }
                wrapped.start();
            }
        }
        tickRunningGoals(true);
    }

    /** Ticks running goals: all of them, or only those that ask to be updated every tick. */
    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal wrapped : List.copyOf(availableGoals)) {
            if (wrapped.isRunning() && (tickAll || wrapped.requiresUpdateEveryTick())) wrapped.tick();
        }
    }

    private boolean flagsFreeFor(WrappedGoal wrapped) {
        for (Goal.Flag flag : wrapped.getFlags()) {
            if (!lockedFlags.getOrDefault(flag, NO_GOAL).canBeReplacedBy(wrapped)) return false;
        }
        return true;
    }
}
