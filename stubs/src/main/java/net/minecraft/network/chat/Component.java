/* Stand-in for Minecraft's Component: a piece of chat/GUI text with a style and appended siblings. */
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    String getContentsText();

    Style getStyle();

    List<Component> getSiblings();

    /** The whole text: own contents followed by every sibling's text. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContentsText());
        for (Component sibling : getSiblings()) out.append(sibling.getString());
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    default MutableComponent plainCopy() {
        return MutableComponent.text(getContentsText());
    }

    static MutableComponent literal(String text) {
        return MutableComponent.text(text);
    }

    static MutableComponent empty() {
        return MutableComponent.text("");
    }


    static MutableComponent translatable(String key) {
        return MutableComponent.translated(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translated(key, args);
    }

}
