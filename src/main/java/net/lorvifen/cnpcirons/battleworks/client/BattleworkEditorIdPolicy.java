/*
 * Picks ids for patterns the editor creates. The requested base is cleaned the way the document
 * cleans ids on clamp (trimmed, lower case, characters outside a-z, 0-9, "_", ".", ":", "/" and
 * "-" turned into "_", runs of "_" collapsed, at most 96 characters), so a later clamp keeps the
 * id as it is. A base already used by a pattern of the document gets the first free "_2", "_3"
 * ... suffix, the same suffixes the document's own de-duplication uses.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;

final class BattleworkEditorIdPolicy {
    private static final int MAX_LENGTH = 96;

    private BattleworkEditorIdPolicy() {}

    /**
     * For example "Pattern_copy" with "pattern_copy" taken gives "pattern_copy_2"; a blank base
     * falls back to "pattern".
     */
    static String uniquePatternId(BattleworkDocument document, String base) {
        String clean = clean(base);
        Set<String> existing = new HashSet<>();
        if (document != null && document.patterns != null) {
            for (BattleworkDocument.Pattern pattern : document.patterns) {
                if (pattern != null && pattern.id != null) existing.add(pattern.id);
            }
        }
        if (!existing.contains(clean)) return clean;
        for (int suffix = 2; ; suffix++) {
            String tail = "_" + suffix;
            // The suffix is kept whole; a base at the length limit gives up its last characters.
            String head = clean.length() + tail.length() > MAX_LENGTH
                    ? clean.substring(0, MAX_LENGTH - tail.length()) : clean;
            String candidate = head.endsWith("_") ? head + suffix : head + tail;
            if (!existing.contains(candidate)) return candidate;
        }
    }

    private static String clean(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.:/-]", "_");
        while (clean.contains("__")) clean = clean.replace("__", "_");
        if (clean.length() > MAX_LENGTH) clean = clean.substring(0, MAX_LENGTH);
        return clean.isBlank() ? "pattern" : clean;
    }
}
