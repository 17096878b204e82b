/*
 * Describes one editor by its id, a title, a sort position, whether it needs an NPC target, the
 * source choice it offers and a category. The shorter constructors default the policy to none and
 * the category to general. The compact constructor folds any unknown policy or category back to
 * those defaults, so these fields always hold one of the listed constants.
 */
package net.lorvifen.cnpcirons.foundation.api;

import java.util.Locale;

public record EditorDescriptor(
        String id,
        String title,
        int sortOrder,
        boolean requiresNpcTarget,
        String sourceChoicePolicy,
        String category) {
    public static final String SOURCE_NONE = "none";
    public static final String SOURCE_DIALOGUE = "dialogue";
    public static final String SOURCE_NPC_SHOP = "npc_shop";
    public static final String SOURCE_CURRENCY = "currency";
    public static final String SOURCE_TELEPORTER = "teleporter";
    public static final String SOURCE_QUEST = "quest";
    public static final String SOURCE_ADDON = "addon";

    public static final String CATEGORY_GENERAL = "general";
    public static final String CATEGORY_VISUAL = "visual";
    public static final String CATEGORY_CONFIG = "config";

    public EditorDescriptor(String id, String title, int sortOrder, boolean requiresNpcTarget) {
        this(id, title, sortOrder, requiresNpcTarget, SOURCE_NONE, CATEGORY_GENERAL);
    }

    public EditorDescriptor(String id, String title, int sortOrder, boolean requiresNpcTarget, String sourceChoicePolicy) {
        this(id, title, sortOrder, requiresNpcTarget, sourceChoicePolicy, CATEGORY_GENERAL);
    }

    public EditorDescriptor {
        id = normalizeId(id);
        // A missing or blank title falls back to the normalized id. Example: id " My Editor " is
        // trimmed, lowercased and has its space replaced, so both id and title become "my_editor".
        title = title == null || title.isBlank() ? id : title.trim();
        sourceChoicePolicy = normalizeSourceChoicePolicy(sourceChoicePolicy);
        category = normalizeCategory(category);
    }

    public boolean isAvailableFor(int entityId) {
        // Any negative entity id counts as no target, so an editor that requires one is
        // unavailable for -1.
        return !requiresNpcTarget || entityId >= 0;
    }

    public boolean hasSourceChoice() {
        return !SOURCE_NONE.equals(sourceChoicePolicy);
    }

    private static String normalizeId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(java.util.Locale.ROOT);
        clean = clean.replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("editor id is blank");
        }
        return clean;
    }

    private static String normalizeSourceChoicePolicy(String value) {
        // Matching ignores case and surrounding spaces, so " Quest " becomes "quest", while an
        // unrecognized value becomes none without error.
        String clean = value == null ? SOURCE_NONE : value.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (clean) {
            case SOURCE_DIALOGUE, SOURCE_NPC_SHOP, SOURCE_CURRENCY, SOURCE_TELEPORTER, SOURCE_QUEST, SOURCE_ADDON -> clean;
            default -> SOURCE_NONE;
        };
    }

    private static String normalizeCategory(String value) {
        String clean = value == null ? CATEGORY_GENERAL : value.trim().toLowerCase(java.util.Locale.ROOT);
        return switch (clean) {
            case CATEGORY_VISUAL, CATEGORY_CONFIG -> clean;
            default -> CATEGORY_GENERAL;
        };
    }
}
