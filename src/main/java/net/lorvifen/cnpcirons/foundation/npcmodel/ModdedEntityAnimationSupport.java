/*
 * Reads and drives the animations of another mod's entity used as an NPC model. The editor
 * service is asked first, by name through DrmAccess, when it is present. Otherwise the entity's
 * own AnimationState fields are used, the way vanilla-style entity models animate: every such
 * field of the entity's class and its superclasses is one clip, named after the field without
 * its "AnimationState" (or "Animation" or "State") suffix and in snake case, so
 * attackAnimationState is "attack" and sonicBoomAnimationState is "sonic_boom". Playing a clip starts its state at the entity's current
 * tick and stops the others; setAnimationTick moves every running state so it appears to have
 * started that many ticks ago, which lets a preview scrub through a clip.
 */
package net.lorvifen.cnpcirons.foundation.npcmodel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.world.entity.Entity;

public final class ModdedEntityAnimationSupport {
    private static final String SERVICE = "net.lorvifen.gameeditor.npcmodel.ModdedEntityAnimationSupport";
    private static final String ANIMATION_STATE = "net.minecraft.world.entity.AnimationState";

    private ModdedEntityAnimationSupport() {}

    /** Clip names of the entity, in field declaration order, subclass fields first. */
    public static List<String> animations(Entity model) {
        if (model == null) return List.of();
        Object value = DrmAccess.call(SERVICE, "animations", model);
        if (value instanceof Collection<?> names) {
            List<String> result = new ArrayList<>();
            for (Object name : names) if (name != null) result.add(String.valueOf(name));
            return List.copyOf(result);
        }
        return List.copyOf(states(model).keySet());
    }

    /**
     * Starts the clip, matched without regard to case against the clip names, else exactly
     * against the raw field names, and stops every other state. playback and speed are applied by
     * the model's own animation code; the local states only know started and stopped.
     *
     * @return whether the entity has such a clip
     */
    public static boolean play(Entity model, String clip, String playback, double speed) {
        if (model == null || clip == null || clip.isBlank()) return false;
        if (DrmAccess.available()) {
            Object played = DrmAccess.call(SERVICE, "play", model, clip, playback, speed);
            if (played != null) return DrmAccess.yes(played);
        }
        Map<String, Object> states = states(model);
        String wanted = clip.trim();
        Object target = null;
        for (Map.Entry<String, Object> entry : states.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(wanted)) target = entry.getValue();
        }
        if (target == null) target = fieldStates(model).get(wanted);
        if (target == null) return false;
        for (Object state : states.values()) if (state != target) invoke(state, "stop");
        invoke(target, "start", model.tickCount);
        return true;
    }

    /** Makes each running state look started tick ticks before the entity's current tick. */
    public static void setAnimationTick(Entity model, int tick) {
        if (model == null) return;
        if (DrmAccess.available() && DrmAccess.type(SERVICE) != null) {
            DrmAccess.call(SERVICE, "setAnimationTick", model, tick);
            return;
        }
        for (Object state : states(model).values()) {
            if (Boolean.TRUE.equals(invoke(state, "isStarted"))) invoke(state, "start", model.tickCount - Math.max(0, tick));
        }
    }

    /** AnimationState fields by clip name. */
    private static Map<String, Object> states(Entity model) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : fieldStates(model).entrySet()) {
            result.putIfAbsent(clipName(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /** AnimationState fields by field name; empty when the game has no such type. */
    private static Map<String, Object> fieldStates(Entity model) {
        Map<String, Object> result = new LinkedHashMap<>();
        Class<?> stateType = DrmAccess.type(ANIMATION_STATE);
        if (stateType == null) return result;
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !stateType.isAssignableFrom(field.getType())) continue;
                if (!field.trySetAccessible()) continue;
                try {
                    Object state = field.get(model);
                    if (state != null) result.putIfAbsent(field.getName(), state);
                } catch (IllegalAccessException ignored) {
                    // A field that cannot be read is not offered as a clip.
                }
            }
        }
        return result;
    }

    /** attackAnimationState becomes attack, sonicBoomAnimationState becomes sonic_boom. */
    static String clipName(String field) {
        String name = field;
        for (String suffix : List.of("AnimationState", "Animation", "State")) {
            if (name.length() > suffix.length() && name.endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /** Calls a method of an AnimationState; a missing or failing method gives null. */
    private static Object invoke(Object state, String name, Object... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            for (int index = 0; index < args.length; index++) types[index] = args[index] instanceof Integer ? int.class : args[index].getClass();
            Method method = ReflectionAccess.getMethod(state.getClass(), name, types);
            return method.invoke(state, args);
        } catch (ReflectiveOperationException | RuntimeException unavailable) {
            return null;
        }
    }
}
