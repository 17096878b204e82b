/*
 * Holds a lesson as an id, chapter and title strings and an ordered list of timed steps. The
 * record constructors reject invalid data, so every instance can be played. Step durations are in
 * ticks, and duration() and start() derive lesson-wide times from them.
 */
package net.lorvifen.cnpcirons.tutorial;

import java.util.List;
import java.util.Objects;

public record TutorialLesson(String id, String chapterKey, String titleKey, List<Step> steps) {
    public record Step(String titleKey, String bodyKey, String instructionKey, int duration, String renderer,
                       String sceneJson, List<String> coverage) {
        public Step {
            Objects.requireNonNull(titleKey); Objects.requireNonNull(bodyKey); Objects.requireNonNull(instructionKey);
            Objects.requireNonNull(renderer); Objects.requireNonNull(sceneJson); coverage = List.copyOf(coverage);
            // Each step lasts 20 to 1200 ticks, so a lesson of at most 128 steps stays within
            // 153600 ticks.
            if (duration < 20 || duration > 1200) throw new IllegalArgumentException("Step duration must be 20..1200 ticks");
        }
    }

    public TutorialLesson {
        // Requires "namespace:path": "cnpc:intro/basics" passes and "Intro" fails.
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Tutorial IDs must be namespaced: " + id);
        Objects.requireNonNull(chapterKey); Objects.requireNonNull(titleKey); steps = List.copyOf(steps);
        if (steps.isEmpty() || steps.size() > 128) throw new IllegalArgumentException("Storyboard needs 1..128 steps");
    }

    public int duration() { return steps.stream().mapToInt(Step::duration).sum(); }
    /**
     * Sums the durations of the steps before the given one: with durations 40, 60 and 100,
     * start(2) is 100 and start(3) equals duration().
     */
    public int start(int step) { int ticks = 0; for (int i = 0; i < step; i++) ticks += steps.get(i).duration(); return ticks; }
}
