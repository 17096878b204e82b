/*
 * Stand-in for GeckoLib's AnimatableManager: the controllers an animatable registered, by name,
 * and when its animations started and were last updated (in ticks; -1 before the first frame).
 */
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();
    private double firstTickTime = -1;
    private double lastUpdateTime;

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(
                controller -> controllers.put(controller.getName(), (AnimationController<T>) controller)));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return controllers; }

    public double getFirstTickTime() { return firstTickTime; }

    public void startedAt(double tick) { firstTickTime = tick; }

    public double getLastUpdateTime() { return lastUpdateTime; }

    public void updatedAt(double tick) { lastUpdateTime = tick; }

    public boolean isFirstTick() { return firstTickTime < 0; }

    /** What registerControllers adds the animatable's controllers through. */
    public static final class ControllerRegistrar {
        private final java.util.function.Consumer<AnimationController<?>> sink;

        ControllerRegistrar(java.util.function.Consumer<AnimationController<?>> sink) {
            this.sink = sink;
        }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) sink.accept(controller);
            return this;
        }
    }
}
