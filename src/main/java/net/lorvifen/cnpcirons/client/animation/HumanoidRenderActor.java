package net.lorvifen.cnpcirons.client.animation;

import net.minecraft.world.entity.LivingEntity;

/**
 * Actor reference attached to humanoid render states.
 */
public interface HumanoidRenderActor {
    /** @return actor whose animation state owns this model state */
    LivingEntity battleworks$actor();
    /** @return renderer partial tick */
    float battleworks$partial();
    /** Stores the actor and partial tick. */
    void battleworks$actor(LivingEntity actor, float partial);
}
