/*
 * Stand-in for playerAnimator's AbstractFadeModifier: over its length in ticks, blends from the
 * animation that played before (or the unanimated pose) into the wrapped one, by an alpha of the
 * progress; it leaves its layer once the length has passed.
 */
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;

public abstract class AbstractFadeModifier extends AbstractModifier {
    protected int time;
    protected final int length;
    protected IAnimation beginAnimation;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length) {
            @Override
            protected float getAlpha(String modelName, TransformType type, float progress) {
                return ease.invoke(progress);
            }
        };
    }

    public void setBeginAnimation(IAnimation beginAnimation) { this.beginAnimation = beginAnimation; }

    protected abstract float getAlpha(String modelName, TransformType type, float progress);

    @Override
    public boolean canRemove() { return time >= length; }

    @Override
    public boolean isActive() {
        return super.isActive() || beginAnimation != null && beginAnimation.isActive();
    }

    @Override
    public void tick() {
        super.tick();
        if (beginAnimation != null && beginAnimation.isActive()) beginAnimation.tick();
        time++;
    }

    @Override
    public void setupAnim(float tickDelta) {
        super.setupAnim(tickDelta);
        if (beginAnimation != null && beginAnimation.isActive()) beginAnimation.setupAnim(tickDelta);
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        float progress = length <= 0 ? 1.0F : (time + tickDelta) / length;
        if (progress >= 1.0F) return super.get3DTransform(modelName, type, tickDelta, value0);
        float alpha = getAlpha(modelName, type, Math.max(0.0F, progress));
        Vec3f begin = beginAnimation != null && beginAnimation.isActive()
                ? beginAnimation.get3DTransform(modelName, type, tickDelta, value0) : value0;
        Vec3f end = super.isActive() ? super.get3DTransform(modelName, type, tickDelta, value0) : value0;
        return begin.scale(1.0F - alpha).add(end.scale(alpha));
    }
}
