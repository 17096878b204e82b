/*
 * Chooses which pattern flow an NPC runs next by testing each flow's event condition against the
 * NPC and its target. After clamping the manager, flows are scanned in list order. The first
 * non-general flow whose condition holds wins, and the first "general" flow is held back as a
 * fallback. Each instance remembers each NPC's last main-hand item, so a weapon-change event
 * compares against the previous check; clear forgets that for one NPC.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

final class MobPatternFlowEventMatcher {
    /**
     * Item id seen at the last weapon-change check, per NPC; weak keys let unloaded entities drop
     * out.
     */
    private final Map<LivingEntity, String> lastMainHandItem = new WeakHashMap<>();

    void clear(LivingEntity npc) {
        if (npc != null) {
            lastMainHandItem.remove(npc);
        }
    }

    MobProfileDocument.PatternFlowPlan select(LivingEntity npc, LivingEntity target, MobProfileDocument profile) {
        if (profile == null || profile.patternManager == null) {
            return null;
        }
        profile.patternManager.clamp();
        MobProfileDocument.PatternFlowPlan fallback = null;
        for (MobProfileDocument.PatternFlowPlan flow : profile.patternManager.flows) {
            // Flows without steps are never chosen, not even as the fallback.
            if (flow == null || flow.steps == null || flow.steps.isEmpty()) {
                continue;
            }
            // Only the first general flow is kept; later general flows are skipped entirely.
            if ("general".equals(clean(flow.eventType))) {
                if (fallback == null) {
                    fallback = flow;
                }
                continue;
            }
            if (passes(npc, target, profile, flow)) {
                return flow;
            }
        }
        // passes always returns true for "general", so this returns the fallback whenever one
        // exists.
        return fallback != null && passes(npc, target, profile, fallback) ? fallback : null;
    }

    private boolean passes(LivingEntity npc, LivingEntity target, MobProfileDocument profile,
            MobProfileDocument.PatternFlowPlan flow) {
        // Types are only trimmed, not lower-cased, so "General" does not count as a fallback and
        // is matched as an unknown type.
        String type = clean(flow.eventType);
        // A blank type always passes but, unlike "general", is taken at its place in the list.
        if (type.isBlank() || "general".equals(type)) {
            return true;
        }
        if ("self_health_below".equals(type)) {
            // Inclusive: 30% health matches eventPercent 30.
            return healthPercent(npc) <= flow.eventPercent;
        }
        if ("target_health_below".equals(type)) {
            // A null target reads as 0%, so this event always matches when there is no target.
            return healthPercent(target) <= flow.eventPercent;
        }
        if ("self_has_tag".equals(type)) {
            // Checks the entity's scoreboard tags read by reflection; a blank eventTag never
            // matches.
            return !clean(flow.eventTag).isBlank() && hasAnyEntityTag(npc, List.of(clean(flow.eventTag)));
        }
        if ("target_has_tag".equals(type)) {
            return !clean(flow.eventTag).isBlank() && hasAnyEntityTag(target, List.of(clean(flow.eventTag)));
        }
        if ("npc_weapon_changed".equals(type)) {
            // Checking also records the current item, so within one selection only the first
            // weapon-change flow that asks sees a given change.
            return npcMainHandChanged(npc, clean(flow.eventItemId));
        }
        // Unknown types pass.
        return true;
    }

    private boolean npcMainHandChanged(LivingEntity npc, String requiredItemId) {
        if (npc == null) {
            return false;
        }
        String current = mainHandItemId(npc);
        // The first sighting only records the id and reports no change. An empty hand is stored as
        // a blank id, so drawing any weapon from an empty hand counts as a change.
        String previous = lastMainHandItem.put(npc, current);
        if (previous == null || previous.equals(current)) {
            return false;
        }
        String required = clean(requiredItemId);
        // A blank required id accepts any new item, including switching to an empty hand.
        return required.isBlank() || required.equals(current);
    }

    private static String mainHandItemId(LivingEntity entity) {
        try {
            ItemStack stack = entity.getMainHandItem();
            if (stack == null || stack.isEmpty()) {
                return "";
            }
            // Registry id in namespace:path form; any lookup failure reads as blank.
            Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            return id == null ? "" : id.toString();
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static double healthPercent(LivingEntity entity) {
        if (entity == null) {
            return 0.0D;
        }
        try {
            float maxHealth = Math.max(1.0F, entity.getMaxHealth());
            return Math.max(0.0D, Math.min(100.0D, entity.getHealth() / maxHealth * 100.0D));
        } catch (Throwable ignored) {
            // Failures read as full health, so health-below events do not fire on error, unlike
            // the null case, which reads as 0%.
            return 100.0D;
        }
    }

    private static boolean hasAnyEntityTag(Entity entity, List<String> desiredTags) {
        if (entity == null || desiredTags == null || desiredTags.isEmpty()) {
            return false;
        }
        Set<String> tags = entityTags(entity);
        if (tags.isEmpty()) {
            return false;
        }
        for (String desired : desiredTags) {
            String clean = clean(desired);
            if (!clean.isBlank() && tags.contains(clean)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops non-String and blank entries; a result that is not a Set gives an empty set.
     */
    private static Set<String> entityTags(Entity entity) {
        Object value = callNoArg(entity, "getTags");
        if (value instanceof Set<?> rawTags) {
            Set<String> tags = new LinkedHashSet<>();
            for (Object rawTag : rawTags) {
                if (rawTag instanceof String tag && !tag.isBlank()) {
                    tags.add(tag);
                }
            }
            return tags;
        }
        return Set.of();
    }

    /**
     * Walks up the class hierarchy until a class declares the no-argument method. Any failure,
     * including the method itself throwing, moves on to the superclass, and null is returned if no
     * class succeeds.
     */
    private static Object callNoArg(Object target, String methodName) {
        if (target == null || methodName == null) {
            return null;
        }
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = ReflectionAccess.getDeclaredMethod(type, methodName);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (Throwable ignored) {
                type = type.getSuperclass();
            }
        }
        return null;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
