/* Stand-in for Minecraft's DeltaTracker: how far the client is between two game ticks. */
package net.minecraft.client;

public interface DeltaTracker {
    /** The fraction of the current tick that has passed, 0 to 1; when paused and runsNormally is false, the paused value. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** The client's tracker. The stand-in draws each frame right after its tick, so no part of the next tick has passed yet. */
    final class Timer implements DeltaTracker {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 0.0F;
        }
    }
}
