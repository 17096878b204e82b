/*
 * Lists and prepares NPC templates. The core template registry comes first; otherwise the code
 * falls back to DNPC templates addressed as "lorvifen_npc:actor/<name>". Preparing validates the
 * reference first and returns a Prepared factory, so no entity exists until a level is supplied.
 */
package net.lorvifen.cnpcirons.foundation.api.npc;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.battleworks.BattleworkSummonSource;
import net.lorvifen.cnpcirons.foundation.DrmAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class NpcTemplateRegistry {
    private NpcTemplateRegistry() {
    }

    public record Template(String id, String label) {
    }

    /** Lists templates from the core registry, or DNPC templates as "lorvifen_npc:actor/" references when the core is absent. */
    public static List<Template> list(MinecraftServer server) {
        Object core = DrmAccess.call("net.lorvifen.gameeditor.api.npc.NpcTemplateRegistry", "list", server);
        if (core instanceof Iterable<?> rows) {
            List<Template> result = new ArrayList<>();
            for (Object row : rows) {
                // Each row's id and label are read through DrmAccess, and String.valueOf turns a
                // null into the text "null".
                result.add(new Template(String.valueOf(DrmAccess.on(row, "id")), String.valueOf(DrmAccess.on(row, "label"))));
            }
            return result;
        }
        // A non-iterable core answer while DrmAccess is available yields no templates rather than
        // the DNPC list.
        if (DrmAccess.available()) return List.of();
        Object values = DrmAccess.call("net.lorvifen.npc.NpcTemplates", "list", server);
        if (values instanceof List<?> names) {
            // The name "guard" becomes id "lorvifen_npc:actor/guard" with label "guard".
            return names.stream().map(name -> new Template("lorvifen_npc:actor/" + name, name.toString())).toList();
        }
        return List.of();
    }

    /** Validates the reference and resolves it through the core registry or the DNPC template fallback. */
    public static NpcTemplateProvider.Prepared prepare(MinecraftServer server, String reference) {
        if (!BattleworkSummonSource.validReference(reference))
            throw new IllegalArgumentException("npc_template_reference");
        Object core = DrmAccess.call("net.lorvifen.gameeditor.api.npc.NpcTemplateRegistry", "prepare", server, reference);
        // The cast to LivingEntity happens only when the factory runs, so a wrongly typed core
        // result fails then, not here.
        if (core != null) return (NpcTemplateProvider.Prepared) level -> (LivingEntity) DrmAccess.on(core, "create", level);
        // Only DNPC-prefixed references have a fallback, and only while DrmAccess is unavailable.
        if (DrmAccess.available() || !reference.startsWith("lorvifen_npc:actor/")) {
            throw new IllegalStateException("npc_template_provider_unavailable");
        }
        Object blueprint = DrmAccess.call("net.lorvifen.npc.NpcTemplates", "loadBlueprint", server,
                reference.substring("lorvifen_npc:actor/".length()));
        if (blueprint == null) throw new IllegalStateException("DNPC template API unavailable");
        return (NpcTemplateProvider.Prepared) level -> {
            Object actor = DrmAccess.on(blueprint, "create", level);
            // Unlike the core path, a non-living result raises a named error instead of a cast
            // failure.
            if (actor instanceof LivingEntity living) return living;
            throw new IllegalStateException("npc_template_actor_invalid");
        };
    }
}
