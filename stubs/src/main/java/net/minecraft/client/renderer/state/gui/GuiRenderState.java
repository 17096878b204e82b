/*
 * Stand-in for Minecraft's GuiRenderState: everything one GUI frame draws, kept per stratum (each
 * stratum's shapes first, then its text, as the game layers them) and painted into a picture.
 * Every drawn text is also kept with its screen position, so the frame can be dumped as text.
 */
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import org.joml.Matrix3x2fc;

public class GuiRenderState {
    /** One drawing step: its clip (GUI units, null for none), its pose and what it paints in local units. */
    public record Paint(ScreenRectangle clip, AffineTransform pose, Consumer<Graphics2D> painter) {
    }

    /** A text as it lands on the screen: its top left corner in GUI units and its ARGB colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private record Stratum(List<Paint> shapes, List<Paint> texts) {
    }

    private static final java.awt.Font LABEL_FONT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 6);
    private static List<PictureInPictureRenderer<?>> pictureInPictureRenderers;
    private final List<Stratum> strata = new ArrayList<>();
    private final List<DrawnText> drawnTexts = new ArrayList<>();

    public GuiRenderState() {
        nextStratum();
    }

    /** Starts a new layer: everything added from now on is painted over all that came before. */
    public void nextStratum() {
        strata.add(new Stratum(new ArrayList<>(), new ArrayList<>()));
    }

    private Stratum current() {
        return strata.get(strata.size() - 1);
    }

    public void addShape(Paint paint) {
        current().shapes().add(paint);
    }

    public void addText(Paint paint, DrawnText text) {
        current().texts().add(paint);
        if (text != null) drawnTexts.add(text);
    }

    /** Takes the element's quads (every four vertices, already in GUI units) and fills them with their colour. */
    public void addGuiElement(GuiElementRenderState element) {
        Quads quads = new Quads();
        element.buildVertices(quads);
        if (quads.paths.isEmpty()) return;
        List<Path2D.Float> paths = List.copyOf(quads.paths);
        List<Integer> colors = List.copyOf(quads.colors);
        addShape(new Paint(element.scissorArea(), new AffineTransform(), g -> {
            for (int i = 0; i < paths.size(); i++) {
                g.setColor(new Color(colors.get(i), true));
                g.fill(paths.get(i));
            }
        }));
    }

    /** A picture-in-picture box is shown by the renderer registered for its kind, or as a plain labelled box. */
    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        for (PictureInPictureRenderer<?> renderer : pictureInPictureRenderers()) {
            if (renderer.getRenderStateClass().isInstance(state)) {
                prepare(renderer, state);
                return;
            }
        }
        addLabelledBox(state.bounds(), state.scissorArea(), "picture-in-picture");
    }

    @SuppressWarnings("unchecked")
    private <T extends PictureInPictureRenderState> void prepare(PictureInPictureRenderer<T> renderer, PictureInPictureRenderState state) {
        renderer.prepare((T) state, this);
    }

    private static synchronized List<PictureInPictureRenderer<?>> pictureInPictureRenderers() {
        if (pictureInPictureRenderers == null) {
            pictureInPictureRenderers = PictureInPictureRendererRegistry.createRenderers(new PictureInPictureRendererRegistry.Context());
        }
        return pictureInPictureRenderers;
    }

    /** A framed dark box (GUI units, already on screen) with its label at the top left, kept with the frame's texts. */
    public void addLabelledBox(ScreenRectangle bounds, ScreenRectangle clip, String label) {
        if (bounds == null) return;
        addShape(new Paint(clip, new AffineTransform(), g -> {
            g.setColor(new Color(0x80202830, true));
            g.fillRect(bounds.x(), bounds.y(), bounds.width(), bounds.height());
            g.setColor(new Color(0xFF8090A0, true));
            g.drawRect(bounds.x(), bounds.y(), bounds.width() - 1, bounds.height() - 1);
        }));
        addText(new Paint(clip, new AffineTransform(), g -> {
            g.clipRect(bounds.x(), bounds.y(), bounds.width(), bounds.height());
            g.setColor(Color.WHITE);
            g.setFont(LABEL_FONT);
            g.drawString(label, bounds.x() + 2, bounds.y() + 8);
        }), new DrawnText("[" + label + "]", bounds.x(), bounds.y(), 0xFFFFFFFF));
    }

    /** Every text drawn so far in this frame, in drawing order. */
    public List<DrawnText> drawnTexts() {
        return List.copyOf(drawnTexts);
    }

    /** Paints the frame into the picture; one GUI unit is guiScale pixels. */
    public void paint(BufferedImage image, double guiScale) {
        Graphics2D base = image.createGraphics();
        try {
            base.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            base.scale(guiScale, guiScale);
            for (Stratum stratum : strata) {
                for (Paint paint : stratum.shapes()) paint(base, paint);
                for (Paint paint : stratum.texts()) paint(base, paint);
            }
        } finally {
            base.dispose();
        }
    }

    private static void paint(Graphics2D base, Paint paint) {
        Graphics2D g = (Graphics2D) base.create();
        try {
            ScreenRectangle clip = paint.clip();
            if (clip != null) g.clipRect(clip.x(), clip.y(), clip.width(), clip.height());
            g.transform(paint.pose());
            paint.painter().accept(g);
        } finally {
            g.dispose();
        }
    }

    public static AffineTransform transform(Matrix3x2fc pose) {
        return new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21());
    }

    /** Collects vertices four at a time into filled quads with the first vertex's colour. */
    private static final class Quads implements VertexConsumer {
        final List<Path2D.Float> paths = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        private final float[] xy = new float[8];
        private int count;
        private int color = -1;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            if (count == 4) count = 0;
            xy[count * 2] = x;
            xy[count * 2 + 1] = y;
            count++;
            if (count == 4) {
                Path2D.Float path = new Path2D.Float();
                path.moveTo(xy[0], xy[1]);
                for (int i = 1; i < 4; i++) path.lineTo(xy[i * 2], xy[i * 2 + 1]);
                path.closePath();
                paths.add(path);
                colors.add(color);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return setColor(a << 24 | r << 16 | g << 8 | b);
        }

        /** The colour belongs to the vertex just added; a quad is filled with its first vertex's colour. */
        @Override
        public VertexConsumer setColor(int argb) {
            if (count == 1) color = argb;
            return this;
        }

        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }
}
