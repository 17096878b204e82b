/*
 * Small text layout helpers for the editor: wrapping is handed to LabelFlowLayout, and the
 * single-line scale is always 1.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.List;
import java.util.function.ToIntFunction;

import net.lorvifen.cnpcirons.foundation.layout.LabelFlowLayout;

final class BattleworkTextLayout {
    static float singleLineScale(String value, int width, int height, ToIntFunction<String> measure) {
        return 1F;
    }

    /**
     * Wraps the text to the given width through the shared flow layout.
     */
    static List<String> lines(String value, int width, int height, ToIntFunction<String> measure) {
        // The width is raised to at least 1 before wrapping; height is not used.
        return LabelFlowLayout.text(value, Math.max(1, width), measure).lines();
    }

    private BattleworkTextLayout() {
    }
}
