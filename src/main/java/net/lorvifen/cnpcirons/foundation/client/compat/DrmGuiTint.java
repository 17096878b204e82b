/*
 * Stores a tint as a packed colour on the graphics object and multiplies it into each channel of a
 * colour, which the geometry helper does for every quad it emits.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Color tint stored on the graphics and multiplied into emitted quads. */
public final class DrmGuiTint
{
    private DrmGuiTint() {}

    public static void set(GuiGraphicsExtractor g, float r, float green, float b, float a)
    {
        ((DrmGuiExtraction) g).battleworks$tint(DrmGuiGeometry.color(r, green, b, a));
    }

    /**
     * Multiplies channel by channel with rounding: (c * t + 127) / 255, so 255 with 255 stays 255
     * and 128 with 255 stays 128.
     */
    public static int multiply(int color, int tint)
    {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8)
        {
            int value = (color >>> shift & 255) * (tint >>> shift & 255) + 127;
            result |= ((value / 255) << shift);
        }
        return result;
    }
}
