/*
 * Immutable record of whether a target is bound to a source, with every text field normalized in
 * the compact constructor so that equality and display use cleaned values. none builds the
 * unapplied state, and displayValue turns a state into a short label.
 */
package net.lorvifen.cnpcirons.foundation.api;

import java.util.Locale;

public record ApplyBindingState(String targetId, String bindingGroup, boolean applied, String sourceKind, String sourcePath, String displayName) {
    public ApplyBindingState {
        // The target id is lowercased, and every character outside a-z, 0-9, underscore, dot,
        // colon and hyphen becomes an underscore; a null or blank id throws
        // IllegalArgumentException.
        targetId = normalizeId(targetId);
        bindingGroup = normalizeOptional(bindingGroup);
        sourceKind = normalizeOptional(sourceKind);
        // The path and display name are only trimmed and keep their case; null becomes empty.
        sourcePath = clean(sourcePath);
        displayName = clean(displayName);
    }

    public static ApplyBindingState none(String targetId, String bindingGroup) {
        return new ApplyBindingState(targetId, bindingGroup, false, "", "", "");
    }

    public String displayValue() {
        if (!applied) {
            return "";
        }
        if (!displayName.isBlank()) {
            return displayName;
        }
        // Example: "quests\Main.JSON" becomes "quests/Main.JSON", whose leaf "Main.JSON" passes
        // the case-insensitive suffix check and is cut to "Main".
        if (!sourcePath.isBlank()) {
            String normalized = sourcePath.replace('\\', '/');
            int slash = normalized.lastIndexOf('/');
            String leaf = slash >= 0 ? normalized.substring(slash + 1) : normalized;
            return leaf.toLowerCase(java.util.Locale.ROOT).endsWith(".json")
                    ? leaf.substring(0, leaf.length() - ".json".length())
                    : leaf;
        }
        return "(applied)";
    }

    private static String normalizeId(String value) {
        String clean = normalizeOptional(value).replaceAll("[^a-z0-9_.:-]", "_");
        if (clean.isBlank()) {
            throw new IllegalArgumentException("apply binding target id is blank");
        }
        return clean;
    }

    private static String normalizeOptional(String value) {
        return clean(value).toLowerCase(java.util.Locale.ROOT);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
