/*
 * Serves the tool requests sent by configurator players. It checks permission and the operation
 * name, applies a per-player, per-operation rate limit, and then dispatches. Mob operations go to
 * the mob service. Template listing and preview go through the template catalog and a temporary
 * summoned actor. Pattern library operations are scoped to the player's UUID. Every reply is a
 * JSON string, and every failure reaches the caller as IllegalArgumentException.
 */
package net.lorvifen.cnpcirons.battleworks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.battleworks.mob.BattleworkMobService;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class BattleworkToolsServer {
    /**
     * Maps "playerUUID:operation" to the time of the last request in milliseconds.
     */
    private static final Map<String, Long> REQUESTS = new HashMap<>();
    private BattleworkToolsServer() {}

    /**
     * Any failure is rethrown as IllegalArgumentException with the same message, so callers handle
     * a single exception type.
     */
    public static String handle(ServerPlayer player, int entityId, String operation, String json) {
        try {
            return handleChecked(player, entityId, operation, json);
        } catch (Exception failure) {
            throw new IllegalArgumentException(failure.getMessage(), failure);
        }
    }

    private static String handleChecked(ServerPlayer player, int entityId, String operation, String json) throws Exception {
        boolean mobOperation = BattleworkMobService.handles(operation);
        boolean mobRender = "native_mob_render".equals(operation);
        // Only native_mob_render skips the configurator permission check.
        if (!mobRender && !CnpcIronsSpellBridgeMod.canUseConfigurator(player)) throw new IllegalArgumentException("permission");
        if (!mobOperation && !List.of("templates", "preview_template",
                "library_list", "library_save", "library_load").contains(operation)) throw new IllegalArgumentException("operation");
        // nanoTime gives a monotonic clock, converted here to milliseconds.
        long now = System.nanoTime() / 1_000_000L;
        // The timestamp is stored before the check, so a rejected request also restarts the 200 ms
        // window.
        Long previous = REQUESTS.put(player.getUUID() + ":" + operation, now);
        if (previous != null && now >= previous && now - previous < 200L) throw new IllegalArgumentException("rate_limit");
        // Past 256 keys, entries older than 60 s, or with times ahead of now, are pruned.
        if (REQUESTS.size() > 256) REQUESTS.entrySet().removeIf(e -> now < e.getValue() || now - e.getValue() > 60_000L);
        if (mobOperation) return BattleworkMobService.handle(player, entityId, operation, json).toString();
        if ("templates".equals(operation)) {
            JsonObject result = new JsonObject();
            result.add("templates", BattleworkTemplateCatalog.list(player.level().getServer()));
            return result.toString();
        }
        if ("preview_template".equals(operation)) {
            // Expects a JSON object with a string "template" reference.
            String reference = JsonParser.parseString(json).getAsJsonObject().get("template").getAsString();
            LivingEntity actor = NpcTemplateSummons.prepare(player.level(), reference)
                    .create(player.level());
            // The finally block always discards the temporary actor, even when capture fails.
            try {
                BattleworkDocument preview = BattleworkDocument.empty();
                BattleworkApplication.captureDrmNpcModel(actor, preview);
                preview.authoring = new JsonObject();
                preview.authoring.add("templatePreview", BattleworkTemplatePreviewData.capture(actor));
                JsonObject result = new JsonObject();
                result.addProperty("reference", reference);
                result.add("document", JsonParser.parseString(preview.toJson()));
                return result.toString();
            } finally {
                actor.discard();
            }
        }
        if ("library_list".equals(operation)) {
            JsonObject result = new JsonObject();
            result.add("entries", BattleworkPatternLibrary.list(player.getUUID()));
            return result.toString();
        }
        if ("library_save".equals(operation)) {
            JsonObject payload = JsonParser.parseString(json).getAsJsonObject();
            JsonObject result = new JsonObject();
            // Saves the named pattern from the supplied document under the player's UUID and
            // returns the new entry id.
            result.addProperty("id", BattleworkPatternLibrary.save(player.getUUID(),
                    BattleworkDocument.fromJson(payload.get("document").toString()),
                    payload.get("pattern").getAsString()));
            return result.toString();
        }
        if ("library_load".equals(operation)) {
            JsonObject payload = JsonParser.parseString(json).getAsJsonObject();
            JsonObject result = new JsonObject();
            // The stored document is serialized and parsed again so it nests as a JSON object, not
            // as a string.
            result.add("document", JsonParser.parseString(BattleworkPatternLibrary.load(
                    player.getUUID(), payload.get("id").getAsString()).toJson()));
            return result.toString();
        }
        throw new IllegalArgumentException("operation");
    }

    public static void shutdown() { REQUESTS.clear(); }
}
