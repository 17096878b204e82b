/*
 * Central lookup for skill providers. Locally registered providers sit in an insertion-ordered map
 * guarded by the class lock. Ids not found there are looked up in the outside registry through
 * DrmAccess and wrapped in an adapter. Query methods go through provider() and check readiness
 * with safelyAvailable. They swallow runtime and linkage failures, so a failing provider reads as
 * empty or absent.
 */
package net.lorvifen.cnpcirons.foundation.api.skill;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.lorvifen.cnpcirons.foundation.DrmAccess;

public final class NpcSkillRegistry {
    /**
     * Skill ids take the lowercase form namespace:path, and the path may also contain slashes.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    private static final Pattern PROVIDER_ID = Pattern.compile("[a-z0-9_.-]+");
    private static final Map<String, NpcSkillProvider> PROVIDERS = new LinkedHashMap<>();

    private NpcSkillRegistry() {
    }

    /**
     * Registering the same instance twice does nothing. A different provider under an already used
     * normalized id throws, and the first one stays.
     */
    public static synchronized void register(NpcSkillProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("NPC skill provider is null");
        }
        String id = normalizeProviderId(provider.id());
        if (id.isBlank()) {
            throw new IllegalArgumentException("NPC skill provider id is invalid");
        }
        NpcSkillProvider previous = PROVIDERS.putIfAbsent(id, provider);
        if (previous != null && previous != provider) {
            throw new IllegalStateException("NPC skill provider is already registered: " + id);
        }
    }

    /**
     * Local providers win. Other ids are sent to the outside registry exactly as passed, and every
     * call builds a fresh adapter that reads members by name each time it is used.
     */
    public static synchronized NpcSkillProvider provider(String providerId) {
        NpcSkillProvider local = PROVIDERS.get(normalizeProviderId(providerId));
        if (local != null) {
            return local;
        }
        Object raw = DrmAccess.call(
                "net.lorvifen.gameeditor.api.skill.NpcSkillRegistry",
                "provider",
                providerId);
        if (raw == null) {
            return null;
        }
        return new NpcSkillProvider() {
            @Override
            public String id() {
                // Returns the id as the caller passed it, not normalized.
                return providerId;
            }

            @Override
            public boolean available() {
                return DrmAccess.yes(DrmAccess.on(raw, "available"));
            }

            @Override
            public Collection<NpcSkillDefinition> skills() {
                Object values = DrmAccess.on(raw, "skills");
                if (values instanceof Collection<?> rows) {
                    return rows.stream().map(DrmSkillValues::definition).toList();
                }
                return List.of();
            }

            @Override
            public NpcSkillResult use(NpcSkillContext context) {
                // The definition and context are rebuilt as the outside registry's types. Its
                // reply goes through DrmSkillValues.result, so a null reply reads as
                // PROVIDER_UNAVAILABLE for this skill.
                Object definition = DrmAccess.record(context.definition());
                Object converted = DrmAccess.construct(
                        "net.lorvifen.gameeditor.api.skill.NpcSkillContext",
                        context.level(),
                        context.caster(),
                        context.target(),
                        definition,
                        context.skillLevel(),
                        context.options(),
                        context.explicitAimPosition());
                return DrmSkillValues.result(DrmAccess.on(raw, "use", converted), context.skillId());
            }
        };
    }

    /**
     * Local ids, optionally filtered by readiness, are merged with string ids from the outside
     * registry without duplicates. The merged ids are then sorted and returned immutable.
     */
    public static synchronized List<String> providerIds(boolean availableOnly) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, NpcSkillProvider> entry : PROVIDERS.entrySet()) {
            if (availableOnly && !safelyAvailable(entry.getValue())) {
                continue;
            }
            ids.add(entry.getKey());
        }
        Object coreIds = DrmAccess.call(
                "net.lorvifen.gameeditor.api.skill.NpcSkillRegistry",
                "providerIds",
                availableOnly);
        if (coreIds instanceof Collection<?> values) {
            for (Object id : values) {
                if (id instanceof String text && !ids.contains(text)) {
                    ids.add(text);
                }
            }
        }
        ids.sort(String::compareTo);
        return List.copyOf(ids);
    }

    public static List<NpcSkillDefinition> skills(String providerId) {
        NpcSkillProvider provider = provider(providerId);
        if (provider == null || !safelyAvailable(provider)) {
            return List.of();
        }
        try {
            Collection<NpcSkillDefinition> values = provider.skills();
            if (values == null || values.isEmpty()) {
                return List.of();
            }
            List<NpcSkillDefinition> result = new ArrayList<>();
            for (NpcSkillDefinition value : values) {
                // Keeps only skills in the provider's namespace: provider "fire" keeps "fire:bolt"
                // and drops "ice:shard".
                if (value != null && value.id().startsWith(normalizeProviderId(providerId) + ":")) {
                    result.add(value);
                }
            }
            result.sort(Comparator.comparing(NpcSkillDefinition::id));
            return List.copyOf(result);
        } catch (RuntimeException | LinkageError ignored) {
            return List.of();
        }
    }

    /**
     * Takes the text before the first colon as the provider id. An invalid skill id normalizes to
     * blank, where indexOf gives -1, so the result is null.
     */
    public static NpcSkillProvider providerForSkill(String skillId) {
        String normalized = normalizeSkillId(skillId);
        int separator = normalized.indexOf(':');
        return separator < 1 ? null : provider(normalized.substring(0, separator));
    }

    /**
     * Returns null when no provider owns the namespace, when it is not ready, or when it fails
     * during lookup.
     */
    public static NpcSkillDefinition definition(String skillId) {
        NpcSkillProvider provider = providerForSkill(skillId);
        if (provider == null || !safelyAvailable(provider)) {
            return null;
        }
        try {
            return provider.skill(normalizeSkillId(skillId));
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A null provider, or one whose available() throws, counts as not ready.
     */
    public static boolean safelyAvailable(NpcSkillProvider provider) {
        try {
            return provider != null && provider.available();
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Trims and lowercases the value, then returns blank unless it matches ID. So " Fire:Bolt "
     * becomes "fire:bolt" and "fire" becomes blank.
     */
    public static String normalizeSkillId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return ID.matcher(normalized).matches() ? normalized : "";
    }

    public static String normalizeProviderId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return PROVIDER_ID.matcher(normalized).matches() ? normalized : "";
    }
}
