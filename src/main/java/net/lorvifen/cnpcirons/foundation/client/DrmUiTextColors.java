/*
 * Text colors for the editor UI, built as opaque ARGB from the configured RGB, with a dimmed
 * secondary shade and a pass-through shadow flag.
 */
package net.lorvifen.cnpcirons.foundation.client;

public final class DrmUiTextColors {
    private DrmUiTextColors() {}

    public static int primary() {
        return 0xFF000000
                | ClientUiStyleSettings.textColorRgb();
    }

    /**
     * Each channel is scaled by its own ratio and rounded; white becomes 205, 211, 217, that is
     * 0xFFCDD3D9.
     */
    public static int secondary() {
        int color = ClientUiStyleSettings.textColorRgb();
        int red = scale((color >> 16) & 0xFF, 174, 216);
        int green = scale((color >> 8) & 0xFF, 183, 221);
        int blue = scale(color & 0xFF, 197, 232);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    public static boolean shadowEnabled() {
        return ClientUiStyleSettings.textShadowEnabled();
    }

    private static int scale(int channel, int numerator, int denominator) {
        return Math.max(0, Math.min(255, Math.round(channel * numerator / (float) denominator)));
    }
}
