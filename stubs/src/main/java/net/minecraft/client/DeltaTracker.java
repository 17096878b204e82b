/* Stand-in for Minecraft's DeltaTracker: how far the client is between two game ticks. */
package net.minecraft.client;

public interface DeltaTracker {
    /** The fraction of the current tick that has passed, 0 to 1; when paused and runsNormally is false, the paused value. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /** A tracker the client moves on as time passes. */
    final class Timer implements DeltaTracker {
        private float partialTick;

        public void setPartialTick(float partialTick) {
            this.partialTick = Math.max(0.0F, Math.min(1.0F, partialTick));
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return partialTick;
        }
    }
}
