/*
 * Attaches a weakly held LivingEntity and a partial tick value to every LivingEntityRenderState.
 * Both are set together and read back through HumanoidRenderActor.
 */
package net.lorvifen.cnpcirons.mixin.client;

import java.lang.ref.WeakReference;

import net.lorvifen.cnpcirons.client.animation.HumanoidRenderActor;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = LivingEntityRenderState.class, remap = false)
public abstract class BattleworkHumanoidRenderStateMixin implements HumanoidRenderActor {
    /**
     * Holding the entity weakly keeps the render state from keeping it alive; starting with an
     * empty reference makes the getter return null until an actor is set.
     */
    @Unique private WeakReference<LivingEntity> battleworks$actor = new WeakReference<>(null);
    @Unique private float battleworks$partial;

    @Override public LivingEntity battleworks$actor() { return battleworks$actor.get(); }
    @Override public float battleworks$partial() { return battleworks$partial; }

    @Override
    public void battleworks$actor(LivingEntity actor, float partial) {
        battleworks$actor = new WeakReference<>(actor);
        battleworks$partial = partial;
    }
}
