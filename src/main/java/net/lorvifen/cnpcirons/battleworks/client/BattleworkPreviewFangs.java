/*
 * Evoker fangs for the preview, whose bite animation follows the age field set from outside.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.minecraft.world.entity.projectile.EvokerFangs;
import net.minecraft.world.level.Level;

final class BattleworkPreviewFangs extends EvokerFangs {
    double age;

    BattleworkPreviewFangs(Level level) {
        super(level, 0, 0, 0, 0, 0, null);
    }

    @Override
    public float getAnimationProgress(float partialTick) {
        // Age runs over 20 ticks, so an age of 10 gives 0.5; values below 0 or above 20 clamp to 0
        // or 1.
        return (float) Math.max(0, Math.min(1, age / 20));
    }
}
