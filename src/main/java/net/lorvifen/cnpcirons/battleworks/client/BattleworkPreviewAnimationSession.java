/*
 * Single-use latch for a preview animation. canStart is true only while unstarted and given a
 * non-null playable spec; markStarted closes it and reset reopens it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

final class BattleworkPreviewAnimationSession {
    private boolean started;

    boolean canStart(BattleworkPreviewAnimationController.PreviewSpec spec) {
        return !started && spec != null && spec.playable();
    }

    void markStarted() {
        started = true;
    }

    boolean started() {
        return started;
    }

    void reset() {
        started = false;
    }
}
