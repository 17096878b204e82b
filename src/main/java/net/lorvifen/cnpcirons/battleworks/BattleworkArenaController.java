/*
 * Enforces the arena bounds on each tick. When the NPC leaves the arena, or its target leaves and
 * the rules ask for a reset, the battle is interrupted and the NPC drops its target. The NPC is
 * then moved to a safe spot near the arena centre and optionally fully healed. Returns true only
 * when such a reset happened.
 */
package net.lorvifen.cnpcirons.battleworks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class BattleworkArenaController {
    private BattleworkArenaController() {}

    public static boolean tick(LivingEntity npc, BattleworkDocument doc, LivingEntity target) {
        BattleworkArenaRules arena = doc.combat.arena;
        // Disabled arenas and client-side levels never reset.
        if (!arena.enabled || !(npc.level() instanceof ServerLevel level)) return false;
        boolean outside = !arena.contains(npc.getX(), npc.getY(), npc.getZ());
        boolean escaped = target != null && arena.resetWhenTargetLeaves
                && !arena.contains(target.getX(), target.getY(), target.getZ());
        if (!outside && !escaped) return false;
        Vec3 safe = BattleworkSpatialActions.findSafe(level, npc, new Vec3(arena.x, arena.y, arena.z), 4);
        // Interrupting and clearing the target happen even when no safe spot is found; teleport
        // and health restore require one.
        BattleworkRuntimeController.interrupt(npc);
        if (npc instanceof Mob mob) mob.setTarget(null);
        if (safe != null) {
            npc.teleportTo(safe.x, safe.y, safe.z);
            if (arena.restoreHealth) npc.setHealth(npc.getMaxHealth());
        }
        return true;
    }
}
