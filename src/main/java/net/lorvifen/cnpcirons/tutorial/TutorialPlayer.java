/*
 * Tracks playback within the selected lesson as a step index, a tick offset inside that step, a
 * speed, and play and auto-advance flags. advance turns real seconds into ticks, while seek and
 * step move the position directly. revision is incremented whenever the position jumps, so callers
 * can compare it to notice a jump. lesson is null until select is called, and most methods
 * dereference it.
 */
package net.lorvifen.cnpcirons.tutorial;

public final class TutorialPlayer {
    /**
     * Presets for cycleSpeed; index 4 is 1.0, matching the initial speed.
     */
    private static final double[] SPEEDS = {.10, .25, .50, .75, 1.0, 1.5, 2.0, 4.0};
    private TutorialLesson lesson; private int step, speedIndex = 4; private double time, speed = 1; private boolean playing = true, automatic; private long revision;

    public void select(TutorialLesson value) { lesson = value; step = 0; restart(); }
    public TutorialLesson lesson() { return lesson; }
    public TutorialLesson.Step current() { return lesson.steps().get(step); }
    public int step() { return step; }
    public double time() { return time; }
    public double totalTime() { return lesson.start(step) + time; }
    public double speed() { return speed; }
    public boolean playing() { return playing; }
    public boolean automatic() { return automatic; }
    public long revision() { return revision; }

    public void automatic(boolean value) { automatic = value; }
    /**
     * Non-finite values are ignored and others are clamped to 0.1..4.
     */
    public void speed(double value) { if (Double.isFinite(value)) speed = Math.max(.1, Math.min(4, value)); }
    /**
     * speedIndex is not updated by speed(double), so cycling after speed(3) continues from the
     * last preset.
     */
    public void cycleSpeed() { speedIndex = (speedIndex + 1) % SPEEDS.length; speed(SPEEDS[speedIndex]); }

    public void restart() { time = 0; playing = true; revision++; }
    /**
     * At the end of a finished step, toggling replays that step instead of resuming.
     */
    public void toggle() { if (!playing && time >= current().duration()) restart(); else playing = !playing; }
    public void pause() { playing = false; }
    /**
     * The index is clamped to the valid step range, so -3 selects step 0.
     */
    public void step(int index) { int next = Math.max(0, Math.min(lesson.steps().size() - 1, index)); step = next; restart(); }

    public void seek(double ticks) {
        if (!Double.isFinite(ticks)) return;
        ticks = Math.max(0, Math.min(lesson.duration(), ticks)); int next = 0;
        while (next < lesson.steps().size() - 1 && ticks >= lesson.steps().get(next).duration()) ticks -= lesson.steps().get(next++).duration();
        step = next; time = ticks; playing = false; revision++;
    }

    /** Frame-rate independent 20 TPS playback with capped backlog after a stutter. */
    public void advance(double seconds) {
        if (!playing || lesson == null || !Double.isFinite(seconds) || seconds <= 0) return;
        // Capping the backlog at 0.25 seconds means one call advances at most 5 ticks at speed 1.
        double remaining = Math.min(.25, seconds) * 20 * speed();
        while (remaining > 0) {
            // Each delta stops at the step's end, so leftover ticks carry into the next step.
            double delta = Math.min(remaining, current().duration() - time);
            time += delta; remaining -= delta;
            if (time < current().duration()) break;
            if (!automatic || step == lesson.steps().size() - 1) { playing = false; break; }
            step++; time = 0; revision++;
        }
    }
}
