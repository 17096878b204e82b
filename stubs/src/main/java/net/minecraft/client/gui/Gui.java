/* Stand-in for Minecraft's Gui: the open screen, and the HUD drawn over the world when no screen hides it. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() { return screen; }

    /** The old screen is told it was removed; the new one is added and laid out at the window's GUI size. */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null && next != old) old.removed();
        screen = next;
        if (next != null) {
            next.added();
            Window window = minecraft.getWindow();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The HUD: every registered HUD element, in order. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        HudElementRegistry.extractAll(graphics, deltaTracker);
    }
}
