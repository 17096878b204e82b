/*
 * Tracks non-living entities spawned while an NPC casts, so they can later be discarded as that
 * caster's effects. Each cast or script tick sets a thread-local caster around the call. The join
 * handler credits that caster with any entity that joins during this window. cancel() stops the
 * caster's script spells and discards every tracked entity that is still present.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.lorvifen.cnpcirons.fabric.FabricEvents;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillContext;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillDefinition;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillProvider;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillRegistry;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class BattleworkOwnedSkillRuntime {
    /**
     * Set only for the duration of a cast or script tick and always cleared in finally, so joins
     * outside those calls are ignored.
     */
    private static final ThreadLocal<LivingEntity> CURRENT = new ThreadLocal<>();
    private static final Map<UUID, Map<UUID, Entity>> OWNED = new ConcurrentHashMap<>();

    private BattleworkOwnedSkillRuntime() {}

    public static void onEntityJoin(FabricEvents.EntityJoinLevelEvent event) {
        LivingEntity caster = CURRENT.get();
        Entity entity = event == null ? null : event.getEntity();
        // Living entities and the caster itself are never recorded, so summoned mobs survive
        // cancel().
        if (caster == null || entity == null || entity == caster || entity instanceof LivingEntity) return;
        Map<UUID, Entity> effects = OWNED.computeIfAbsent(caster.getUUID(), ignored -> new ConcurrentHashMap<>());
        // Dead entries are pruned before the 512 cap is checked; once the cap is reached, new
        // entities go untracked.
        effects.values().removeIf(value -> value == null || value.isRemoved());
        if (effects.size() < 512) effects.put(entity.getUUID(), entity);
    }

    static NpcSkillResult useDirection(LivingEntity caster, String id, Vec3 direction, int level,
                                       Map<String, String> options) {
        if (caster == null || !(caster.level() instanceof ServerLevel server)) return NpcSkillResult.failure(
            NpcSkillResult.Status.INVALID_CASTER, id, "A server caster is required.");
        NpcSkillProvider provider = NpcSkillRegistry.providerForSkill(id);
        NpcSkillDefinition definition = NpcSkillRegistry.definition(id);
        if (provider == null || definition == null || !NpcSkillRegistry.safelyAvailable(provider))
            return NpcSkillResult.failure(NpcSkillResult.Status.PROVIDER_UNAVAILABLE, id,
                "Skill provider is unavailable.");
        // The length is floored at 1.0e-6, so a zero vector avoids division by zero and aims at
        // the eye itself. Example: (3,0,4) has length 5, and with no positive maxRange the
        // distance is 32, so the aim point is offset 19.2 in x and 25.6 in z.
        double length = Math.max(1.0e-6, Math.sqrt(direction.x() * direction.x()
            + direction.y() * direction.y() + direction.z() * direction.z()));
        double distance = definition.maxRange() > 0 ? definition.maxRange() : 32.0;
        Vec3 eye = caster.getEyePosition(1.0f);
        Vec3 aim = new Vec3(eye.x() + direction.x() / length * distance,
            eye.y() + direction.y() / length * distance, eye.z() + direction.z() / length * distance);
        CURRENT.set(caster);
        try {
            NpcSkillResult result = provider.use(new NpcSkillContext(server, caster, null, definition,
                level, options, aim));
            return result == null ? NpcSkillResult.failure(NpcSkillResult.Status.ERROR, id, "Provider returned no result.") : result;
        } catch (RuntimeException | LinkageError error) {
            return NpcSkillResult.failure(NpcSkillResult.Status.ERROR, id,
                error.getClass().getSimpleName() + ": " + error.getMessage());
        } finally {
            CURRENT.remove();
        }
    }

    static NpcSkillResult useScriptDirection(LivingEntity caster, String id, Vec3 direction,
                                             int level, boolean force) {
        CURRENT.set(caster);
        try {
            return BattleworkScriptSpellBridge.use(caster, id, direction, level, force);
        } finally {
            CURRENT.remove();
        }
    }

    static void tickScripts(LivingEntity caster) {
        CURRENT.set(caster);
        try {
            BattleworkScriptSpellBridge.tick(caster);
        } finally {
            CURRENT.remove();
        }
    }

    public static int cancel(LivingEntity caster) {
        if (caster == null) return 0;
        // Script spells are cancelled even when no effects were tracked; the count covers only
        // entities actually discarded.
        BattleworkScriptSpellBridge.cancel(caster);
        Map<UUID, Entity> effects = OWNED.remove(caster.getUUID());
        if (effects == null) return 0;
        int count = 0;
        for (Entity entity : effects.values()) {
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
                count += 1;
            }
        }
        return count;
    }
}
