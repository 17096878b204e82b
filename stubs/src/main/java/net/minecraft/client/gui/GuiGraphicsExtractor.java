/*
 * Stand-in for Minecraft's GuiGraphicsExtractor: what screens and the HUD draw with. Fills,
 * outlines and text go into a GuiRenderState with the current pose (a Matrix3x2fStack, as in the
 * game) and the current scissor; items, entities and textures are shown as labelled boxes. finish()
 * paints the frame into the picture the extractor was given.
 */
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;
import org.joml.Vector3f;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final int guiScale;
    private final int guiWidth;
    private final int guiHeight;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissorStack = new ArrayDeque<>();
    private Runnable deferredTooltip;

    /** Draws into the picture; one GUI unit is guiScale pixels. */
    public GuiGraphicsExtractor(BufferedImage image, int guiScale) {
        this.image = image;
        this.guiScale = Math.max(1, guiScale);
        this.guiWidth = image.getWidth() / this.guiScale;
        this.guiHeight = image.getHeight() / this.guiScale;
        this.guiRenderState = new GuiRenderState();
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }
    public Matrix3x2fStack pose() { return pose; }

    public void nextStratum() {
        guiRenderState.nextStratum();
    }

    /** Clips all later drawing to the rectangle (after the pose), inside any clip already active. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        ScreenRectangle rectangle = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
        ScreenRectangle parent = scissorStack.peekLast();
        if (parent != null) {
            ScreenRectangle inside = parent.intersection(rectangle);
            rectangle = inside == null ? ScreenRectangle.empty() : inside;
        }
        scissorStack.addLast(rectangle);
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissorStack.removeLast();
    }

    private ScreenRectangle scissor() {
        return scissorStack.peekLast();
    }

    private void shape(java.util.function.Consumer<Graphics2D> painter) {
        guiRenderState.addShape(new GuiRenderState.Paint(scissor(), GuiRenderState.transform(pose), painter));
    }

    /** Fills the rectangle between the two corners (in either order) with an ARGB colour. */
    public void fill(int x0, int y0, int x1, int y1, int color) {
        int left = Math.min(x0, x1);
        int top = Math.min(y0, y1);
        int width = Math.abs(x1 - x0);
        int height = Math.abs(y1 - y0);
        if (width == 0 || height == 0 || color >>> 24 == 0) return;
        shape(g -> {
            g.setColor(new Color(color, true));
            g.fillRect(left, top, width, height);
        });
    }

    /** A one pixel frame just inside the rectangle. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        text(font, FormattedCharSequence.forward(text, null), x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text == null) return;
        text(font, FormattedCharSequence.of(Font.runs(text)), x, y, color, shadow);
    }

    /** Draws a line of text with its top left corner at (x, y); a colour with zero alpha draws nothing. */
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text == null || color >>> 24 == 0) return;
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        ScreenRectangle box = new ScreenRectangle(x, y, Math.max(1, font.width(text)), font.lineHeight).transformMaxBounds(pose);
        ScreenRectangle clip = scissor();
        GuiRenderState.DrawnText drawn = clip == null || clip.intersection(box) != null
                ? new GuiRenderState.DrawnText(text.getString(), Math.round(at.x), Math.round(at.y), color) : null;
        guiRenderState.addText(new GuiRenderState.Paint(clip, GuiRenderState.transform(pose),
                g -> font.draw(g, text, x, y, color, shadow)), drawn);
    }

    /** An item is shown as a 16 by 16 box with the start of its name. */
    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        labelledBox(stack.getHoverName().getString(), x, y, x + 16, y + 16, 0xFF6A5A3A);
    }

    /** An entity is shown as a box filling the given area, labelled with the kind of render state. */
    public void entity(EntityRenderState state, float scale, Vector3f translation, Quaternionf rotation,
            Quaternionf cameraOrientation, int x0, int y0, int x1, int y1) {
        labelledBox(state == null ? "entity" : state.getClass().getSimpleName(), x0, y0, x1, y1, 0xFF3A5A6A);
    }

    private void labelledBox(String label, int x0, int y0, int x1, int y1, int color) {
        fill(x0, y0, x1, y1, 0x80000000 | color & 0xFFFFFF);
        outline(x0, y0, x1 - x0, y1 - y0, color);
        Vector2f at = pose.transformPosition(x0, y0, new Vector2f());
        int width = x1 - x0;
        guiRenderState.addText(new GuiRenderState.Paint(scissor(), GuiRenderState.transform(pose), g -> {
            Graphics2D clipped = (Graphics2D) g.create();
            try {
                clipped.clipRect(x0, y0, width, y1 - y0);
                clipped.setColor(Color.WHITE);
                clipped.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 6));
                clipped.drawString(label, x0 + 1, y0 + 7);
            } finally {
                clipped.dispose();
            }
        }), new GuiRenderState.DrawnText("[" + label + "]", Math.round(at.x), Math.round(at.y), color));
    }

    /** Shows the item's name in a tooltip box next to the position once the frame's other drawing is done. */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        setTooltipForNextFrame(font, font.split(stack.getHoverName(), Integer.MAX_VALUE), x, y);
    }

    /** Shows the lines in a tooltip box next to the position once the frame's other drawing is done. */
    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        Matrix3x2f at = new Matrix3x2f(pose);
        deferredTooltip = () -> {
            int width = 0;
            for (FormattedCharSequence line : lines) width = Math.max(width, font.width(line));
            int left = x + 12;
            int top = y - 12;
            int height = lines.size() * 10 + 6;
            pose.pushMatrix();
            pose.set(at);
            fill(left - 3, top - 3, left + width + 3, top + height - 3, 0xF0100010);
            outline(left - 3, top - 3, width + 6, height, 0x505000FF);
            for (FormattedCharSequence line : lines) {
                text(font, line, left, top, -1, true);
                top += 10;
            }
            pose.popMatrix();
        };
    }

    /** Draws what was put off to the end of the frame (the tooltip) on its own layer. */
    public void extractDeferredElements() {
        if (deferredTooltip != null) {
            nextStratum();
            Runnable tooltip = deferredTooltip;
            deferredTooltip = null;
            tooltip.run();
        }
    }

    /** Draws the deferred elements, then paints the whole frame into the picture. */
    public void finish() {
        extractDeferredElements();
        guiRenderState.paint(image, guiScale);
    }

    /** The texts this frame has drawn so far, with their screen positions. */
    public List<GuiRenderState.DrawnText> drawnTexts() {
        return guiRenderState.drawnTexts();
    }

    /** A texture drawn into a rectangle: shown as a box in the colour, labelled with the texture. */
    private void innerBlit(RenderPipeline pipeline, GpuTextureView textureView, GpuSampler sampler,
            int x0, int x1, int y0, int y1, float u0, float u1, float v0, float v1, int color) {
        if (color >>> 24 == 0) return;
        labelledBox(textureView == null ? String.valueOf(pipeline) : textureView.label(), x0, y0, x1, y1, color);
    }

    /** A texture repeated in tiles over a rectangle: shown like innerBlit, with the tile grid outlined. */
    private void innerTiledBlit(RenderPipeline pipeline, GpuTextureView textureView, GpuSampler sampler,
            int tileWidth, int tileHeight, int x0, int y0, int x1, int y1,
            float u0, float u1, float v0, float v1, int color) {
        if (color >>> 24 == 0) return;
        innerBlit(pipeline, textureView, sampler, x0, x1, y0, y1, u0, u1, v0, v1, color);
        for (int x = x0 + tileWidth; tileWidth > 0 && x < x1; x += tileWidth) fill(x, y0, x + 1, y1, color);
        for (int y = y0 + tileHeight; tileHeight > 0 && y < y1; y += tileHeight) fill(x0, y, x1, y + 1, color);
    }
}
