/*
 * Maps normalized action ids to the handlers that run them and, optionally, to descriptors for the
 * editor. All access to the two maps is synchronized on the class. execute only holds that lock
 * for the lookup and then runs the handler outside it. bootstrap adds the built-in model-behavior
 * action. text, integer and decimal are shared helpers that read params with fallbacks and
 * clamping, so handlers tolerate missing or badly typed values. Ids pass through normalize, so
 * differences in case, whitespace or an omitted namespace still resolve to one key.
 */
package net.lorvifen.cnpcirons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.lorvifen.cnpcirons.foundation.npcmodel.NpcModelApi;
import net.minecraft.resources.Identifier;

/**
 * Small extension point for NPC Actions.  External mods can register named
 * type-safe handlers without modifying the editor JSON model.
 */
public final class MobActionRegistry {
    @FunctionalInterface
    public interface Handler {
        void execute(MobActionContext context, MobProfileDocument.MobAction action);
    }

    /**
     * Handlers and descriptors share the same normalized keys. LinkedHashMap keeps registration
     * order, which descriptors() returns.
     */
    private static final Map<String, Handler> HANDLERS = new LinkedHashMap<>();
    /**
     * A descriptor can exist here without a handler (through registerDescriptor), and a handler
     * can exist without a descriptor.
     */
    private static final Map<String, MobActionDescriptor> DESCRIPTORS = new LinkedHashMap<>();
    private static boolean bootstrapped;

    private MobActionRegistry() {
    }

    /** Registers the built-in NPC Action handlers once. */
    public static synchronized void bootstrap() {
        if (bootstrapped)
            return;
        // The flag is set before registering, so a second call returns early even if the first
        // registration threw.
        bootstrapped = true;
        register(MobActionDescriptor.builder(
                "drm:play_model_behavior",
                "model",
                "editor.lorvifen_battleworks.mob_profile_editor.action.model_behavior")
                .parameter(MobActionDescriptor.Parameter.option(
                        "behavior",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.param.behavior",
                        "attack",
                        "idle",
                        "walk",
                        "attack",
                        "hurt",
                        "death"))
                .parameter(MobActionDescriptor.Parameter.integer(
                        "durationTicks",
                        "editor.lorvifen_battleworks.mob_profile_editor.action.param.duration",
                        20,
                        1,
                        1200))
                .build(),
                (context, action) -> {
            // Same fallback and 1..1200 range as the descriptor, so hand-written or stale params
            // still produce a valid call.
            String behavior = text(action, "behavior", "attack");
            int duration = integer(action, "durationTicks", 20, 1, 1200);
            NpcModelApi.playBehavior(
                    context.npc(), behavior, duration);
        });
    }

    public static synchronized void register(String type, Handler handler) {
        // Registers a handler with no descriptor. execute then runs it without any required-mod
        // check.
        register(null, type, handler);
    }

    public static synchronized void register(MobActionDescriptor descriptor, Handler handler) {
        register(descriptor, descriptor == null ? "" : descriptor.actionType(), handler);
    }

    /**
     * Shared by both public overloads, which already hold the class lock.
     */
    private static void register(MobActionDescriptor descriptor, String type, Handler handler) {
        String id = normalize(type);
        if (id.isBlank() || handler == null)
            throw new IllegalArgumentException("Mob action id and handler are required");
        // A duplicate id is rejected before any descriptor is stored, so a failed re-registration
        // leaves the existing descriptor unchanged.
        if (HANDLERS.putIfAbsent(id, handler) != null)
            throw new IllegalStateException("Mob action already registered: " + id);
        if (descriptor != null)
            DESCRIPTORS.put(id, descriptor);
    }

    /**
     * Unlike register, this overwrites any existing descriptor for the id and does not need a
     * handler.
     */
    public static synchronized void registerDescriptor(MobActionDescriptor descriptor) {
        String id = normalize(descriptor == null ? "" : descriptor.actionType());
        if (id.isBlank() || descriptor == null)
            throw new IllegalArgumentException("Mob action descriptor id is required");
        DESCRIPTORS.put(id, descriptor);
    }

    public static synchronized boolean contains(String type) {
        return HANDLERS.containsKey(normalize(type));
    }

    public static boolean execute(MobActionContext context, MobProfileDocument.MobAction action) {
        String type = normalize(action == null ? "" : action.type);
        Handler handler;
        MobActionDescriptor descriptor;
        // Only the lookup is locked. The handler runs after the lock is released, so other threads
        // are not blocked while it executes.
        synchronized (MobActionRegistry.class) {
            handler = HANDLERS.get(type);
            descriptor = DESCRIPTORS.get(type);
        }
        // Returns false, without calling the handler, for an unknown type, a null context, or a
        // descriptor whose required mod is not loaded.
        if (handler == null || context == null || descriptor != null && !descriptor.isAvailable())
            return false;
        try {
            handler.execute(context, action);
            return true;
        } catch (Throwable throwable) {
            // Any Throwable from a handler is logged by its simple class name and reported as a
            // failed action instead of propagating to the caller.
            CnpcIronsSpellBridgeMod.log("mob action failed: " + type
                    + " (" + throwable.getClass().getSimpleName() + ")");
            return false;
        }
    }

    public static synchronized MobActionDescriptor descriptor(String type) {
        return DESCRIPTORS.get(normalize(type));
    }

    public static synchronized List<MobActionDescriptor> descriptors() {
        // Snapshot in registration order. Later registrations do not appear in a list already
        // returned.
        return Collections.unmodifiableList(new ArrayList<>(DESCRIPTORS.values()));
    }

    public static synchronized List<MobActionDescriptor> descriptors(String category) {
        // A null or blank category returns every descriptor. Other values are compared after the
        // same trim and lower-casing the Builder applies.
        String cleanCategory = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        List<MobActionDescriptor> result = new ArrayList<>();
        for (MobActionDescriptor descriptor : DESCRIPTORS.values()) {
            if (descriptor != null
                    && (cleanCategory.isBlank() || cleanCategory.equals(descriptor.category()))) {
                result.add(descriptor);
            }
        }
        return Collections.unmodifiableList(result);
    }

    public static String text(MobProfileDocument.MobAction action, String key, String fallback) {
        Object value = action != null && action.params != null ? action.params.get(key) : null;
        String clean = value == null ? "" : String.valueOf(value).trim();
        // Null, missing or whitespace-only values return the fallback. Other values are returned
        // trimmed.
        return clean.isBlank() ? fallback : clean;
    }

    public static int integer(MobProfileDocument.MobAction action, String key, int fallback,
            int min, int max) {
        Object value = action != null && action.params != null ? action.params.get(key) : null;
        int parsed = fallback;
        // Numbers are truncated, so 2.9 gives 2. Text must be a plain integer, so "2.9" fails to
        // parse and gives the fallback. With range 1..1200, a value of 5000 is clamped to 1200.
        if (value instanceof Number number) {
            parsed = number.intValue();
        } else if (value != null) {
            try {
                parsed = Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                parsed = fallback;
            }
        }
        return Math.max(min, Math.min(max, parsed));
    }

    public static double decimal(MobProfileDocument.MobAction action, String key,
            double fallback, double min, double max) {
        Object value = action != null && action.params != null ? action.params.get(key) : null;
        double parsed = fallback;
        if (value instanceof Number number)
            parsed = number.doubleValue();
        else if (value != null) {
            try {
                parsed = Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException ignored) {
                parsed = fallback;
            }
        }
        // A NaN or infinite number, whether stored directly or parsed from text such as "NaN", is
        // replaced by the fallback before clamping.
        if (!Double.isFinite(parsed))
            parsed = fallback;
        return Math.max(min, Math.min(max, parsed));
    }

    private static String normalize(String type) {
        String clean = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        if (clean.isBlank())
            return "";
        try {
            // Identifier.parse adds Minecraft's default namespace to ids without one, so "foo" and
            // "minecraft:foo" share a key. Ids it rejects normalize to "" and are never found.
            return Identifier.parse(clean).toString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }
}
