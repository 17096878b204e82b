/*
 * Gives the rest of the client a reflective, fail-soft front for the optional controller class
 * named in IMPLEMENTATION. On first use it checks that the playeranimator mod is loaded, loads the
 * controller, and caches handles to its seven static methods in a Delegate. Each public method
 * then invokes its handle and converts the result into a boolean, a string or a no-op. Any
 * throwable from an invocation calls disable. From then on every method returns its default:
 * false, nothing, or "animation=none".
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Method;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.fabricmc.loader.api.FabricLoader;

final class NpcOptionalPlayerAnimator {
    /**
     * Loaded only by name, so this class holds no direct reference to the controller class.
     */
    private static final String IMPLEMENTATION =
            "net.lorvifen.cnpcirons.client.NpcHumanoidAnimationController";

    /**
     * Both fields are volatile for the double-checked initialization in delegate(). delegate is
     * written before initialized, so a reader that sees initialized=true also sees the final
     * delegate.
     */
    private static volatile Delegate delegate;
    private static volatile boolean initialized;

    private NpcOptionalPlayerAnimator() {}

    static boolean available() {
        return delegate() != null;
    }

    static boolean hasActive(LivingEntity entity) {
        Delegate current = delegate();
        if (current == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean return into false instead of
            // throwing.
            return Boolean.TRUE.equals(current.hasActive.invoke(null, entity));
        } catch (Throwable t) {
            // Catching Throwable also covers the InvocationTargetException that wraps errors
            // thrown by the controller itself. A single failure turns off delegation for every
            // entity.
            disable();
            return false;
        }
    }

    static boolean signal(LivingEntity entity,
                          String animationId,
                          int priority,
                          float weight,
                          int durationTicks) {
        Delegate current = delegate();
        if (current == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(current.signal.invoke(
                    null,
                    entity,
                    animationId,
                    priority,
                    weight,
                    durationTicks));
        } catch (Throwable t) {
            disable();
            return false;
        }
    }

    static boolean signalPreview(LivingEntity entity,
                                 String animationId,
                                 int priority,
                                 float weight,
                                 int durationTicks) {
        Delegate current = delegate();
        if (current == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(current.signalPreview.invoke(
                    null,
                    entity,
                    animationId,
                    priority,
                    weight,
                    durationTicks));
        } catch (Throwable t) {
            disable();
            return false;
        }
    }

    static void clearPreview(LivingEntity entity) {
        Delegate current = delegate();
        if (current == null) {
            return;
        }
        try {
            current.clearPreview.invoke(null, entity);
        } catch (Throwable t) {
            disable();
        }
    }

    static void finishAfterCurrent(LivingEntity entity) {
        Delegate current = delegate();
        if (current == null) {
            return;
        }
        try {
            current.finishAfterCurrent.invoke(null, entity);
        } catch (Throwable t) {
            disable();
        }
    }

    static boolean apply(LivingEntity entity,
                         ModelPart head,
                         ModelPart body,
                         ModelPart rightArm,
                         ModelPart leftArm,
                         ModelPart rightLeg,
                         ModelPart leftLeg,
                         float partialTick) {
        Delegate current = delegate();
        if (current == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(current.apply.invoke(
                    null,
                    entity,
                    head,
                    body,
                    rightArm,
                    leftArm,
                    rightLeg,
                    leftLeg,
                    partialTick));
        } catch (Throwable t) {
            disable();
            return false;
        }
    }

    static String activeAnimationDebug(LivingEntity entity) {
        Delegate current = delegate();
        if (current == null) {
            // The same text is returned when no controller exists, when the controller returns
            // null and when the call fails, so debug output always has a value.
            return "animation=none";
        }
        try {
            Object value = current.activeAnimationDebug.invoke(null, entity);
            return value == null ? "animation=none" : String.valueOf(value);
        } catch (Throwable t) {
            disable();
            return "animation=none";
        }
    }

    private static Delegate delegate() {
        // Fast path without locking once initialization has finished, including when it finished
        // with no delegate.
        if (initialized) {
            return delegate;
        }
        synchronized (NpcOptionalPlayerAnimator.class) {
            // Re-checked under the lock because another thread may have completed initialization
            // while this one waited.
            if (initialized) {
                return delegate;
            }
            // Without the mod, the controller class is never loaded, so none of its dependencies
            // get linked. The absence is cached, so the loader is consulted only once.
            if (!FabricLoader.getInstance().isModLoaded("playeranimator")) {
                initialized = true;
                return null;
            }
            try {
                // Loads and initializes the class through this class's own loader. A missing class
                // or any missing method signature lands in the catch and leaves delegate null.
                Class<?> type = Class.forName(
                        IMPLEMENTATION,
                        true,
                        NpcOptionalPlayerAnimator.class.getClassLoader());
                delegate = new Delegate(
                        method(type, "hasActive", LivingEntity.class),
                        method(type, "signal", LivingEntity.class, String.class, int.class, float.class, int.class),
                        method(type, "signalPreview", LivingEntity.class, String.class, int.class, float.class, int.class),
                        method(type, "clearPreview", LivingEntity.class),
                        method(type, "finishAfterCurrent", LivingEntity.class),
                        method(type,
                                "apply",
                                LivingEntity.class,
                                ModelPart.class,
                                ModelPart.class,
                                ModelPart.class,
                                ModelPart.class,
                                ModelPart.class,
                                ModelPart.class,
                                float.class),
                        method(type, "activeAnimationDebug", LivingEntity.class));
            } catch (Throwable t) {
                // 컨트롤러를 불러오지 못하면 위임 대상 없이 동작합니다.
                delegate = null;
            }
            initialized = true;
            return delegate;
        }
    }

    /**
     * getDeclaredMethod finds only methods declared on the controller class itself, not inherited
     * ones. setAccessible allows non-public methods to be called.
     */
    private static Method method(Class<?> type, String name, Class<?>... parameters)
            throws ReflectiveOperationException {
        Method method = type.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    private static void disable() {
        // Also setting initialized keeps delegate() from retrying the load after a failure.
        delegate = null;
        initialized = true;
    }

    private record Delegate(Method hasActive,
                             Method signal,
                             Method signalPreview,
                             Method clearPreview,
                             Method finishAfterCurrent,
                             Method apply,
                             Method activeAnimationDebug) {}
}
