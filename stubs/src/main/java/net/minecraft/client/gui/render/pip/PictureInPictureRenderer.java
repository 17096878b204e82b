/*
 * Stand-in for Minecraft's PictureInPictureRenderer: draws one kind of picture-in-picture state
 * into its own texture, which the GUI then shows in the state's box. Here there is no 3D
 * renderer, so the box is shown framed and labelled with the texture's label.
 */
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    public abstract Class<T> getRenderStateClass();

    /** Where the scene's origin sits, from the top of the box. */
    protected float getTranslateY(int height, int guiScale) {
        return height;
    }

    protected abstract String getTextureLabel();

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector nodes);

    /** Shows the state's box in the GUI. */
    public void prepare(T state, GuiRenderState guiState) {
        guiState.addLabelledBox(state.bounds(), state.scissorArea(), getTextureLabel());
    }
}
