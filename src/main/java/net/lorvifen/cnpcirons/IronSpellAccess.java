/*
 * Reaches Iron's Spellbooks entirely through reflection: its classes are named only as strings, so
 * this class loads even when that library is absent. available() probes for the registry and
 * magic-data classes. Every other entry point resolves classes by name and sends each invocation
 * through call(), which picks a public method by name, arity and argument fit. Spell and Data wrap
 * the library's raw objects and unwrap them again when they are passed back, so hooks receive the
 * real magic-data object.
 */
package net.lorvifen.cnpcirons;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class IronSpellAccess {
    private static final String REGISTRY =
            "io.redspace.ironsspellbooks.api.registry.SpellRegistry";

    private IronSpellAccess() {
    }

    public static boolean available() {
        // LinkageError is caught too, so a class that is present but fails to link also counts as
        // unavailable.
        try {
            Class.forName(REGISTRY);
            Class.forName("io.redspace.ironsspellbooks.api.magic.MagicData");
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Turns a missing class into IllegalStateException, so every accessor below fails loudly when
     * the library is absent.
     */
    private static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Iron's Spellbooks API unavailable: " + name, e);
        }
    }

    /**
     * A Class owner means a static call on that class; any other owner means an instance call on
     * its runtime class. Only public methods, inherited ones included, are searched, and exactly
     * one must fit.
     */
    public static Object call(Object owner, String name, Object... args) {
        Class<?> cls = owner instanceof Class<?> c ? c : owner.getClass();
        Method selected = null;
        for (Method method : cls.getMethods()) {
            if (!method.getName().equals(name)
                    || method.getParameterCount() != args.length) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length; i++) {
                Class<?> p = parameters[i];
                // Arguments arrive boxed, so primitive parameters are mapped to their wrapper for
                // the isInstance test; short, byte and char stay primitive, so a non-null argument
                // never fits them.
                if (p.isPrimitive()) {
                    p = p == int.class ? Integer.class
                            : p == float.class ? Float.class
                            : p == double.class ? Double.class
                            : p == boolean.class ? Boolean.class
                            : p == long.class ? Long.class : p;
                }
                // A null argument matches every parameter type, so a null can make two overloads
                // fit at once.
                if (args[i] != null && !p.isInstance(args[i])) {
                    fits = false;
                    break;
                }
            }
            if (fits) {
                // Two fitting overloads are refused rather than one being picked, e.g.
                // getSpell(String) beside getSpell(Object) would both accept a String id.
                if (selected != null) {
                    throw new IllegalStateException(
                            "Ambiguous Iron's Spellbooks API: " + cls.getName() + "." + name);
                }
                selected = method;
            }
        }
        if (selected == null) {
            throw new IllegalStateException(
                    "Incompatible Iron's Spellbooks API: " + cls.getName() + "." + name);
        }
        try {
            // Static targets are invoked with a null receiver.
            return selected.invoke(owner instanceof Class<?> ? null : owner, args);
        } catch (ReflectiveOperationException e) {
            // The target's own exception becomes the cause, so traces show the library's failure
            // rather than the reflection wrapper.
            throw new IllegalStateException(
                    "Iron's Spellbooks call failed: " + name,
                    e instanceof InvocationTargetException wrapped ? wrapped.getCause() : e);
        }
    }

    /**
     * The raw cast lets Enum.valueOf take a class known only at runtime; the result is the MOB
     * constant of the library's cast-source enum.
     */
    public static Object mobSource() {
        return Enum.valueOf((Class) type("io.redspace.ironsspellbooks.api.spells.CastSource"), "MOB");
    }

    /**
     * A null registry result maps to null; the none spell is not filtered here.
     */
    public static Spell spell(String id) {
        Object value = call(type(REGISTRY), "getSpell", id);
        return value == null ? null : new Spell(value);
    }

    /**
     * Null entries are dropped; Stream.toList returns an unmodifiable list.
     */
    public static List<Spell> spells() {
        return ((Collection<?>) call(type(REGISTRY), "getEnabledSpells")).stream()
                .filter(Objects::nonNull)
                .map(Spell::new)
                .toList();
    }

    /**
     * Wraps whatever getPlayerMagicData returns for the entity, with no null check.
     */
    public static Data data(LivingEntity entity) {
        return new Data(call(type("io.redspace.ironsspellbooks.api.magic.MagicData"),
                "getPlayerMagicData", entity));
    }

    /**
     * Each accessor is a reflective call on the wrapped object, so a renamed or retyped library
     * method surfaces as IllegalStateException at call time.
     */
    public record Spell(Object value) {
        public String getSpellId() {
            return (String) call(value, "getSpellId");
        }

        public int getMaxLevel() {
            return ((Number) call(value, "getMaxLevel")).intValue();
        }

        /**
         * Boolean.TRUE.equals turns a null result into false instead of an unboxing error.
         */
        public boolean isEnabled() {
            return Boolean.TRUE.equals(call(value, "isEnabled"));
        }

        public int getEffectiveCastTime(int level, LivingEntity npc) {
            return ((Number) call(value, "getEffectiveCastTime", level, npc)).intValue();
        }

        public Component getDisplayName(LivingEntity npc) {
            return (Component) call(value, "getDisplayName", npc);
        }

        /**
         * Data is unwrapped to its raw object to match the library signature; rank arrives boxed
         * as Integer and matches an int parameter.
         */
        public boolean checkPreCastConditions(Level level, int rank, LivingEntity npc,
                                              Data data) {
            return Boolean.TRUE.equals(call(value, "checkPreCastConditions",
                    level, rank, npc, data.value()));
        }

        public void onServerPreCast(Level level, int rank, LivingEntity npc, Data data) {
            call(value, "onServerPreCast", level, rank, npc, data.value());
        }

        public void onServerCastTick(Level level, int rank, LivingEntity npc, Data data) {
            call(value, "onServerCastTick", level, rank, npc, data.value());
        }

        public void onCast(Level level, int rank, LivingEntity npc, Object source, Data data) {
            call(value, "onCast", level, rank, npc, source, data.value());
        }

        public void onServerCastComplete(Level level, int rank, LivingEntity npc, Data data,
                                         boolean cancelled) {
            call(value, "onServerCastComplete", level, rank, npc, data.value(), cancelled);
        }

        /**
         * Empty when the spell has no start-animation holder or the holder's public isPass field
         * is true; otherwise the holder's player animation, mapped to a string. A missing isPass
         * field becomes IllegalStateException.
         */
        @SuppressWarnings("unchecked")
        public Optional<String> startClip() {
            Object holder = call(value, "getCastStartAnimation");
            if (holder == null) {
                return Optional.empty();
            }
            try {
                if (holder.getClass().getField("isPass").getBoolean(holder)) {
                    return Optional.empty();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Iron animation contract changed", e);
            }
            return ((Optional<Object>) call(holder, "getForPlayer"))
                    .map(Object::toString);
        }
    }

    /**
     * initiateCast passes the wrapped Spell back as its raw object, so both wrappers must come
     * from this class.
     */
    public record Data(Object value) {
        public boolean isCasting() {
            return Boolean.TRUE.equals(call(value, "isCasting"));
        }

        public void resetCastingState() {
            call(value, "resetCastingState");
        }

        public void handleCastDuration() {
            call(value, "handleCastDuration");
        }

        public void initiateCast(Spell spell, int level, int ticks, Object source,
                                 String castingEquipment) {
            call(value, "initiateCast", spell.value(), level, ticks, source, castingEquipment);
        }
    }
}
