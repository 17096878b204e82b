/* Stand-in for PlayerAnimLib's HumanoidAnimationController: a controller for the humanoid bones, with each bone's pivot (1/16 blocks, Bedrock axes). */
package com.zigythebird.playeranimcore.animation;

import com.zigythebird.playeranimcore.molang.MolangLoader;
import java.util.Map;
import java.util.function.Function;
import org.joml.Vector3f;

public class HumanoidAnimationController extends AnimationController {
    public static final Map<String, Vector3f> BONE_POSITIONS = Map.of(
            "head", new Vector3f(0, 24, 0),
            "torso", new Vector3f(0, 24, 0),
            "right_arm", new Vector3f(-5, 22, 0),
            "left_arm", new Vector3f(5, 22, 0),
            "right_leg", new Vector3f(-1.9F, 12, 0),
            "left_leg", new Vector3f(1.9F, 12, 0));

    public HumanoidAnimationController(AnimationStateHandler stateHandler, Function<AnimationController, MolangLoader.MolangEngine> molangRuntime) {
        super(stateHandler, molangRuntime);
    }
}
