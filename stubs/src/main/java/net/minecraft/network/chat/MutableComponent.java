/* Stand-in for Minecraft's MutableComponent: literal or translated text whose style and siblings can change. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Keeps Object identity for equals and hashCode, unlike the game's MutableComponent, which
 * compares contents, style and siblings.
 */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    static MutableComponent text(String text) {
        return new MutableComponent(text == null ? "" : text, null, null);
    }

    static MutableComponent translated(String key, Object[] args) {
        return new MutableComponent(null, key, args);
    }


    @Override
    public String getContentsText() {
        if (literal != null) return literal;
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] shown = new Object[args.length];
        // Component arguments are flattened to plain strings, so their styles are lost, and the
        // pattern goes through String.format, where a specifier that does not fit its string
        // argument gives back the raw pattern.
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            return String.format(pattern, shown);
        } catch (java.util.IllegalFormatException e) {
            return pattern;
        }
    }

    @Override public Style getStyle() { return style; }
    @Override public List<Component> getSiblings() { return siblings; }

    @Override
    public MutableComponent plainCopy() {
        return literal != null ? text(literal) : translated(key, args);
    }

    public MutableComponent setStyle(Style value) {
        this.style = value == null ? Style.EMPTY : value;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }


    public MutableComponent withStyle(UnaryOperator<Style> change) {
        this.style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }


    @Override public String toString() { return getString(); }
}
