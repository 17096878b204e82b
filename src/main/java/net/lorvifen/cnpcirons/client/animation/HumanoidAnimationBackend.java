/*
 * The contract every humanoid animation library adapter fulfils. Library types cross it as
 * Object, so only the adapter for the library that is present gets loaded. start triggers a clip,
 * tick advances the stack each game tick, setup samples it at a partial tick, apply writes one
 * bone onto a model part, and root gives the whole-body offset, rotation and scale, which is the
 * identity pose for libraries that animate no root.
 */
package net.lorvifen.cnpcirons.client.animation;

/**
 * Humanoid animation library adapter.
 */
public interface HumanoidAnimationBackend {
    /** @return the library's animation stack */
    Object stack();

    /** Starts a library animation at the given speed; false when the source is not one. */
    boolean start(Object animation, float speed);

    /** Advances the stack by one game tick. */
    void tick();

    /** Samples the stack at the render partial tick, before apply and root. */
    void setup(float partial);

    /** Writes the animated transform of one bone onto a model part. */
    void apply(String bone, Object part);

    /** @return the whole-body pose; the identity pose when the library has none */
    default Pose root() {
        return Pose.identity();
    }

    /** @return whether anything is playing */
    boolean active();

    /** Stops playback. */
    void stop();

    /**
     * Root offset in model units, rotation in radians as pitch, yaw and roll, and scale per axis.
     */
    record Pose(float x, float y, float z, float pitch, float yaw, float roll,
            float scaleX, float scaleY, float scaleZ) {
        private static final Pose IDENTITY = new Pose(0, 0, 0, 0, 0, 0, 1, 1, 1);

        /** @return no offset, no rotation and unit scale */
        public static Pose identity() {
            return IDENTITY;
        }
    }
}
