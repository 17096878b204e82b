/*
 * Keeps a per-thread stack of particle sinks: enter pushes a sink, leave pops it, and capture
 * hands a particle to the innermost sink, reporting whether any scope claimed it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayDeque;
import java.util.function.Consumer;

import net.minecraft.client.particle.Particle;

/**
 * Routes newly constructed particles into an isolated preview collection
 * while a scope is active on the current thread.
 */
public final class ParticlePreviewScope {
    private static final ThreadLocal<ArrayDeque<Consumer<Particle>>> SCOPES =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static final Consumer<Particle> DISCARD = particle -> {};

    private ParticlePreviewScope() {
    }

    public static boolean active() {
        return !SCOPES.get().isEmpty();
    }

    static void enter() {
        ArrayDeque<Consumer<Particle>> scopes = SCOPES.get();
        // Without its own sink, a nested scope reuses the current one, and an outermost one
        // discards, so particles are still claimed rather than spawned normally.
        scopes.push(scopes.isEmpty() ? DISCARD : scopes.peek());
    }

    static void enter(Consumer<Particle> output) {
        SCOPES.get().push(output);
    }

    static void leave() {
        ArrayDeque<Consumer<Particle>> scopes = SCOPES.get();
        if (!scopes.isEmpty()) {
            scopes.pop();
        }
        if (scopes.isEmpty()) {
            // Removing the empty thread-local frees the deque; the next get creates a fresh one.
            SCOPES.remove();
        }
    }

    public static boolean capture(Particle particle) {
        ArrayDeque<Consumer<Particle>> scopes = SCOPES.get();
        if (scopes.isEmpty()) {
            return false;
        }
        if (particle != null) {
            scopes.peek().accept(particle);
        }
        // Null still returns true because a scope is active.
        return true;
    }
}
