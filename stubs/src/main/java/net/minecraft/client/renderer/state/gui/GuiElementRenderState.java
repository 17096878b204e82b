/* Stand-in for Minecraft's GuiElementRenderState: a piece of GUI geometry that writes its own vertices. */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {
    void buildVertices(VertexConsumer consumer);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The clip rectangle, or null for none. */
    ScreenRectangle scissorArea();

    /** Where the element lands on screen, or null when it lands nowhere. */
    ScreenRectangle bounds();
}
