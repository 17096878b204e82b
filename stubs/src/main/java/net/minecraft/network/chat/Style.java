/* Stand-in for Minecraft's Style: colour, emphasis and font of a text component. */
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only colour, emphasis and font, while the game's Style also carries click and hover
 * events, insertion text and shadow colour.
 */
public record Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
        Boolean obfuscated, FontDescription font) {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    public Integer getColorValue() { return color; }
    public boolean isBold() { return Boolean.TRUE.equals(bold); }
    public boolean isUnderlined() { return Boolean.TRUE.equals(underlined); }
    public boolean isStrikethrough() { return Boolean.TRUE.equals(strikethrough); }

    public Style withColor(int rgb) { return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, font); }
    /**
     * A null format leaves the colour as it is here, whereas the game's withColor(null) clears it.
     */
    public Style withColor(ChatFormatting format) { return format == null || format.getColor() == null ? this : withColor(format.getColor()); }
    public Style withBold(Boolean value) { return new Style(color, value, italic, underlined, strikethrough, obfuscated, font); }
    public Style withItalic(Boolean value) { return new Style(color, bold, value, underlined, strikethrough, obfuscated, font); }
    public Style withUnderlined(Boolean value) { return new Style(color, bold, italic, value, strikethrough, obfuscated, font); }
    public Style withStrikethrough(Boolean value) { return new Style(color, bold, italic, underlined, value, obfuscated, font); }
    public Style withObfuscated(Boolean value) { return new Style(color, bold, italic, underlined, strikethrough, value, font); }
    public Style withFont(FontDescription value) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, value); }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, font != null ? font : parent.font);
    }
}
