/* Stand-in for Minecraft's GuiGraphicsExtractor: what screens draw with. */
package net.minecraft.client.gui;

public class GuiGraphicsExtractor {
}
