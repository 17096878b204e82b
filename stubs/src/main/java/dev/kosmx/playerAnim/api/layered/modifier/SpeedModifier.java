/*
 * Stand-in for playerAnimator's SpeedModifier: plays the wrapped animation speed times as fast.
 * Game ticks and frame deltas are summed into the wrapped animation's own time: each whole tick
 * of it ticks the animation, the rest is its tick delta.
 */
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class SpeedModifier extends AbstractModifier {
    public float speed;
    private float delta;
    private float shiftedDelta;

    public SpeedModifier(float speed) {
        if (!Float.isFinite(speed)) throw new IllegalArgumentException("Speed must be a finite number");
        this.speed = speed;
    }

    @Override
    public void tick() {
        float passed = 1.0F - delta;
        delta = 0.0F;
        step(passed);
    }

    @Override
    public void setupAnim(float tickDelta) {
        float passed = tickDelta - delta;
        delta = tickDelta;
        step(passed);
    }

    private void step(float passed) {
        float time = shiftedDelta + passed * speed;
        while (time > 1.0F) {
            time -= 1.0F;
            super.tick();
        }
        super.setupAnim(time);
        shiftedDelta = time;
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return super.get3DTransform(modelName, type, shiftedDelta, value0);
    }
}
