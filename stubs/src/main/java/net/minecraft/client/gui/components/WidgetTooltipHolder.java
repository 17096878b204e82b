/* Stand-in for Minecraft's WidgetTooltipHolder: a widget's tooltip, drawn beside the mouse while the widget is hovered. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class WidgetTooltipHolder {
    private Tooltip tooltip;

    public Tooltip get() { return tooltip; }

    public void set(Tooltip tooltip) { this.tooltip = tooltip; }

    /** Puts the tooltip up for the end of the frame while the widget is hovered. */
    void extract(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered) {
        if (tooltip == null || !hovered) return;
        Font font = Minecraft.getInstance().font;
        graphics.setTooltipForNextFrame(font, font.split(tooltip.message(), 170), mouseX, mouseY);
    }
}
