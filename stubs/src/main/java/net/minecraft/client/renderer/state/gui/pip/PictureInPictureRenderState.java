/* Stand-in for Minecraft's PictureInPictureRenderState: a box of the GUI that a picture-in-picture renderer fills. */
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.joml.Matrix3x2fc;

public interface PictureInPictureRenderState {
    int x0();
    int y0();
    int x1();
    int y1();
    float scale();
    Matrix3x2fc pose();
    ScreenRectangle scissorArea();
    ScreenRectangle bounds();

    /** The box after the pose, cut to the scissor; null when nothing of it is left. */
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, ScreenRectangle scissorArea) {
        ScreenRectangle bounds = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        return scissorArea != null ? bounds.intersection(scissorArea) : bounds;
    }
}
