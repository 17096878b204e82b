/*
 * Tracks model render readiness, where combining two states with and keeps the worse one: FAILED,
 * then LOADING, then READY.
 */
package net.lorvifen.cnpcirons.foundation.npcmodel;

public enum NpcModelRenderReadiness {
    READY,
    LOADING,
    FAILED;

    public static final long REQUEST_TIMEOUT_MS = 15_000L;

    public NpcModelRenderReadiness and(NpcModelRenderReadiness other) {
        if (this == FAILED || other == FAILED) {
            return FAILED;
        }
        return this == LOADING || other == LOADING ? LOADING : READY;
    }

    /**
     * Expires once 15000 ms have passed.
     */
    public static boolean requestExpired(long startedAt, long now) {
        return now - startedAt >= REQUEST_TIMEOUT_MS;
    }
}
