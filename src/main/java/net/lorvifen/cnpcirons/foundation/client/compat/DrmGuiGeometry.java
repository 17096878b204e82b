/*
 * Builds coloured or textured GUI quads and submits them directly to the GUI render state. quad
 * multiplies in the current tint and freezes the vertices and pose. It then computes screen
 * bounds, clips them to the scissor and skips quads that are empty or fully transparent. The Quad
 * record replays the stored vertices when the renderer asks for them.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/** GUI adapter for textured or solid colored quads. */
public final class DrmGuiGeometry
{
    private DrmGuiGeometry() {}

    /**
     * Packs clamped float channels into an ARGB int with alpha in the top byte.
     */
    public static int color(float r, float g, float b, float a)
    {
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int channel(float v)
    {
        // Clamps to the range 0 to 1 before scaling, so 0.5 becomes round(127.5) = 128 and values
        // like 1.2 become 255.
        return Math.round(Math.max(0.0f, Math.min(1.0f, v)) * 255.0f);
    }

    /** {@code xyuv} contains four x/y/u/v vertices. */
    public static void quad(GuiGraphicsExtractor graphics, Identifier texture, Matrix3x2fc pose,
            float[] xyuv, int color)
    {
        // Expects exactly 16 floats, laid out as x, y, u, v for each of the four corners.
        if (xyuv.length != 16) throw new IllegalArgumentException("GUI quad requires four xyuv vertices");
        DrmGuiExtraction access = (DrmGuiExtraction) graphics;
        color = DrmGuiTint.multiply(color, access.battleworks$tint());
        // The vertices and pose are copied because the element is built later, after the caller
        // may have reused its array or changed its pose stack.
        float[] vertices = xyuv.clone();
        Matrix3x2f matrixAtEmission = new Matrix3x2f(pose);
        float left = Float.POSITIVE_INFINITY;
        float top = left;
        float right = Float.NEGATIVE_INFINITY;
        float bottom = right;
        // Transforms each corner by the pose to find the screen-space bounding box; the step of 4
        // skips over the u and v values.
        for (int i = 0; i < 16; i += 4)
        {
            Vector2f transformed = matrixAtEmission.transformPosition(vertices[i], vertices[i + 1], new Vector2f());
            left = Math.min(left, transformed.x);
            top = Math.min(top, transformed.y);
            right = Math.max(right, transformed.x);
            bottom = Math.max(bottom, transformed.y);
        }
        // Floors the minimum and ceils the maximum, so corners at 10.4 and 20.2 give x 10 and
        // width 11.
        ScreenRectangle bounds = new ScreenRectangle(
                (int) Math.floor(left), (int) Math.floor(top),
                (int) Math.ceil(right) - (int) Math.floor(left),
                (int) Math.ceil(bottom) - (int) Math.floor(top));
        ScreenRectangle scissor = access.battleworks$scissor();
        if (scissor != null) bounds = bounds.intersection(scissor);
        // A null intersection, an empty area or an alpha of zero after tinting means nothing is
        // submitted.
        if (bounds == null || bounds.width() == 0 || bounds.height() == 0 || color >>> 24 == 0) return;
        TextureSetup setup = TextureSetup.noTexture();
        RenderPipeline pipeline = RenderPipelines.GUI;
        // With no texture, the untextured pipeline and empty texture setup stay in place.
        if (texture != null)
        {
            AbstractTexture resolved = Minecraft.getInstance().getTextureManager().getTexture(texture);
            setup = TextureSetup.singleTexture(resolved.getTextureView(), resolved.getSampler());
            pipeline = RenderPipelines.GUI_TEXTURED;
        }
        access.battleworks$guiState().addGuiElement(new Quad(matrixAtEmission, vertices, color, pipeline, setup, scissor, bounds));
    }

    private record Quad(Matrix3x2f pose, float[] vertices, int color, RenderPipeline pipeline,
            TextureSetup textureSetup, ScreenRectangle scissorArea,
            ScreenRectangle bounds) implements GuiElementRenderState
    {
        @Override
        public void buildVertices(VertexConsumer consumer)
        {
            for (int i = 0; i < 16; i += 4)
            {
                var vertex = consumer.addVertexWith2DPose(pose, vertices[i], vertices[i + 1]);
                // UVs are written only for the textured pipeline; the plain pipeline takes
                // position and colour alone.
                if (pipeline == RenderPipelines.GUI_TEXTURED) vertex.setUv(vertices[i + 2], vertices[i + 3]);
                vertex.setColor(color);
            }
        }
    }
}
