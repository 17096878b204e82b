/*
 * Summons NPC actors from template references through a template API found by reflection, so this
 * class loads even when that API is absent. prepare checks the reference and asks the registry
 * once for a prepared template, and the returned Prepared builds actors on demand in a given
 * level. Each actor must be a live, non-player living entity in that level that hasn't been added
 * to it yet. If the actor's settings expose a respawn switch, respawn is turned off. Any failure
 * after creation discards the actor before rethrowing, so callers never get a half-configured
 * entity.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.foundation.api.npc.NpcActor;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorAccess;
import net.lorvifen.cnpcirons.foundation.api.npc.NpcActorRegistry;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Reflective bridge for summoning actors from NPC templates. */
public final class NpcTemplateSummons {
    private NpcTemplateSummons() {}

    public static Prepared prepare(ServerLevel level, String reference) throws Exception {
        // The reference is checked before the API, so a bad reference fails the same way whether
        // or not the API is present.
        if (!BattleworkSummonSource.validReference(reference))
            throw new IllegalArgumentException("npc_template_reference");
        // Checking PREPARE alone is enough because a failed lookup leaves both methods null.
        if (Api.PREPARE == null) throw new IllegalStateException("npc_template_api_unavailable");
        // A null owner is passed because prepare is invoked as a static method.
        Object prepared = invoke(Api.PREPARE, null, level.getServer(), reference);
        // The prepared template is captured once, and every create call invokes it again, so one
        // Prepared can make several actors.
        return target -> {
            Object value = invoke(Api.CREATE, prepared, target);
            // The actor must be in exactly the target level, not just any level; Player instances
            // and removed entities are refused.
            if (!(value instanceof LivingEntity actor) || value instanceof Player
                    || actor.level() != target || actor.isRemoved())
                throw new IllegalStateException("npc_template_actor_invalid");
            // An entity with this UUID already in the level means the actor was already added, and
            // the returned actor must not be.
            if (target.getEntity(actor.getUUID()) != null)
                throw new IllegalStateException("npc_template_actor_already_inserted");
            try {
                NpcActor nativeActor = NpcActorRegistry.find(actor)
                        .orElseThrow(() -> new IllegalStateException("npc_template_provider_unavailable"));
                if (nativeActor.supports(NpcActorAccess.Capability.SETTINGS)) {
                    JsonObject settings = nativeActor.access().settings();
                    // Only a respawn object that already has an enabled key is patched; other
                    // settings are left as they are.
                    if (settings.has("respawn") && settings.get("respawn").isJsonObject()
                            && settings.getAsJsonObject("respawn").has("enabled")) {
                        JsonObject respawn = new JsonObject();
                        respawn.addProperty("enabled", false);
                        JsonObject patch = new JsonObject();
                        patch.add("respawn", respawn);
                        // The prepared change is run at once, then the settings are read again to
                        // confirm respawn is off, otherwise the actor is refused.
                        nativeActor.access().prepareSettings(patch).run();
                        if (nativeActor.access().settings().getAsJsonObject("respawn")
                                .get("enabled").getAsBoolean())
                            throw new IllegalStateException("npc_template_respawn_rejected");
                    }
                }
                return actor;
            } catch (Exception | LinkageError failure) {
                actor.discard();
                throw failure;
            }
        };
    }

    public interface Prepared {
        LivingEntity create(ServerLevel level) throws Exception;
    }

    /**
     * Unwraps InvocationTargetException so callers see the target's own Error or Exception; any
     * other kind of cause falls back to the wrapper.
     */
    private static Object invoke(Method method, Object owner, Object... args) throws Exception {
        try {
            return method.invoke(owner, args);
        } catch (InvocationTargetException error) {
            Throwable cause = error.getCause();
            if (cause instanceof Error fatal) throw fatal;
            if (cause instanceof Exception exception) throw exception;
            throw error;
        }
    }

    /**
     * The lookups run once, on first use of PREPARE or CREATE. Class.forName is called with
     * initialize set to false, so finding the classes doesn't initialize them. A failure of either
     * lookup nulls both fields instead of failing this class's initialization.
     */
    private static final class Api {
        static final Method PREPARE;
        static final Method CREATE;

        static {
            Method prepare = null;
            Method create = null;
            try {
                ClassLoader loader = NpcTemplateSummons.class.getClassLoader();
                prepare = Class.forName(
                        "net.lorvifen.cnpcirons.foundation.api.npc.NpcTemplateRegistry",
                        false, loader).getMethod("prepare", MinecraftServer.class, String.class);
                create = Class.forName(
                        "net.lorvifen.cnpcirons.foundation.api.npc.NpcTemplateProvider$Prepared",
                        false, loader).getMethod("create", ServerLevel.class);
            } catch (ReflectiveOperationException | LinkageError unavailable) {
                prepare = null;
                create = null;
            }
            PREPARE = prepare;
            CREATE = create;
        }
    }
}
