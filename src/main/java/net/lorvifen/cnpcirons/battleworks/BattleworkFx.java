/*
 * Defines three effect action types, fills player, uuid and target placeholders into effect text,
 * and normalizes an action's params in place. expand does the plain token swaps first and the
 * @npc/@target selectors last. A placeholder that appears without a non-blank context value throws
 * IllegalArgumentException. clamp writes back every param it reads, so absent params end up stored
 * with their defaults.
 */
package net.lorvifen.cnpcirons.battleworks;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BattleworkFx {
    public static final String SOUND = "lorvifen_battleworks:sound";
    public static final String TITLE = "lorvifen_battleworks:title";
    public static final String COMMAND = "lorvifen_battleworks:command";
    public static final List<String> TYPES = List.of(SOUND, TITLE, COMMAND);

    private BattleworkFx() {}

    public record Context(String npcUuid, String targetUuid, String playerName, String playerUuid) {}

    public static String expand(String text, Context context) {
        // Null text becomes empty, which holds no token, so it returns "" without needing any
        // context.
        String result = text == null ? "" : text;
        for (String alias : List.of("${player}", "{player}", "%player%")) result = replace(result, alias, context.playerName());
        for (String alias : List.of("{uuid}", "%uuid%")) result = replace(result, alias, context.playerUuid());
        result = replace(result, "{target}", context.targetUuid());
        // Selectors match only when no letter, digit or underscore sits beside them, so "tp @npc
        // ~" gets the uuid while "@npcs" stays as is.
        result = selector(result, "@npc", context.npcUuid());
        return selector(result, "@target", context.targetUuid());
    }

    private static String replace(String text, String token, String value) {
        // Returning early here means missing context fails only when the text actually uses the
        // token.
        if (!text.contains(token)) return text;
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing context for " + token);
        return text.replace(token, value);
    }

    private static String selector(String text, String token, String value) {
        Matcher match = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(token)
                + "(?![A-Za-z0-9_])").matcher(text);
        if (!match.find()) return text;
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Missing context for " + token);
        // quoteReplacement stops a $ or \ in the value from being read as a group reference.
        return match.replaceAll(Matcher.quoteReplacement(value));
    }

    public static void clamp(BattleworkDocument.Action action) {
        if (!TYPES.contains(action.type)) return;
        if (SOUND.equals(action.type)) {
            action.params.put("soundId", limited(action.text("soundId",
                    "minecraft:block.note_block.pling"), 160));
            // Out-of-range finite values are pinned to the bounds, e.g. volume 9 becomes 4 and
            // pitch 0 becomes 0.1.
            action.params.put("volume", Math.max(0, Math.min(4, action.decimal("volume", 1))));
            action.params.put("pitch", Math.max(0.1, Math.min(2, action.decimal("pitch", 1))));
        } else if (TITLE.equals(action.type)) {
            action.params.put("title", limited(action.text("title", ""), 256));
            action.params.put("subtitle", limited(action.text("subtitle", ""), 256));
            // Any audience other than exactly "nearby" becomes "target".
            action.params.put("audience", "nearby".equals(action.text("audience", "target"))
                    ? "nearby" : "target");
            action.params.put("radius", Math.max(1, Math.min(128, action.decimal("radius", 32))));
            // stay defaults to 40 ticks and the fades to 5 ticks.
            for (String key : List.of("fadeIn", "stay", "fadeOut")) action.params.put(key, Math.max(0,
                    Math.min(1200, action.integer(key, "stay".equals(key) ? 40 : 5))));
        } else {
            // Leading whitespace and then every leading slash are removed, so "  //say hi" is
            // stored as "say hi".
            String value = action.text("command", "").stripLeading();
            while (value.startsWith("/")) value = value.substring(1);
            action.params.put("command", limited(value, 2048));
            action.params.put("executor", "target".equals(action.text("executor", "npc"))
                    ? "target" : "npc");
        }
    }

    private static String limited(String text, int limit) { return text.length() > limit
            ? text.substring(0, limit) : text; }
}
