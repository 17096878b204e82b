/*
 * A small typed event bus. Each constant is a Signal whose listeners all take one event type.
 * Server-side signals come first, client-side signals after. Firing is synchronous on the calling
 * thread and follows registration order. Canceling is a property of the event, not of the signal:
 * a canceled event still reaches every later listener, and each listener must check isCanceled
 * itself.
 */
package net.lorvifen.cnpcirons.fabric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.MobAfterActionEvent;
import net.lorvifen.cnpcirons.ResolvedNpcDamageEvent;

public final class FabricCallbacks {
    public static final Signal<FabricEvents.EntityTickEvent.Pre> ENTITY_TICK = new Signal<>();
    public static final Signal<FabricEvents.ServerTickEvent.Post> SERVER_TICK = new Signal<>();
    public static final Signal<FabricEvents.ServerStoppedEvent> SERVER_STOPPED = new Signal<>();
    public static final Signal<FabricEvents.ServerAboutToStartEvent> SERVER_STARTING = new Signal<>();
    public static final Signal<FabricEvents.EntityJoinLevelEvent> ENTITY_JOIN = new Signal<>();
    public static final Signal<FabricEvents.EntityLeaveLevelEvent> ENTITY_LEAVE = new Signal<>();
    public static final Signal<FabricEvents.LivingDeathEvent> DEATH = new Signal<>();
    public static final Signal<FabricEvents.LivingKnockBackEvent> KNOCKBACK = new Signal<>();
    public static final Signal<FabricEvents.LivingIncomingDamageEvent> INCOMING_DAMAGE = new Signal<>();
    public static final Signal<FabricEvents.ProjectileImpactEvent> PROJECTILE_IMPACT = new Signal<>();
    public static final Signal<FabricEvents.AttackEntityEvent> ATTACK = new Signal<>();
    public static final Signal<ResolvedNpcDamageEvent> RESOLVED_DAMAGE = new Signal<>();
    public static final Signal<MobAfterActionEvent> AFTER_ACTION = new Signal<>();

    public static final Signal<FabricEvents.ClientTickEvent.Post> CLIENT_TICK = new Signal<>();
    public static final Signal<FabricEvents.ClientPlayerNetworkEvent.LoggingOut> CLIENT_LOGOUT = new Signal<>();
    public static final Signal<FabricEvents.RenderGuiEvent.Post> HUD = new Signal<>();
    public static final Signal<FabricEvents.RenderLevelStageEvent> WORLD_RENDER = new Signal<>();
    public static final Signal<FabricEvents.ScreenEvent.Render.Pre> SCREEN_RENDER = new Signal<>();
    public static final Signal<FabricEvents.ViewportEvent.ComputeCameraAngles> CAMERA = new Signal<>();

    public static final class Signal<E> {
        /**
         * With a copy-on-write list, listeners can register or unregister during fire without a
         * ConcurrentModificationException. The loop in progress keeps the old snapshot, so a
         * change takes effect from the next fire.
         */
        private final List<Consumer<E>> listeners = new CopyOnWriteArrayList<>();
        /**
         * Duplicates are allowed, so a listener registered twice runs twice per fire.
         */
        public void register(Consumer<E> listener) { listeners.add(listener); }
        /**
         * Removal needs the same Consumer instance that was registered. A new lambda or method
         * reference written again is not guaranteed to be equal to it.
         */
        public void unregister(Consumer<E> listener) { listeners.remove(listener); }
        /**
         * An exception thrown by a listener propagates to the caller and skips the listeners after
         * it.
         */
        public void fire(E event) { for (Consumer<E> listener : listeners) listener.accept(event); }
    }
}
