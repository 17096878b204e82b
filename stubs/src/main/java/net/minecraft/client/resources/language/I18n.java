/* Stand-in for Minecraft's I18n: a translation key formatted with the current language. */
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;
import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {
    }

    /** The key's text with the arguments filled in; the key itself when the language lacks it. */
    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + pattern;
        }
    }
}
