/* Stand-in for playerAnimator's AnimationApplier: sets an animation up for a frame and writes its transforms onto model parts. */
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import net.minecraft.client.model.geom.ModelPart;

public class AnimationApplier {
    private final IAnimation animation;
    private float tickDelta;

    public AnimationApplier(IAnimation animation) {
        this.animation = animation;
    }

    public void setTickDelta(float tickDelta) {
        this.tickDelta = tickDelta;
        animation.setupAnim(tickDelta);
    }

    /** Moves and turns the part as the animation says for the body part of that name; without an animation it keeps its pose. */
    public void updatePart(String partName, ModelPart part) {
        if (!animation.isActive()) return;
        Vec3f position = animation.get3DTransform(partName, TransformType.POSITION, tickDelta, new Vec3f(part.x, part.y, part.z));
        part.setPos(position.getX(), position.getY(), position.getZ());
        Vec3f rotation = animation.get3DTransform(partName, TransformType.ROTATION, tickDelta, new Vec3f(part.xRot, part.yRot, part.zRot));
        part.setRotation(rotation.getX(), rotation.getY(), rotation.getZ());
        Vec3f scale = animation.get3DTransform(partName, TransformType.SCALE, tickDelta, new Vec3f(part.xScale, part.yScale, part.zScale));
        part.xScale = scale.getX();
        part.yScale = scale.getY();
        part.zScale = scale.getZ();
    }
}
