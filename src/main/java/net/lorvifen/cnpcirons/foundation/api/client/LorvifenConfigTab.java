/*
 * Callbacks for one configuration tab; every method defaults to a no-op and hasApplyButton to
 * false, so a tab overrides only what it needs.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface LorvifenConfigTab {
    default boolean hasApplyButton() {
        return false;
    }

    default void init(LorvifenConfigTabContext context) {
    }

    default void render(LorvifenConfigTabContext context, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }

    default void apply(LorvifenConfigTabContext context) {
    }

    default void discard() {
    }
}
