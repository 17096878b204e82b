/*
 * Decides whether a native goal object belongs to an NPC whose AI the battlework runtime currently
 * owns, so the caller can suppress it. OWNERS maps known goal class names to the declared field
 * that holds their owner. ownerField walks up superclasses, so subclasses of these goals are
 * covered, and FIELDS caches the result for each class. shouldSuppress reads that field on the
 * goal and asks BattleworkRuntimeController.ownsNativeAi.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.world.entity.LivingEntity;

/** Reads the owning living entity from known native goals to decide whether they should be suppressed. */
public final class BattleworkNativeGoalPolicy {
    /**
     * Keys are compared with Class.getName, and each value must be a field declared in that exact
     * class.
     */
    static final Map<String, String> OWNERS = Map.ofEntries(
            Map.entry("noppes.npcs.ai.EntityAILook", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIWatchClosest", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIWander", "entity"),
            Map.entry("noppes.npcs.ai.EntityAIMovingPath", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIReturn", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIFollow", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIPanic", "entityCreature"),
            Map.entry("noppes.npcs.ai.EntityAIAvoidTarget", "npc"),
            Map.entry("noppes.npcs.ai.EntityAISprintToTarget", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIPounceTarget", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIAttackTarget", "npc"),
            Map.entry("noppes.npcs.ai.EntityAIRangedAttack", "npc"));

    /**
     * The result is cached for each class, including an empty result, so the reflection lookup
     * runs once per goal class.
     */
    private static final ClassValue<Optional<Field>> FIELDS = new ClassValue<>() {
        @Override protected Optional<Field> computeValue(Class<?> type) { return ownerField(type); }
    };

    private BattleworkNativeGoalPolicy() {}

    /**
     * The first listed class in the hierarchy decides the result: a missing, non-LivingEntity or
     * inaccessible field gives empty without searching further up.
     */
    static Optional<Field> ownerField(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            String name = OWNERS.get(c.getName());
            if (name == null) continue;
            try {
                Field field = ReflectionAccess.getDeclaredField(c, name);
                if (!LivingEntity.class.isAssignableFrom(field.getType())) return Optional.empty();
                field.setAccessible(true);
                return Optional.of(field);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * A null goal, an unlisted class, or a field value that is not a LivingEntity all return false.
     */
    public static boolean shouldSuppress(Object goal) {
        if (goal == null) return false;
        Optional<Field> field = FIELDS.get(goal.getClass());
        if (field.isEmpty()) return false;
        try {
            return field.get().get(goal) instanceof LivingEntity npc
                    && BattleworkRuntimeController.ownsNativeAi(npc);
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }
}
