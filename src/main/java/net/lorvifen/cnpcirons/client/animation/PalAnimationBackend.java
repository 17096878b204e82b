/*
 * Adapts one AnimationStack from the PlayerAnimLib core to the HumanoidAnimationBackend contract.
 * start adds a single controller layer the first time and triggers a clip on it, tick advances the
 * stack, and setup samples it at a partial tick before apply copies each bone's transform onto a
 * vanilla ModelPart. stop removes the layer, so the next start builds a new one.
 */
package net.lorvifen.cnpcirons.client.animation;

import com.zigythebird.playeranim.util.RenderUtil;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.HumanoidAnimationController;
import com.zigythebird.playeranimcore.animation.layered.AnimationStack;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;
import com.zigythebird.playeranimcore.molang.MolangLoader;

import net.minecraft.client.model.geom.ModelPart;

/**
 * PlayerAnimLib humanoid animation backend.
 */
public final class PalAnimationBackend implements HumanoidAnimationBackend {
    private final AnimationStack stack = new AnimationStack();
    /**
     * Created on the first successful start and cleared by stop; null means this backend has no
     * layer on the stack.
     */
    private Controller controller;
    private AnimationData data = new AnimationData(0, 0, false);

    @Override
    public Object stack() { return stack; }

    @Override
    public boolean start(Object source, float speed) {
        // Non-Animation sources are refused before any layer is created.
        if (!(source instanceof Animation animation)) return false;
        if (controller == null) {
            controller = new Controller();
            // Added once at priority 4500 and reused for later clips; only the speed and the
            // triggered clip change.
            stack.addAnimLayer(4500, controller);
        }
        controller.speed = speed;
        controller.triggerAnimation(animation);
        return true;
    }

    @Override
    public void tick() { stack.tick(new AnimationData(0, 0, false)); }
    @Override
    public void setup(float partial) {
        data = new AnimationData(0, partial, false);
        stack.setupAnim(data);
    }

    @Override
    public void apply(String bone, Object source) {
        var part = (ModelPart) source;
        // Names the library already knows pass through unchanged. Others are converted, so
        // rightArm becomes right_arm, while head or torso come through the replacements unchanged.
        var name = HumanoidAnimationController.BONE_POSITIONS.containsKey(bone) ? bone
                : bone.replace("Arm", "_arm").replace("Leg", "_leg");
        var playerBone = new PlayerAnimBone(name);
        // The part's vanilla pose seeds the bone, the stack adds its transform, and the result is
        // written back relative to the part's initial pose.
        RenderUtil.copyVanillaPart(part, playerBone);
        stack.get3DTransform(playerBone);
        RenderUtil.translatePartToBone(part, playerBone, part.getInitialPose());
    }

    @Override
    public boolean active() { return stack.isActive(); }
    @Override
    public void stop() {
        if (controller != null) {
            controller.stop();
            stack.removeLayer(controller);
            controller = null;
        }
    }

    /** Plays one triggered animation at a configurable speed. */
    private static final class Controller extends HumanoidAnimationController {
        float speed = 1;
        /**
         * The state handler always answers PlayState.STOP; clips reach this controller only
         * through triggerAnimation.
         */
        Controller() { super((entry, state, controller) -> PlayState.STOP,
                MolangLoader::createNewEngine); }
        @Override
        public float getAnimationSpeed() { return speed; }
    }
}
