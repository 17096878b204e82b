/*
 * Stand-in for PlayerAnimLib's AnimationController: a layer that plays one animation at a time.
 * A triggered animation plays until it ends or the controller stops; otherwise the state handler
 * is asked each tick what to play. Time advances by the animation speed each tick; a looping
 * animation wraps, a held one stops at its last frame, another ends. Applied to a bone it adds
 * its rotation (Bedrock degrees, x and y mirrored) and offset, and multiplies its scale.
 */
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;
import com.zigythebird.playeranimcore.molang.MolangLoader;
import java.util.function.Consumer;
import java.util.function.Function;
import org.joml.Vector3f;

public class AnimationController implements IAnimation {
    private static final float DEGREES = (float) (Math.PI / 180.0);

    /** Decides each tick what an untriggered controller plays; setter takes the animation to play. */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(AnimationController controller, AnimationData data, Consumer<Animation> setter);
    }

    private final AnimationStateHandler stateHandler;
    private final MolangLoader.MolangEngine molang;
    private Animation triggered;
    private Animation current;
    private float time;
    private float partialTick;

    public AnimationController(AnimationStateHandler stateHandler, Function<AnimationController, MolangLoader.MolangEngine> molangRuntime) {
        this.stateHandler = stateHandler;
        this.molang = molangRuntime.apply(this);
    }

    /** Ticks per game tick the animation moves on. */
    public float getAnimationSpeed() {
        return 1.0F;
    }

    /** Ticks into the playing animation at this frame. */
    public float getAnimationTime() {
        return current == null ? 0 : clamp(time + partialTick * getAnimationSpeed());
    }

    public void triggerAnimation(Animation animation) {
        triggered = animation;
        play(animation);
    }

    public void stop() {
        triggered = null;
        current = null;
    }

    private void play(Animation animation) {
        if (animation != current) time = 0;
        current = animation;
    }

    @Override
    public boolean isActive() {
        return current != null;
    }

    @Override
    public void tick(AnimationData data) {
        if (triggered == null) {
            Animation[] requested = new Animation[1];
            if (stateHandler.handle(this, data, animation -> requested[0] = animation) == PlayState.STOP || requested[0] == null) {
                current = null;
                return;
            }
            play(requested[0]);
        }
        if (current == null) return;
        time += getAnimationSpeed();
        if (time >= current.length()) {
            switch (current.loopType()) {
                case LOOP -> time = current.length() > 0 ? time % current.length() : 0;
                case HOLD_ON_LAST_FRAME -> time = current.length();
                case PLAY_ONCE -> stop();
            }
        }
    }

    @Override
    public void setupAnim(AnimationData data) {
        partialTick = data.partialTick();
    }

    private float clamp(float at) {
        if (current.loopType() == Animation.LoopType.LOOP && current.length() > 0) return at % current.length();
        return Math.min(at, current.length());
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        if (current == null) return;
        Animation.BoneAnimation animation = current.boneAnimations().get(bone.getName());
        if (animation == null) return;
        float at = getAnimationTime();
        if (!animation.rotation().isEmpty()) {
            Vector3f rotation = animation.rotation().sample(at, molang);
            bone.setRotX(bone.getRotX() - rotation.x * DEGREES);
            bone.setRotY(bone.getRotY() - rotation.y * DEGREES);
            bone.setRotZ(bone.getRotZ() + rotation.z * DEGREES);
        }
        if (!animation.position().isEmpty()) {
            Vector3f position = animation.position().sample(at, molang);
            bone.setPosX(bone.getPosX() - position.x);
            bone.setPosY(bone.getPosY() + position.y);
            bone.setPosZ(bone.getPosZ() + position.z);
        }
        if (!animation.scale().isEmpty()) {
            Vector3f scale = animation.scale().sample(at, molang);
            bone.setScaleX(bone.getScaleX() * scale.x);
            bone.setScaleY(bone.getScaleY() * scale.y);
            bone.setScaleZ(bone.getScaleZ() * scale.z);
        }
    }
}
