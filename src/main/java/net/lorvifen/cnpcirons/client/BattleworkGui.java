/*
 * Rebuilds the GUI's current 2D affine pose as a Matrix4f, for code that needs the same transform
 * in 4x4 form.
 */
package net.lorvifen.cnpcirons.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;

/**
 * Converts the 2D GUI pose of a GuiGraphicsExtractor into an equivalent 4x4 matrix.
 */
public final class BattleworkGui {

    private BattleworkGui() {}

    public static Matrix4f matrix(GuiGraphicsExtractor g) {
        Matrix3x2fStack pose = g.pose();
        // The 3x2 translation column (m20, m21) maps to the 4x4 translation slots m30 and m31;
        // every other entry stays identity.
        return new Matrix4f()
                .m00(pose.m00())
                .m01(pose.m01())
                .m10(pose.m10())
                .m11(pose.m11())
                .m30(pose.m20())
                .m31(pose.m21());
    }
}
