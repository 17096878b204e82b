/*
 * Playback clock for the preview, measured in game ticks of 50 ms. While playing, the position is
 * derived from the clock and the start mark rather than accumulated per frame. play, pause, seek,
 * restart and speed changes all move that mark so the position stays continuous. Every query first
 * runs update, which clamps to the duration and stops playback at the end.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.function.LongSupplier;

final class BattleworkPreviewPlayback {
    private boolean playing;
    /**
     * Clock reading at which tick 0 would have occurred at the current speed; 0 while paused.
     */
    private long startedNanos;
    private double timeTicks;
    private double durationTicks = 1;
    private double speed = 1;
    private final LongSupplier clock;

    BattleworkPreviewPlayback() {
        this(System::nanoTime);
    }

    BattleworkPreviewPlayback(LongSupplier clock) {
        this.clock = clock;
    }

    void update(double duration) {
        durationTicks = Math.max(1, duration);
        if (!playing) {
            timeTicks = clamp(timeTicks, 0, durationTicks);
        } else {
            long now = clock.getAsLong();
            // For example, 1 second elapsed at speed 2 gives 1e9 / 5e7 × 2 = 40 ticks.
            timeTicks = clamp((now - startedNanos) / 50_000_000D * speed, 0, durationTicks);
            // The small tolerance treats near-end floating-point results as finished.
            if (timeTicks >= durationTicks - .0001D) {
                timeTicks = durationTicks;
                playing = false;
                startedNanos = 0;
            }
        }
    }

    void playOrPause(double duration) {
        update(duration);
        if (playing) {
            playing = false;
            startedNanos = 0;
        } else {
            durationTicks = Math.max(1, duration);
            // Pressing play at the end restarts from tick 0.
            if (timeTicks >= durationTicks - .0001D) timeTicks = 0;
            playing = true;
            // Back-dates the start so that playback resumes at the current position.
            startedNanos = clock.getAsLong() - ticksToNanos(timeTicks);
        }
    }

    void restart(double duration, boolean play) {
        durationTicks = Math.max(1, duration);
        timeTicks = 0;
        playing = play;
        startedNanos = play ? clock.getAsLong() : 0;
    }

    void seek(double tick, double duration) {
        durationTicks = Math.max(1, duration);
        timeTicks = clamp(tick, 0, durationTicks);
        playing = false;
        startedNanos = 0;
    }

    double current(double duration) { update(duration); return clamp(timeTicks, 0, durationTicks); }
    boolean playing() { return playing; }
    boolean finished(double duration) { update(duration); return timeTicks >= Math.max(1, duration) - .0001D; }
    double speed() { return speed; }
    void speed(double value) {
        if (!Double.isFinite(value)) return;
        update(durationTicks);
        // Speed is held to 0.1–4; non-finite input was already ignored.
        speed = clamp(value, .1, 4);
        // Rebases the start at the new speed so the position doesn't jump.
        if (playing) startedNanos = clock.getAsLong() - ticksToNanos(timeTicks);
    }

    private long ticksToNanos(double ticks) {
        // At speed 2, 10 ticks map to 250,000,000 ns.
        return (long) (Math.max(0, ticks) * 50_000_000D / speed);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
