/* Stand-in for GeckoLib's GeoAnimatable: something animated by GeckoLib controllers, with its instance cache and clock. */
package software.bernie.geckolib.animatable;

import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);

    AnimatableInstanceCache getAnimatableInstanceCache();

    /** The animation clock in ticks for the given object (the entity being drawn, for replaced entities). */
    double getTick(Object object);

    default boolean shouldPlayAnimsWhileGamePaused() {
        return false;
    }
}
