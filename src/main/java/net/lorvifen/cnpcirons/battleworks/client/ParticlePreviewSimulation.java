/*
 * Replays a particle preview tick by tick through a Driver that updates, checks and emits
 * particles, capping the particle count, run length and work per call. Emission lasts at least one
 * tick, and up to MAX_TAIL_TICKS more let particles die out. The run finishes when none remain or
 * the cap is reached, and the end frame is kept. Seeking backwards resets and replays from tick
 * zero.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

/** Tick-exact bounded simulation for particle previews. */
final class ParticlePreviewSimulation<P> {
    static final int MAX_PARTICLES = 4096;
    static final int MAX_TAIL_TICKS = 600;
    static final int STEPS_PER_FRAME = 20;

    interface Driver<P> {
        void tick(P particle);
        boolean alive(P particle);
        void emit(int tick, Consumer<P> output);
    }

    private final List<P> particles = new ArrayList<>();
    private final List<P> pending = new ArrayList<>();
    private List<P> terminal = List.of();
    /**
     * -1 means no tick has run, so the first advance processes tick 0.
     */
    private int processed = -1;
    private int completedAt = -1;

    void clear() {
        particles.clear();
        pending.clear();
        terminal = List.of();
        completedAt = -1;
        processed = -1;
    }

    int processed() { return processed; }
    int completedAt() { return completedAt; }
    boolean finished() { return completedAt >= 0; }
    int size() { return particles.size() + pending.size(); }
    static int limit(int emissionTicks) { return Math.max(1, emissionTicks) + MAX_TAIL_TICKS; }

    void add(P particle) {
        if (particle != null && size() < MAX_PARTICLES) {
            pending.add(particle);
        }
    }

    /** Processed is the simulation tick, advanced by at most STEPS_PER_FRAME ticks per call. */
    void advance(int target, int emissionTicks, Driver<P> driver) {
        if (target < processed) {
            clear();
        }
        if (finished()) {
            return;
        }
        // For example, target 1000 with 40 emission ticks is clamped to 640.
        int bounded = Math.max(0, Math.min(limit(emissionTicks), target));
        for (int steps = 0; processed < bounded && steps < STEPS_PER_FRAME; steps++) {
            processed++;
            ArrayList<P> expired = new ArrayList<>();
            Iterator<P> iterator = particles.iterator();
            while (iterator.hasNext()) {
                P particle = iterator.next();
                driver.tick(particle);
                if (!driver.alive(particle)) {
                    expired.add(particle);
                    iterator.remove();
                }
            }
            if (processed < Math.max(1, emissionTicks)) {
                driver.emit(processed, this::add);
            }
            // Particles emitted this tick join only after the update pass, so their first tick is
            // the next one.
            particles.addAll(pending);
            pending.clear();
            if (processed >= Math.max(1, emissionTicks) && particles.isEmpty()) {
                completedAt = processed;
                // Keeps the particles that died on the final tick so a held end frame can still
                // show them.
                terminal = expired;
                break;
            }
            if (processed >= limit(emissionTicks)) {
                completedAt = processed;
                terminal = List.copyOf(particles);
                particles.clear();
                break;
            }
        }
    }

    List<P> visible(boolean holdEndFrame) {
        return finished() ? holdEndFrame ? terminal : List.of() : particles;
    }

    float partial(double time) {
        // Interpolates only while running and once tick floor(time) is processed: time 12.25 with
        // processed 12 gives 0.25, otherwise 1.0.
        return !finished() && processed >= (int) time
                ? (float) Math.max(0.0D, Math.min(1.0D, time - Math.floor(time)))
                : 1.0F;
    }
}
