/* Stand-in for PlayerAnimLib's IAnimation: a layer of animation: ticked, set up per frame, and applied to bones. */
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;

public interface IAnimation {
    boolean isActive();

    void tick(AnimationData data);

    void setupAnim(AnimationData data);

    /** Changes the bone's transform by what this layer plays for a bone of that name. */
    void get3DTransform(PlayerAnimBone bone);
}
