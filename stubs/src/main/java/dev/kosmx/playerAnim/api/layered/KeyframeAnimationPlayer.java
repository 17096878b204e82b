/*
 * Stand-in for playerAnimator's KeyframeAnimationPlayer: plays a KeyframeAnimation. Each tick
 * moves it on; a looped animation past its endTick goes back to returnToTick, another stops at
 * stopTick. A channel's value at a time is eased between its keyframes, from the part's rest
 * value (value0) before the first and back to rest after the last (until stopTick; a looped one
 * holds its last keyframe).
 */
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.List;
import java.util.Optional;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean isRunning = true;

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this(animation, 0);
    }

    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startingTick) {
        this.data = animation;
        this.currentTick = startingTick;
    }

    @Override
    public boolean isActive() { return isRunning; }

    @Override
    public void tick() {
        if (!isRunning) return;
        currentTick++;
        if (data.isInfinite() && currentTick > data.endTick) currentTick = data.returnToTick;
        if (!data.isInfinite() && currentTick >= data.stopTick) isRunning = false;
    }

    @Override
    public void setupAnim(float tickDelta) {
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Optional<KeyframeAnimation.StateCollection> found = data.getPart(modelName);
        if (!isRunning || found.isEmpty()) return value0;
        KeyframeAnimation.StateCollection part = found.get();
        float time = currentTick + tickDelta;
        return switch (type) {
            case POSITION -> new Vec3f(value(part.x, time, value0.getX()), value(part.y, time, value0.getY()), value(part.z, time, value0.getZ()));
            case ROTATION -> new Vec3f(value(part.pitch, time, value0.getX()), value(part.yaw, time, value0.getY()), value(part.roll, time, value0.getZ()));
            case SCALE -> new Vec3f(value(part.scaleX, time, value0.getX()), value(part.scaleY, time, value0.getY()), value(part.scaleZ, time, value0.getZ()));
            // BEND returns value0 unchanged in this stub, unlike playerAnimator, which reads the
            // part's bend and bend direction from their keyframes.
            case BEND -> value0;
        };
    }

    private float value(KeyframeAnimation.State state, float time, float rest) {
        List<KeyframeAnimation.KeyFrame> frames = state.getKeyFrames();
        if (frames.isEmpty()) return rest;
        KeyframeAnimation.KeyFrame first = frames.get(0);
        if (time < first.tick()) {
            return ease(data.beginTick, rest, first.tick(), first.value(), first, time);
        }
        for (int i = 1; i < frames.size(); i++) {
            KeyframeAnimation.KeyFrame next = frames.get(i);
            if (time < next.tick()) {
                KeyframeAnimation.KeyFrame before = frames.get(i - 1);
                return ease(before.tick(), before.value(), next.tick(), next.value(), next, time);
            }
        }
        KeyframeAnimation.KeyFrame last = frames.get(frames.size() - 1);
        if (data.isInfinite() || time <= last.tick() || data.stopTick <= last.tick()) return last.value();
        return ease(last.tick(), last.value(), data.stopTick, rest, last, time);
    }

    private static float ease(float fromTick, float from, float toTick, float to, KeyframeAnimation.KeyFrame easing, float time) {
        if (toTick <= fromTick) return to;
        float progress = Math.max(0.0F, Math.min(1.0F, (time - fromTick) / (toTick - fromTick)));
        return from + (to - from) * easing.ease().invoke(progress);
    }
}
