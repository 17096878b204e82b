/*
 * Builds chat components and resolves strings that may be translation keys, treating null input as
 * empty throughout. translateIfKey peels leading and trailing & or § format codes, tests the rest
 * with looksLikeTranslationKey, translates it through translateOrFallback, and then puts the codes
 * back. The color, format and font helpers restyle a component and substitute an empty literal for
 * null.
 */
package net.lorvifen.cnpcirons.foundation;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public final class LorvifenGameEditorText {
    private LorvifenGameEditorText() {
    }

    public static MutableComponent literal(String text) {
        return Component.literal(text == null ? "" : text);
    }

    public static MutableComponent translatable(String key) {
        return Component.translatable(key == null ? "" : key);
    }

    public static MutableComponent translatable(String key, Object... arguments) {
        return Component.translatable(key == null ? "" : key, arguments);
    }

    public static String translate(String key) {
        return componentString(translatable(key));
    }

    public static String translateOrFallback(String key, String fallback) {
        String cleanKey = key == null ? "" : key.trim();
        String cleanFallback = fallback == null ? "" : fallback.trim();
        if (cleanKey.isBlank()) {
            return cleanFallback;
        }
        String translated = translate(cleanKey);
        // A result equal to the key means no translation was found, so the fallback wins. For
        // example, translateOrFallback("gui.x", "X") gives "X" when gui.x has no translation.
        return translated == null || translated.isBlank() || translated.equals(cleanKey) ? cleanFallback : translated;
    }

    public static String translateIfKey(String value) {
        return translateIfKey(value, false);
    }

    public static String translateIfKey(String value, boolean explicitKey) {
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            return "";
        }
        int start = 0;
        int end = clean.length();
        while (formatCodeAt(clean, start)) {
            start += 2;
        }
        // The start + 2 bound stops trailing codes from being peeled into the leading ones. For
        // "&aitem.sword&r", start becomes 2 and end becomes 12, leaving the key item.sword.
        while (end >= start + 2 && formatCodeAt(clean, end - 2)) {
            end -= 2;
        }
        String key = clean.substring(start, end);
        // With explicitKey the text is translated even if it does not look like a key. A missing
        // translation then returns the key itself between its codes.
        if (!explicitKey && !looksLikeTranslationKey(key)) {
            return clean;
        }
        return clean.substring(0, start) + translateOrFallback(key, key) + clean.substring(end);
    }

    private static boolean formatCodeAt(String value, int index) {
        // Both characters must be in range, so a lone & at the end is not a code. Only the listed
        // color and style letters count, in either case.
        return index >= 0
                && index + 1 < value.length()
                && (value.charAt(index) == '&' || value.charAt(index) == '\u00a7')
                && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(value.charAt(index + 1))) >= 0;
    }

    public static boolean looksLikeTranslationKey(String value) {
        String clean = value == null ? "" : value.trim();
        while (formatCodeAt(clean, 0)) {
            clean = clean.substring(2);
        }
        while (clean.length() >= 2 && formatCodeAt(clean, clean.length() - 2)) {
            clean = clean.substring(0, clean.length() - 2);
        }
        // A key needs a dot, no spaces, and only lowercase letters, digits and _.:- characters,
        // and it must not be all digits and punctuation. So "item.sword" passes, while "1.5" and
        // "Hello world" fail.
        return !clean.isBlank()
                && clean.indexOf('.') >= 0
                && clean.indexOf(' ') < 0
                && !clean.matches("[0-9._-]+")
                && clean.matches("[a-z0-9_.:-]+");
    }

    public static MutableComponent green(String text) {
        return literal(text).withStyle(ChatFormatting.GREEN);
    }

    public static MutableComponent formatted(MutableComponent component, ChatFormatting... formats) {
        MutableComponent result = component == null ? literal("") : component;
        // Null formats return the component unchanged.
        return formats == null ? result : result.withStyle(formats);
    }

    public static MutableComponent color(MutableComponent component, int rgb) {
        MutableComponent result = component == null ? literal("") : component;
        // The mask drops any alpha byte. For example, 0xFF112233 becomes 0x112233.
        return result.withStyle((UnaryOperator<Style>) style -> style.withColor(rgb & 0xffffff));
    }

    private static String componentString(Object component) {
        if (component == null) {
            return "";
        }
        if (component instanceof Component value) {
            return value.getString();
        }
        return String.valueOf(component);
    }

    public static MutableComponent font(MutableComponent component, String fontId) {
        if (component == null) {
            return literal("");
        }
        if (fontId == null || fontId.isBlank()) {
            return component;
        }
        // An id that does not parse leaves the component unstyled instead of failing.
        var font = Identifier.tryParse(fontId.trim());
        return font == null
                ? component
                : component.withStyle((UnaryOperator<Style>) style -> style.withFont(new FontDescription.Resource(font)));
    }
}
