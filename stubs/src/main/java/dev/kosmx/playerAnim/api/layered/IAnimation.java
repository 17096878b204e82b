/* Stand-in for playerAnimator's IAnimation: something that moves body parts: ticked, set up per frame and asked for transforms. */
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

public interface IAnimation {
    boolean isActive();

    void tick();

    void setupAnim(float tickDelta);

    /** The part's transform of that type, given what it would be without this animation (value0). */
    Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0);
}
