/* Stand-in for PlayerAnimLib's AnimationStack: animation layers by priority, applied lowest first. */
package com.zigythebird.playeranimcore.animation.layered;

import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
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

    public boolean removeLayer(IAnimation layer) {
        return layers.removeIf(entry -> entry.animation() == layer);
    }

    @Override
    public boolean isActive() {
        for (Layer layer : layers) if (layer.animation().isActive()) return true;
        return false;
    }

    @Override
    public void tick(AnimationData data) {
        for (Layer layer : List.copyOf(layers)) layer.animation().tick(data);
    }

    @Override
    public void setupAnim(AnimationData data) {
        for (Layer layer : List.copyOf(layers)) layer.animation().setupAnim(data);
    }

    @Override
    public void get3DTransform(PlayerAnimBone bone) {
        for (Layer layer : layers) if (layer.animation().isActive()) layer.animation().get3DTransform(bone);
    }
}
