/*
 * Reaches an optional set of classes by name through reflection and method handles, returning null
 * instead of failing when a class or member is not present. Classes, matched methods and virtual
 * handles are each cached in a concurrent map by name and signature, misses included, so each
 * lookup runs once per key. call, on and construct choose a member by comparing argument runtime
 * types, while record and proxy carry values and interfaces across to same-named types.
 */
package net.lorvifen.cnpcirons.foundation;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Optional DRM access. Absence is a valid state, never an initialization error. */
public final class DrmAccess {
    private DrmAccess() {
    }

    /**
     * Empty entries cache misses too, so a class absent at its first lookup stays absent for the
     * life of this class.
     */
    private static final Map<String, Optional<Class<?>>> CLASSES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<Method>> METHODS = new ConcurrentHashMap<>();

    public static Class<?> type(String name) {
        return CLASSES.computeIfAbsent(name, className -> {
            try {
                // Passing false loads the class without running its static initializer.
                return Optional.of(Class.forName(className, false, DrmAccess.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    public static boolean available() {
        // Availability depends only on this one API class being loadable.
        return type("net.lorvifen.gameeditor.api.LorvifenRpgMakerApi") != null;
    }

    public static Object call(String type, String method, Object... args) {
        return invoke(null, type, method, args);
    }

    public static Object on(Object target, String method, Object... args) {
        // The method is looked up on the target's runtime class, which is resolved again by name
        // through this class's loader.
        return target == null ? null : invoke(target, target.getClass().getName(), method, args);
    }

    private static Class<?> boxed(Class<?> t) {
        // This lets primitive parameters be tested with isInstance against boxed arguments.
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        if (t == char.class) return Character.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == long.class) return Long.class;
        return t;
    }

    private static Object invoke(Object target, String name, String method, Object[] args) {
        Class<?> owner = type(name);
        if (owner == null) {
            return null;
        }
        // The cache key holds each argument's runtime class name, or null for a null argument, so
        // calls that differ only in argument types cache separate matches.
        String key = name + '#' + method + Arrays.toString(Arrays.stream(args).map(arg -> arg == null ? null : arg.getClass().getName()).toArray());
        Method found = METHODS.computeIfAbsent(key, cacheKey -> {
            for (Method candidate : owner.getMethods()) {
                // The first public method whose name and arity fit wins. A null argument fits any
                // parameter.
                if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) continue;
                Class<?>[] paramTypes = candidate.getParameterTypes();
                boolean match = true;
                for (int index = 0; index < paramTypes.length; index++) {
                    if (args[index] != null
                            && !boxed(paramTypes[index]).isInstance(args[index])
                            && !(args[index] instanceof Number && Number.class.isAssignableFrom(boxed(paramTypes[index])))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return Optional.of(candidate);
                }
            }
            return Optional.empty();
        }).orElse(null);
        if (found == null) {
            return null;
        }
        try {
            found.trySetAccessible();
            // Cloning leaves the caller's array untouched while numbers are converted to the
            // numeric type the chosen method declares.
            Object[] converted = args.clone();
            Class<?>[] parameters = found.getParameterTypes();
            for (int i = 0; i < converted.length; i++) {
                Object value = converted[i];
                Class<?> numeric = boxed(parameters[i]);
                if (value instanceof Number number && Number.class.isAssignableFrom(numeric)) {
                    if (numeric == Double.class) converted[i] = number.doubleValue();
                    else if (numeric == Float.class) converted[i] = number.floatValue();
                    else if (numeric == Integer.class) converted[i] = number.intValue();
                    else if (numeric == Long.class) converted[i] = number.longValue();
                    else if (numeric == Short.class) converted[i] = number.shortValue();
                    else if (numeric == Byte.class) converted[i] = number.byteValue();
                }
            }
            return found.invoke(target, converted);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot access optional DRM service " + key, e);
        } catch (InvocationTargetException e) {
            // Unchecked exceptions and errors from the target reach the caller unwrapped. Checked
            // ones are wrapped with the type and method name.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Optional DRM service failed: " + name + '.' + method, cause);
        }
    }

    public static Object construct(String name, Object... args) {
        Class<?> owner = type(name);
        if (owner == null) return null;
        // Unlike invoke, constructors need exact-type arguments with no numeric conversion. A
        // class with no fitting constructor yields null.
        for (var constructor : owner.getDeclaredConstructors()) {
            if (constructor.getParameterCount() != args.length) continue;
            boolean match = true;
            Class<?>[] paramTypes = constructor.getParameterTypes();
            for (int i = 0; i < paramTypes.length; i++) {
                if (args[i] != null && !boxed(paramTypes[i]).isInstance(args[i])) {
                    match = false;
                    break;
                }
            }
            if (!match) continue;
            try {
                constructor.trySetAccessible();
                return constructor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct optional DRM contract " + name, e);
            }
        }
        return null;
    }

    public static Object proxy(String name, Callback callback) {
        Class<?> api = type(name);
        if (api == null) return null;
        return Proxy.newProxyInstance(
                api.getClassLoader(), new Class<?>[] {api},
                (proxy, method, args) -> {
                    // Object methods are answered locally, so the proxy works as a map key and
                    // prints without calling back.
                    if (method.getDeclaringClass() == Object.class) {
                        return switch (method.getName()) {
                            case "toString" -> "BattleWorks optional " + name;
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> proxy == args[0];
                            default -> null;
                        };
                    }
                    // Java passes null args for no-argument methods, so the callback is given an
                    // empty array instead.
                    return callback.call(
                            method.getName(), args == null ? new Object[0] : args);
                });
    }

    /** Converts a native BattleWorks record into the exact DRM contract shape. */
    public static Object record(Object value) {
        // Values that are not records pass through unchanged.
        if (value == null || !value.getClass().isRecord()) return value;
        try {
            var fields = value.getClass().getRecordComponents();
            Object[] args = new Object[fields.length];
            for (int i = 0; i < args.length; i++) {
                // Component values are read in declaration order, which must match the parameter
                // order of the target constructor.
                args[i] = fields[i].getAccessor().invoke(value);
            }
            // The target is the same class name with net.lorvifen.cnpcirons.foundation replaced by
            // net.lorvifen.gameeditor. Null comes back when no such class or fitting constructor
            // exists.
            return construct(value.getClass().getName()
                    .replace("net.lorvifen.cnpcirons.foundation", "net.lorvifen.gameeditor"), args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final Map<String, Optional<MethodHandle>> VIRTUAL =
            new ConcurrentHashMap<>();

    /** Invokes a native virtual method through a cached method handle. */
    public static Object virtual(
            Object target, Class<?> declaring, String name, Class<?> result,
            Class<?>[] parameters, Object... args) {
        if (target == null || declaring == null || result == null) return null;
        // The key includes both parameter and return types, so each signature gets its own cached
        // handle or miss.
        String key = declaring.getName() + '#' + name + Arrays.toString(parameters)
                + result.getName();
        var handle = VIRTUAL.computeIfAbsent(key, ignored -> {
            try {
                return Optional.of(MethodHandles.publicLookup().findVirtual(
                        declaring, name, MethodType.methodType(result, parameters)));
            } catch (NoSuchMethodException | IllegalAccessException | LinkageError missing) {
                return Optional.<MethodHandle>empty();
            }
        }).orElse(null);
        if (handle == null) return null;
        try {
            // bindTo throws ClassCastException when the target is not an instance of declaring.
            // invokeWithArguments adapts boxing for the remaining arguments.
            return handle.bindTo(target).invokeWithArguments(args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("Native NPC call failed: " + name, e);
        }
    }

    public static boolean yes(Object value) {
        // Only Boolean TRUE counts, so the null returned for an absent class or method reads as
        // false.
        return Boolean.TRUE.equals(value);
    }

    @FunctionalInterface
    public interface Callback {
        Object call(String method, Object[] args);
    }
}
