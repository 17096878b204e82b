/*
 * Stand-in for playerAnimator's ModifierLayer: one animation seen through a chain of modifiers
 * (the first added is outermost). Modifiers that are done leave the chain each tick.
 */
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;
import java.util.ArrayList;
import java.util.List;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public ModifierLayer() {
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
        link();
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        link();
    }

    /** Starts the new animation, fading from the one playing now when one is playing. */
    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation) {
        if (animation != null && animation.isActive()) {
            fadeModifier.setBeginAnimation(animation);
            addModifierLast(fadeModifier);
        }
        setAnimation(newAnimation);
    }

    private void link() {
        for (int i = 0; i < modifiers.size(); i++) {
            modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
        }
    }

    private IAnimation top() {
        return modifiers.isEmpty() ? animation : modifiers.get(0);
    }

    @Override
    public boolean isActive() {
        IAnimation top = top();
        return top != null && top.isActive();
    }

    @Override
    public void tick() {
        if (modifiers.removeIf(AbstractModifier::canRemove)) link();
        IAnimation top = top();
        if (top != null) top.tick();
    }

    @Override
    public void setupAnim(float tickDelta) {
        IAnimation top = top();
        if (top != null) top.setupAnim(tickDelta);
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        IAnimation top = top();
        return top == null ? value0 : top.get3DTransform(modelName, type, tickDelta, value0);
    }
}
