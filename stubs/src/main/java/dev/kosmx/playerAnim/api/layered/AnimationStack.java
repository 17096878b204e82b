/* Stand-in for playerAnimator's AnimationStack: animation layers by priority; a higher layer works on what the lower ones gave. */
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AnimationStack implements IAnimation {
    private record Layer(int priority, IAnimation animation) {
    }

    private final List<Layer> layers = new ArrayList<>();

    /** Adds the layer; layers of equal priority keep the order they were added in. */
    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    @Override
    public boolean isActive() {
        for (Layer layer : layers) if (layer.animation().isActive()) return true;
        return false;
    }

    @Override
    public void tick() {
        for (Layer layer : layers) if (layer.animation().isActive()) layer.animation().tick();
    }

    @Override
    public void setupAnim(float tickDelta) {
        for (Layer layer : layers) if (layer.animation().isActive()) layer.animation().setupAnim(tickDelta);
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Vec3f value = value0;
        for (Layer layer : layers) {
            if (layer.animation().isActive()) value = layer.animation().get3DTransform(modelName, type, tickDelta, value);
        }
        return value;
    }
}
