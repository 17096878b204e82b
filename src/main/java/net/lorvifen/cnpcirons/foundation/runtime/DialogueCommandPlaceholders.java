/*
 * Rewrites a command string before it runs: player name and UUID placeholders are swapped first,
 * then the NPC selector. A null command, name or UUID becomes empty text, so the result is never
 * null.
 */
package net.lorvifen.cnpcirons.foundation.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands player placeholders in commands and replaces the standalone
 * {@code @npc} selector with the NPC UUID when one is given.
 */
public final class DialogueCommandPlaceholders {
    private static final Pattern NPC_SELECTOR =
            Pattern.compile("(?<![A-Za-z0-9_])@npc(?![A-Za-z0-9_])");

    private DialogueCommandPlaceholders() {
    }

    public static String expand(String command,
                                String playerName,
                                String playerUuid,
                                String npcUuid) {
        String result = command == null ? "" : command;
        String safePlayerName = playerName == null ? "" : playerName;
        String safePlayerUuid = playerUuid == null ? "" : playerUuid;
        // These are literal, non-regex replacements, and every occurrence of each form is
        // replaced.
        result = result.replace("${player}", safePlayerName)
                .replace("{player}", safePlayerName)
                .replace("%player%", safePlayerName)
                .replace("{uuid}", safePlayerUuid)
                .replace("%uuid%", safePlayerUuid);
        return replaceNpc(result, npcUuid);
    }

    public static boolean containsNpc(String command) {
        return command != null && NPC_SELECTOR.matcher(command).find();
    }

    public static String replaceNpc(String command, String npcUuid) {
        String result = command == null ? "" : command;
        // A missing or blank NPC UUID leaves every @npc in place.
        if (npcUuid == null || npcUuid.isBlank()) return result;
        // quoteReplacement keeps any $ or backslash in the trimmed UUID literal rather than
        // reading it as a group reference.
        return NPC_SELECTOR.matcher(result)
                .replaceAll(Matcher.quoteReplacement(npcUuid.trim()));
    }
}
