/*
 * Builds the skill choices for the battle editor and their display names. Skills from every
 * registry provider are keyed by id; available fallback ids then fill in only ids not already
 * present, and the list is sorted by id. Names prefer a registered action label, then a spell
 * translation, then the id's path with underscores as spaces.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.lorvifen.cnpcirons.MobActionDescriptor;
import net.lorvifen.cnpcirons.MobActionRegistry;
import net.lorvifen.cnpcirons.battleworks.BattleworkSkillActions;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillDefinition;
import net.lorvifen.cnpcirons.foundation.api.skill.NpcSkillRegistry;
import net.minecraft.client.resources.language.I18n;

final class BattleworkSkillCatalog {
    private BattleworkSkillCatalog() {
    }

    static List<BattleworkChoicePicker.Choice> choices() {
        LinkedHashMap<String, BattleworkChoicePicker.Choice> result = new LinkedHashMap<>();
        for (String provider : NpcSkillRegistry.providerIds(true)) {
            for (NpcSkillDefinition skill : NpcSkillRegistry.skills(provider)) {
                // A later provider with the same skill id replaces the earlier entry.
                result.put(skill.id(), new BattleworkChoicePicker.Choice(
                        skill.id(), displayName(skill.id(), skill.label()), provider));
            }
        }
        for (String id : BattleworkSkillActions.FALLBACK_IDS) {
            if (BattleworkSkillActions.fallbackAvailable(id)) {
                // A fallback's provider is its id's namespace, the text before ':'.
                result.putIfAbsent(id, new BattleworkChoicePicker.Choice(
                        id, I18n.get(MobActionRegistry.descriptor(id).labelKey()),
                        id.substring(0, id.indexOf(':'))));
            }
        }
        // Sorting by id means insertion order only decides which duplicate survives.
        return result.values().stream().sorted(Comparator.comparing(BattleworkChoicePicker.Choice::id)).toList();
    }

    /**
     * E.g. "irons_spellbooks:fire_bolt" with no descriptor tries
     * "spell.irons_spellbooks.fire_bolt", then "fire bolt"; an id without ':' falls back to the
     * whole id.
     */
    static String displayName(String id) {
        if (id == null || id.isBlank()) return I18n.get("editor.lorvifen_battleworks.skill.choose");
        MobActionDescriptor descriptor = MobActionRegistry.descriptor(id);
        return descriptor != null ? I18n.get(descriptor.labelKey())
                : displayName(id, id.substring(id.indexOf(':') + 1).replace('_', ' '));
    }

    private static String displayName(String id, String fallback) {
        String key = "spell." + id.replace(':', '.');
        String translated = I18n.get(key);
        // I18n.get returns the key itself when no translation exists, so equality means
        // untranslated.
        return translated.equals(key) ? fallback : translated;
    }

    /**
     * Unknown providers show their raw id.
     */
    static String providerName(String id) {
        return switch (id) {
            case "irons_spellbooks" -> I18n.get("editor.lorvifen_battleworks.skill.provider.irons_spellbooks");
            case "cataclysm" -> I18n.get("editor.lorvifen_battleworks.skill.provider.cataclysm");
            case "mowziesmobs" -> I18n.get("editor.lorvifen_battleworks.skill.provider.mowziesmobs");
            default -> id;
        };
    }
}
