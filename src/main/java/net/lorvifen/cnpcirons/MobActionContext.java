/*
 * Immutable record grouping an NPC, its target, a profile, one of its patterns and a game tick.
 */
package net.lorvifen.cnpcirons;

public record MobActionContext(
        net.minecraft.world.entity.LivingEntity npc,
        net.minecraft.world.entity.LivingEntity target,
        MobProfileDocument profile,
        MobProfileDocument.MobPattern pattern,
        int gameTick
) {
}
