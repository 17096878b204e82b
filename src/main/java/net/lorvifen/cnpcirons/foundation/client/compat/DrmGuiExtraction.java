/*
 * Declares the extra state a mixin adds to the GUI graphics object: the render state, the current
 * scissor, and a settable tint and deferred tooltip. The geometry and tint helpers cast the
 * graphics object to this interface to read and write that state.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Internal state added to {@code GuiGraphicsExtractor} through mixin. */
public interface DrmGuiExtraction
{
    GuiRenderState battleworks$guiState();
    ScreenRectangle battleworks$scissor();
    int battleworks$tint();
    void battleworks$tint(int color);
    Runnable battleworks$tooltip();
    void battleworks$tooltip(Runnable tooltip);
}
