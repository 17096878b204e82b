/*
 * Stand-in for playerAnimator's KeyframeAnimation: an emote. Per body part, each of x, y, z
 * (position), pitch, yaw, roll (rotation, radians) and scaleX..scaleZ has keyframes (tick, value,
 * ease). It plays from beginTick; keyframes end at endTick; a looped animation then goes back to
 * returnTick, another eases back to rest until stopTick.
 */
package dev.kosmx.playerAnim.core.data;

import dev.kosmx.playerAnim.core.util.Ease;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class KeyframeAnimation {
    public final int beginTick;
    public final int endTick;
    public final int stopTick;
    public final boolean isInfinite;
    public final int returnToTick;
    private final Map<String, StateCollection> bodyParts;

    private KeyframeAnimation(AnimationBuilder builder) {
        this.beginTick = builder.beginTick;
        this.endTick = builder.endTick;
        this.stopTick = builder.stopTick;
        this.isInfinite = builder.isLooped;
        this.returnToTick = builder.returnTick;
        Map<String, StateCollection> parts = new LinkedHashMap<>();
        builder.bodyParts.forEach((name, part) -> parts.put(name, part.copy()));
        this.bodyParts = Collections.unmodifiableMap(parts);
    }

    public boolean isInfinite() { return isInfinite; }

    /** How long the animation plays, in ticks: until stopTick. */
    public int getLength() { return stopTick; }

    public Optional<StateCollection> getPart(String name) {
        return Optional.ofNullable(bodyParts.get(name));
    }

    public AnimationBuilder mutableCopy() {
        AnimationBuilder builder = new AnimationBuilder();
        builder.beginTick = beginTick;
        builder.endTick = endTick;
        builder.stopTick = stopTick;
        builder.isLooped = isInfinite;
        builder.returnTick = returnToTick;
        bodyParts.forEach((name, part) -> builder.bodyParts.put(name, part.copy()));
        return builder;
    }

    /** One keyframe: at the tick the channel reaches the value, eased from the keyframe before. */
    public record KeyFrame(int tick, float value, Ease ease) {
    }

    /** The keyframes of one channel, in tick order. */
    public static final class State {
        private final List<KeyFrame> keyFrames = new ArrayList<>();

        public List<KeyFrame> getKeyFrames() { return Collections.unmodifiableList(keyFrames); }

        public void addKeyFrame(int tick, float value, Ease ease) {
            keyFrames.removeIf(frame -> frame.tick() == tick);
            keyFrames.add(new KeyFrame(tick, value, ease));
            keyFrames.sort(Comparator.comparingInt(KeyFrame::tick));
        }
    }

    /** The channels of one body part. */
    public static final class StateCollection {
        public final State x = new State();
        public final State y = new State();
        public final State z = new State();
        public final State pitch = new State();
        public final State yaw = new State();
        public final State roll = new State();
        public final State scaleX = new State();
        public final State scaleY = new State();
        public final State scaleZ = new State();

        /** A channel by its emote name (x, y, z, pitch, yaw, roll, scaleX, scaleY, scaleZ), or null. */
        public State channel(String name) {
            return switch (name) {
                case "x" -> x;
                case "y" -> y;
                case "z" -> z;
                case "pitch" -> pitch;
                case "yaw" -> yaw;
                case "roll" -> roll;
                case "scaleX" -> scaleX;
                case "scaleY" -> scaleY;
                case "scaleZ" -> scaleZ;
                default -> null;
            };
        }

        StateCollection copy() {
            StateCollection copy = new StateCollection();
            for (String name : new String[] {"x", "y", "z", "pitch", "yaw", "roll", "scaleX", "scaleY", "scaleZ"}) {
                copy.channel(name).keyFrames.addAll(channel(name).keyFrames);
            }
            return copy;
        }
    }

    /** What an animation is made from; build() makes an unchangeable copy. */
    public static final class AnimationBuilder {
        public int beginTick;
        public int endTick;
        public int stopTick;
        public boolean isLooped;
        public int returnTick;
        public final Map<String, StateCollection> bodyParts = new LinkedHashMap<>();

        public StateCollection getOrCreatePart(String name) {
            return bodyParts.computeIfAbsent(name, ignored -> new StateCollection());
        }

        public KeyframeAnimation build() {
            return new KeyframeAnimation(this);
        }
    }
}
