/* Stand-in for GeckoLib's AnimationState: what a controller's handler sees for one frame, and where it asks for an animation. */
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final float partialTick;
    private final double frameTick;
    private AnimationController<T> controller;
    /** The animatable's animation clock (ticks) once the model handled this frame. */
    public double animationTick;

    /** frameTick is the animatable's clock at this frame, partial tick included. */
    public AnimationState(T animatable, float partialTick, double frameTick) {
        this.animatable = animatable;
        this.partialTick = partialTick;
        this.frameTick = frameTick;
    }

    public T getAnimatable() { return animatable; }

    public float getPartialTick() { return partialTick; }

    public double getFrameTick() { return frameTick; }

    public double getAnimationTick() { return animationTick; }

    public AnimationController<T> getController() { return controller; }

    void withController(AnimationController<T> controller) { this.controller = controller; }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }
}
