/*
 * The two ways the editor UI can be drawn: from the skin texture atlas, or with plain filled
 * shapes. next cycles through them in declaration order, so the style button of the settings
 * screen can step from one to the other.
 */
package net.lorvifen.cnpcirons.foundation.layout;

import java.util.Locale;

/** Render style of editor panels, controls and scrollbars. */
public enum UiRenderProfile {
    TEXTURE,
    DRAWING;

    /** @return whether controls are drawn from the skin texture */
    public boolean texture() {
        return this == TEXTURE;
    }

    /** @return the following style, wrapping from the last back to the first */
    public UiRenderProfile next() {
        UiRenderProfile[] values = values();
        return values[(ordinal() + 1) % values.length];
    }

    /** @return the lower-case name stored in settings files */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads a stored name without regard to case; null or an unknown name gives the fallback.
     */
    public static UiRenderProfile byId(String id, UiRenderProfile fallback) {
        for (UiRenderProfile value : values()) {
            if (value.id().equalsIgnoreCase(id == null ? "" : id.trim())) return value;
        }
        return fallback;
    }
}
