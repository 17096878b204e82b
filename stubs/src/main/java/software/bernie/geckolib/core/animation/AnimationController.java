/*
 * Stand-in for GeckoLib's AnimationController: each frame asks its handler what to play, then
 * plays that animation's stages one after another at its speed from the tick it was asked for,
 * looping, holding or ending each stage as its loop type says, and poses the model's bones.
 */
package software.bernie.geckolib.core.animation;

import java.util.List;
import java.util.Map;
import org.joml.Vector3d;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.model.GeoModel;

public class AnimationController<T extends GeoAnimatable> {
    private static final double DEGREES = Math.PI / 180.0;

    /** Decides each frame what the controller plays. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    private final int transitionLength;
    private final AnimationStateHandler<T> stateHandler;
    private double animationSpeed = 1.0;
    private RawAnimation requested;
    private RawAnimation currentRawAnimation;
    private Animation currentAnimation;
    private int stage;
    private double stageStart;
    private boolean finished = true;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> stateHandler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.stateHandler = stateHandler;
    }

    public String getName() { return name; }

    public void setAnimationSpeed(double speed) { this.animationSpeed = speed; }

    public double getAnimationSpeed() { return animationSpeed; }

    public void setAnimation(RawAnimation animation) { this.requested = animation; }

    /** The stage playing now, or null. */
    public Animation getCurrentAnimation() { return finished ? null : currentAnimation; }

    public void stop() {
        requested = null;
        currentRawAnimation = null;
        currentAnimation = null;
        finished = true;
    }

    /** Runs the handler and poses the bones (already at rest) for the animation clock at seekTime (ticks). */
    public void process(GeoModel<T> model, AnimationState<T> state, Map<String, GeoBone> bones, double seekTime) {
        state.withController(this);
        requested = null;
        if (stateHandler.handle(state) == PlayState.STOP || requested == null) {
            stop();
            return;
        }
        List<RawAnimation.Stage> stages = requested.getAnimationStages();
        if (stages.isEmpty()) {
            stop();
            return;
        }
        if (!requested.equals(currentRawAnimation)) {
            currentRawAnimation = requested;
            stage = 0;
            stageStart = seekTime;
            currentAnimation = model.getAnimation(state.getAnimatable(), stages.get(0).animationName());
            finished = currentAnimation == null;
        }
        if (finished) return;
        double speed = animationSpeed > 0 ? animationSpeed : 1.0;
        double elapsed = (seekTime - stageStart) * speed;
        while (elapsed >= currentAnimation.length()) {
            double length = currentAnimation.length();
            Animation.LoopType loop = stages.get(stage).loopType() == Animation.LoopType.DEFAULT
                    ? currentAnimation.loopType() : stages.get(stage).loopType();
            if (loop == Animation.LoopType.LOOP && length > 0) {
                elapsed %= length;
            } else if (stage + 1 < stages.size()) {
                Animation next = model.getAnimation(state.getAnimatable(), stages.get(stage + 1).animationName());
                if (next == null) {
                    finished = true;
                    return;
                }
                stage++;
                stageStart += length / speed;
                elapsed -= length;
                currentAnimation = next;
                continue;
            } else if (loop == Animation.LoopType.HOLD_ON_LAST_FRAME) {
                elapsed = length;
            } else {
                finished = true;
                return;
            }
            break;
        }
        pose(currentAnimation, elapsed, bones);
    }

    /** Adds the animation's values at the tick to the bones' rest pose; rotations are Bedrock degrees, x and y mirrored. */
    private static void pose(Animation animation, double tick, Map<String, GeoBone> bones) {
        for (Animation.BoneAnimation channels : animation.boneAnimations().values()) {
            GeoBone bone = bones.get(channels.boneName());
            if (bone == null) continue;
            if (!channels.rotation().isEmpty()) {
                Vector3d rotation = channels.rotation().sample(tick);
                bone.setRotX(bone.getInitialRotX() - (float) (rotation.x * DEGREES));
                bone.setRotY(bone.getInitialRotY() - (float) (rotation.y * DEGREES));
                bone.setRotZ(bone.getInitialRotZ() + (float) (rotation.z * DEGREES));
            }
            if (!channels.position().isEmpty()) {
                Vector3d position = channels.position().sample(tick);
                bone.setPosX((float) position.x);
                bone.setPosY((float) position.y);
                bone.setPosZ((float) position.z);
            }
            if (!channels.scale().isEmpty()) {
                Vector3d scale = channels.scale().sample(tick);
                bone.setScaleX((float) scale.x);
                bone.setScaleY((float) scale.y);
                bone.setScaleZ((float) scale.z);
            }
        }
    }
}
