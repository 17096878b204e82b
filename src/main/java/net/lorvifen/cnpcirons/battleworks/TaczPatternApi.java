/*
 * Wraps TaCZ's gun API behind reflection, so the rest of the code can read, list and build
 * single-round gun stacks and drive an entity's gun operator without linking against TaCZ. Every
 * class and method handle is looked up once, when the class loads; if any required one is missing,
 * discover yields null and get() reports the feature as unavailable. identify turns a stack into a
 * TaczPatternGun, resolves checks that such a definition still matches the loaded gun data, and
 * createStack rebuilds a stack from it; all three are gated by singleRoundMode. catalog and
 * createStack share make as their single builder path. The operator methods equip a stack and aim
 * it, fire, count rounds and restore the entity's own item.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7225;
import net.minecraft.class_7923;

/** The single reflective boundary around TaCZ's Java stack-and-catalog model. */
public final class TaczPatternApi {
    /**
     * Built once during static initialisation; a failed lookup leaves it null for the life of the
     * class rather than retrying.
     */
    private static final TaczPatternApi API = discover();

    /**
     * Instance initialisers run in declaration order, so each type field must stay above the
     * method fields that use it; moved below them, it would still be null when method() reads it.
     */
    private final Class<?> gun = type("api.item.IGun");
    private final Class<?> mode = type("api.item.gun.FireMode");
    private final Class<?> attachment = type("api.item.attachment.AttachmentType");
    private final Method gunId = method(gun, "getGunId", class_1799.class);
    private final Method displayId = method(gun, "getGunDisplayId", class_1799.class);
    private final Method setDisplayId = method(gun, "setGunDisplayId", class_1799.class, class_2960.class);
    private final Method attachmentId = method(gun, "getAttachmentId", class_1799.class, attachment);
    private final Method getAmmo = method(gun, "getCurrentAmmoCount", class_1799.class);
    private final Method chambered = method(gun, "hasBulletInBarrel", class_1799.class);
    private final Method inventoryAmmo = method(gun, "useInventoryAmmo", class_1799.class);
    private final Method rpm = method(gun, "getRPM", class_1799.class);
    private final Class<?> timeless = type("api.TimelessAPI");
    private final Method common = method(timeless, "getCommonGunIndex", class_2960.class);
    private final Method commonAttachment = method(timeless, "getCommonAttachmentIndex", class_2960.class);
    private final Method catalog = method(timeless, "getAllCommonGunIndex");
    private final Method gunData = method(type("resource.index.CommonGunIndex"), "getGunData");
    private final Class<?> data = type("resource.pojo.data.gun.GunData");
    private final Method fireModes = method(data, "getFireModeSet");
    private final Method charge = method(data, "getChargeData", mode);
    private final Method capacity = method(data, "getAmmoAmount");
    private final Method bolt = method(data, "getBolt");
    private final Class<?> builder = type("api.item.builder.GunItemBuilder");
    private final Method create = method(builder, "create");
    private final Method setId = method(builder, "setId", class_2960.class);
    private final Method setMode = method(builder, "setFireMode", mode);
    private final Method setRounds = method(builder, "setAmmoCount", int.class);
    private final Method setChambered = method(builder, "setAmmoInBarrel", boolean.class);
    private final Method putAttachment = method(builder, "putAttachment", attachment, class_2960.class);
    /**
     * Optional handles are null when this TaCZ build lacks the overload; callers test for null
     * instead of failing discovery.
     */
    private final Method buildWithRegistry = optional(builder, "build", class_7225.class_7874.class);
    private final Method build = method(builder, "build");
    private final Class<?> operator = type("api.entity.IGunOperator");
    private final Method fromEntity = method(operator, "fromLivingEntity", class_1309.class);
    private final Method draw = method(operator, "draw", Supplier.class);
    private final Method aim = method(operator, "aim", boolean.class);
    private final Method shoot = method(operator, "shoot", Supplier.class, Supplier.class);
    private final Method clearSprint = optional(operator, "sprint", boolean.class);
    /**
     * Only the method is optional here: type() still throws if the manager class itself is absent,
     * which makes discover return null.
     */
    private final Method attachmentsChanged = optional(type("resource.modifier.AttachmentPropertyManager"),
        "postChangeEvent", class_1309.class, class_1799.class);

    /** Returns the API discovered at class load; null when TaCZ is unavailable, which disables pattern support. */
    public static TaczPatternApi get() {
        return API;
    }

    /**
     * Both missing classes or methods (IllegalStateException) and link failures are caught, so an
     * absent or mismatched TaCZ disables the API instead of failing class loading.
     */
    private static TaczPatternApi discover() {
        try {
            return new TaczPatternApi();
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /** Reads the pattern represented by one single-round gun stack, or null when it is not usable. */
    public TaczPatternGun identify(class_1799 stack) {
        if (!gun.isInstance(stack.method_7909())) return null;
        try {
            TaczPatternGun definition = new TaczPatternGun();
            definition.itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
            definition.gunId = invoke(gunId, stack.method_7909(), stack).toString();
            // data returns null for an unknown gun id, and singleRoundMode maps null to null, so
            // unknown guns fall out on the next line.
            Object properties = data(id(definition.gunId));
            if (singleRoundMode(properties) == null) return null;
            // Guns that draw ammunition from the inventory are not supported.
            if (Boolean.TRUE.equals(invoke(inventoryAmmo, stack.method_7909(), stack))) return null;
            Object display = invoke(displayId, stack.method_7909(), stack);
            // displayId is recorded only when it differs from the gun id, so a stack showing its
            // default look stores nothing extra.
            if (display != null && !display.toString().equals(definition.gunId)) definition.displayId = display.toString();
            // Every attachment slot is probed, and only ids the common attachment index still
            // knows are kept; unknown ones are silently dropped rather than rejecting the stack.
            for (Object slot : attachment.getEnumConstants()) {
                Object installed = invoke(attachmentId, stack.method_7909(), stack, slot);
                if (installed instanceof class_2960 key && exists(commonAttachment, key)) {
                    definition.attachments.put(enumName(slot), key.toString());
                }
            }
            // Capacity is capped at 1024; for example 30 gives rounds 30, while 2000 gives 1024. A
            // null or non-Integer result fails the unboxing cast and is caught below, returning
            // null.
            definition.rounds = Math.min(1024, (Integer) invoke(capacity, properties));
            return definition;
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    /** Builds one attachment-free stack for every listed single-round gun. */
    public List<class_1799> catalog(class_7225.class_7874 registry) {
        List<class_1799> rows = new ArrayList<>();
        try {
            // getAllCommonGunIndex is static, so the owner is null; each entry is expected to map
            // a gun id to its index object.
            Object index = invoke(catalog, null);
            if (!(index instanceof Iterable<?> entries)) return rows;
            for (Object candidate : entries) {
                if (!(candidate instanceof Map.Entry<?, ?> entry) || !(entry.getKey() instanceof class_2960 id)) continue;
                Object properties = invoke(gunData, entry.getValue());
                Object fireMode = singleRoundMode(properties);
                if (fireMode == null) continue;
                // Guns that draw ammunition from the inventory are left out of the catalog.
                class_1799 stack = make(id, fireMode, 1, false, Map.of(), registry);
                if (!stack.method_7960() && !Boolean.TRUE.equals(invoke(inventoryAmmo, stack.method_7909(), stack))) {
                    rows.add(stack);
                }
            }
            return rows;
        } catch (RuntimeException | LinkageError unavailable) {
            // rows is declared outside the try, so a failure partway through still returns the
            // stacks gathered before it.
            return rows;
        }
    }

    /** Creates a stack preserving the ammunition and attachment choices of one pattern. */
    public class_1799 createStack(TaczPatternGun definition, class_7225.class_7874 registry) {
        if (definition == null || !definition.valid()) return class_1799.field_8037;
        try {
            class_2960 key = id(definition.gunId);
            Object properties = data(key);
            Object fireMode = singleRoundMode(properties);
            if (fireMode == null) return class_1799.field_8037;
            // On a closed bolt one round sits in the chamber, so the magazine gets count - 1 and
            // the chamber flag is set. For example, rounds 5 with capacity 30 gives count 5, which
            // is 4 in the magazine plus 1 chambered, and remaining() reads back 5.
            boolean closed = "CLOSED_BOLT".equals(enumName(invoke(bolt, properties)));
            int limit = (Integer) invoke(capacity, properties);
            if (limit < 1) return class_1799.field_8037;
            int count = Math.min(limit, definition.rounds);
            class_1799 stack = make(key, fireMode, closed ? count - 1 : count, closed, definition.attachments, registry);
            // The built stack must have the same registered item as the one recorded in the
            // definition; otherwise the gun id now maps to a different item and nothing is
            // granted.
            boolean pure = !stack.method_7960()
                && definition.itemId.equals(class_7923.field_41178.method_10221(stack.method_7909()).toString())
                // Never grant a gun that draws ammunition from the inventory.
                && !Boolean.TRUE.equals(invoke(inventoryAmmo, stack.method_7909(), stack));
            if (!pure) return class_1799.field_8037;
            // The display id is applied after building, because the builder calls used in make
            // have no display setter.
            if (!definition.displayId.isEmpty()) {
                invoke(setDisplayId, stack.method_7909(), stack, id(definition.displayId));
            }
            return stack;
        } catch (RuntimeException | LinkageError unavailable) {
            return class_1799.field_8037;
        }
    }

    private Object data(class_2960 key) {
        // getCommonGunIndex returns an Optional, and an empty one yields null here instead of
        // throwing.
        Object index = ((Optional<?>) invoke(common, null, key)).orElse(null);
        return index == null ? null : invoke(gunData, index);
    }

    private Object singleRoundMode(Object properties) {
        // Manual-action bolts are rejected outright. Otherwise the first AUTO or SEMI mode, in the
        // set's iteration order, that has no charge data is chosen; for example, {BURST, SEMI}
        // with no charge data on SEMI yields SEMI.
        if (properties == null || "MANUAL_ACTION".equals(enumName(invoke(bolt, properties)))) return null;
        Object modes = invoke(fireModes, properties);
        if (!(modes instanceof Iterable<?> iterable)) return null;
        for (Object supported : iterable) {
            String name = enumName(supported);
            if (("AUTO".equals(name) || "SEMI".equals(name)) && invoke(charge, properties, supported) == null) {
                return supported;
            }
        }
        return null;
    }

    private class_1799 make(class_2960 id, Object fireMode, int count, boolean closed,
                           Map<String, String> attachments, class_7225.class_7874 registry) {
        // Each setter mutates the same builder object, so these calls must all come before build.
        Object factory = invoke(create, null);
        invoke(setId, factory, id);
        invoke(setMode, factory, fireMode);
        invoke(setRounds, factory, count);
        invoke(setChambered, factory, closed);
        for (Map.Entry<String, String> entry : attachments.entrySet()) {
            Object slot = enumValue(attachment, entry.getKey());
            class_2960 key = id(entry.getValue());
            // One unknown slot name or unregistered attachment id abandons the whole build and
            // returns class_1799.field_8037, rather than building a stack with that attachment
            // missing.
            if (slot == null || !exists(commonAttachment, key)) return class_1799.field_8037;
            invoke(putAttachment, factory, slot, key);
        }
        // The registry-taking build is preferred whenever the handle was found; registry is
        // ignored otherwise.
        return (class_1799) (buildWithRegistry == null ? invoke(build, factory) : invoke(buildWithRegistry, factory, registry));
    }

    /**
     * Runs the same checks that createStack applies before building, without creating a stack.
     */
    boolean resolves(TaczPatternGun definition) {
        if (!definition.valid()) return false;
        try {
            Object properties = data(id(definition.gunId));
            if (singleRoundMode(properties) == null) return false;
            for (Map.Entry<String, String> entry : definition.attachments.entrySet()) {
                if (enumValue(attachment, entry.getKey()) == null || !exists(commonAttachment, id(entry.getValue()))) return false;
            }
            return true;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    Object operator(class_1309 actor) {
        return invoke(fromEntity, null, actor);
    }

    void equip(class_1309 actor, Object shooter, class_1799 stack) {
        // The supplier returns the given stack itself, which the operator draws in place of
        // whatever it held.
        invoke(draw, shooter, (Supplier<class_1799>) () -> stack);
        // Announce the installed attachments when this TaCZ version offers the hook.
        if (attachmentsChanged != null) invoke(attachmentsChanged, null, actor, stack);
        invoke(aim, shooter, true);
    }

    void restore(class_1309 actor, Object shooter) {
        invoke(aim, shooter, false);
        // Aim is released first, then the draw supplier reads actor.method_6047() only when the
        // operator calls it, rather than capturing it now.
        invoke(draw, shooter, (Supplier<class_1799>) actor::method_6047);
    }

    String shoot(Object shooter, float pitch, float yaw) {
        // Stop sprinting before firing when this TaCZ version supports it.
        if (clearSprint != null) invoke(clearSprint, shooter, false);
        // The pitch and yaw suppliers return the fixed values passed in. The result is reported by
        // enum name, or "" when it is not an enum.
        return enumName(invoke(shoot, shooter, (Supplier<Float>) () -> pitch, (Supplier<Float>) () -> yaw));
    }

    int remaining(class_1799 stack) {
        // Total rounds equal the magazine count plus one when a round is chambered; for example, 4
        // in the magazine plus a chambered round gives 5.
        return ((Integer) invoke(getAmmo, stack.method_7909(), stack))
            + (Boolean.TRUE.equals(invoke(chambered, stack.method_7909(), stack)) ? 1 : 0);
    }

    int rpm(class_1799 stack) {
        return (Integer) invoke(rpm, stack.method_7909(), stack);
    }

    /**
     * The index methods are static and return Optional, so presence alone decides whether an id is
     * registered.
     */
    private static boolean exists(Method index, class_2960 key) {
        return ((Optional<?>) invoke(index, null, key)).isPresent();
    }

    private static class_2960 id(String value) {
        return class_2960.method_60654(value);
    }

    private static String enumName(Object value) {
        // Null and non-enum values become "", so string comparisons against it simply fail instead
        // of throwing.
        return value instanceof Enum<?> constant ? constant.name() : "";
    }

    /**
     * Linear scan over the constants; null means no constant has that name.
     */
    private static Object enumValue(Class<?> type, String name) {
        for (Object value : type.getEnumConstants()) if (enumName(value).equals(name)) return value;
        return null;
    }

    private static Class<?> type(String name) {
        try {
            // initialize=false loads the class without running its static initialisers; a missing
            // class becomes an IllegalStateException, which discover catches.
            return Class.forName("com.tacz.guns." + name, false, TaczPatternApi.class.getClassLoader());
        } catch (ClassNotFoundException failure) {
            throw new IllegalStateException(failure);
        }
    }

    private static Method method(Class<?> type, String name, Class<?>... arguments) {
        Method method = optional(type, name, arguments);
        if (method == null) throw new IllegalStateException(type.getName() + "." + name);
        return method;
    }

    private static Method optional(Class<?> type, String name, Class<?>... arguments) {
        try {
            // getMethod finds only public methods, including inherited ones, and needs the exact
            // parameter types.
            return type.getMethod(name, arguments);
        } catch (NoSuchMethodException unavailable) {
            return null;
        }
    }

    private static Object invoke(Method method, Object owner, Object... arguments) {
        try {
            // A null owner invokes a static method. Checked reflective failures, including
            // exceptions thrown by the target, are rethrown unchecked so callers' RuntimeException
            // handlers cover them.
            return method.invoke(owner, arguments);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
