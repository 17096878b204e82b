/* Stand-in for playerAnimator's AbstractModifier: wraps the next animation of a modifier layer and changes how it plays. */
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public abstract class AbstractModifier implements IAnimation {
    protected IAnimation anim;

    public void setAnim(IAnimation anim) { this.anim = anim; }

    /** True once the modifier has done its work and can leave its layer. */
    public boolean canRemove() { return false; }

    @Override
    public boolean isActive() { return anim != null && anim.isActive(); }

    @Override
    public void tick() {
        if (anim != null) anim.tick();
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (anim != null) anim.setupAnim(tickDelta);
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return anim == null ? value0 : anim.get3DTransform(modelName, type, tickDelta, value0);
    }
}
