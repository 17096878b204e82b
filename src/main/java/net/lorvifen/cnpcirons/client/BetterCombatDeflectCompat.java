/*
 * Hooks Better Combat's client attack-start event at runtime with no compile-time dependency.
 * bootstrap looks up the event class by name. register reads its static publisher, implements the
 * listener interface with a dynamic proxy and registers it. Each attack start then triggers
 * projectile deflect handling and the motion trail overlay.
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.client.BetterCombatMotionTrailOverlay;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.fabricmc.loader.api.FabricLoader;

/** Client-only Better Combat hook that triggers projectile deflect and the motion trail on attack start. */
public final class BetterCombatDeflectCompat {
    /**
     * Set before any check so bootstrap runs at most once, even when Better Combat is absent or
     * registration fails.
     */
    private static boolean attempted;

    private BetterCombatDeflectCompat() {}

    public static synchronized void bootstrap() {
        if (attempted) {
            return;
        }
        attempted = true;
        if (!FabricLoader.getInstance().isModLoaded("bettercombat")) {
            return;
        }
        try {
            // Classes are resolved by name through the context class loader, so this class still
            // links when Better Combat is missing.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            final Class<?> events = ReflectionAccess.forName(
                    "net.bettercombat.api.client.BetterCombatClientEvents",
                    false,
                    loader);
            register(events, loader, "ATTACK_START", "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackStart", "bettercombat_start");
            CnpcIronsSpellBridgeMod.log("[projectile-deflect] Better Combat client hooks registered");
        } catch (Throwable t) {
            CnpcIronsSpellBridgeMod.log("[projectile-deflect] Better Combat hook registration failed: " + t);
        }
    }

    private static void register(
            Class<?> events,
            ClassLoader loader,
            String publisherFieldName,
            String listenerInterfaceName,
            String source)
            throws ReflectiveOperationException {
        // The publisher lives in a static field, hence the null receiver.
        Field publisherField = ReflectionAccess.getField(events, publisherFieldName);
        Object publisher = publisherField.get(null);
        if (publisher == null) {
            throw new IllegalStateException(publisherFieldName + " publisher is null");
        }
        Class<?> listenerInterface = ReflectionAccess.forName(listenerInterfaceName, false, loader);
        // register is looked up with an Object parameter on the publisher's runtime class.
        Method register = ReflectionAccess.getMethod(publisher.getClass(), "register", Object.class);
        Object listener = Proxy.newProxyInstance(
                listenerInterface.getClassLoader(),
                new Class<?>[] { listenerInterface },
                (proxy, method, args) -> {
                    // toString, hashCode and equals also reach this handler and are answered
                    // separately, so the proxy behaves as a distinct object.
                    if (method.getDeclaringClass() == Object.class) {
                        return handleObjectMethod(proxy, method, args);
                    }
                    // Every listener call triggers deflect handling whatever its arguments; the
                    // trail is added only for the "bettercombat_start" source.
                    SpellProjectileDeflectClientEvents.onBetterCombatAttackStart();
                    if ("bettercombat_start".equals(source)) {
                        BetterCombatMotionTrailOverlay.onAttackStart();
                    }
                    return null;
                });
        register.invoke(publisher, listener);
    }

    private static Object handleObjectMethod(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("toString".equals(name)) {
            return "DRM Better Combat deflect listener";
        }
        if ("hashCode".equals(name)) {
            // Identity hash and reference equality make each proxy equal only to itself.
            return System.identityHashCode(proxy);
        }
        if ("equals".equals(name)) {
            return args != null && args.length > 0 && proxy == args[0];
        }
        return null;
    }
}
