/*
 * Shows one LorvifenConfigTab inside a fixed panel with a scrollable form area, Close and style
 * buttons across the top, and Apply and Cancel along the bottom. The tab builds its controls
 * through the inner Context, and every control goes into both `form` and the screen's widget list.
 * Scrolling never moves widgets in place. It changes `scroll` and rebuilds, so the tab lays
 * everything out again from `contentY()`, which is `top()` minus the scroll offset. Widgets that
 * do not fit fully inside the visible band are hidden, and the tab's own drawing is clipped to
 * that band.
 */
package net.lorvifen.cnpcirons.foundation.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.foundation.api.client.LorvifenConfigTab;
import net.lorvifen.cnpcirons.foundation.api.client.LorvifenConfigTabContext;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextController;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.layout.ConfigScreenLayout;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;

public final class StandaloneConfigScreen extends StandaloneToolScreen {
    /**
     * Screen shown again when this one closes, whether by Close, Cancel or onClose.
     */
    private final Screen parent;
    private final LorvifenConfigTab tab;
    private final Context context = new Context();
    private final List<AbstractWidget> form = new ArrayList<>();
    private final EditorHoverTextController formHelp = new EditorHoverTextController();
    /**
     * Scroll offset in pixels, kept between 0 and maxScroll() by setScroll and buildScreen.
     */
    private double scroll;
    /**
     * Total form height reported by the tab through setContentHeight; never negative.
     */
    private int formHeight;
    /**
     * Distance from the thumb's top edge to the pointer while dragging, so the thumb keeps its
     * grip point.
     */
    private int grab;
    private boolean dragging;
    private String status = "";

    public StandaloneConfigScreen(Screen parent, LorvifenConfigTab tab) {
        this.parent = parent;
        this.tab = tab;
    }

    private ConfigScreenLayout.View layout() {
        return ConfigScreenLayout.of(
                width, height, Minecraft.getInstance().getWindow().getGuiScale());
    }

    @Override
    protected double renderScale() {
        return layout().scale();
    }

    @Override
    protected int editorWidth() {
        return layout().width();
    }

    @Override
    protected int editorHeight() {
        return layout().height();
    }

    @Override
    protected boolean drawsFullEditorFrame() {
        return false;
    }

    private int shellX() {
        return layout().x();
    }

    private int shellY() {
        // Kept at or below y 50 from the top so the panel clears the buttons placed at y 16 in
        // buildScreen.
        return Math.max(50, layout().y());
    }

    private int shellWidth() {
        return layout().panelWidth();
    }

    private int shellHeight() {
        // Capped so the panel ends at least 6 pixels above the bottom of the editor area.
        return Math.min(layout().panelHeight(), editorHeight() - shellY() - 6);
    }

    private int contentX() {
        // Left column is 250 wide on panels at least 800 wide and 190 otherwise.
        return shellX() + (shellWidth() >= 800 ? 250 : 190);
    }

    private int contentWidth() {
        return shellX() + shellWidth() - contentX() - 44;
    }

    private int top() {
        return shellY() + 84;
    }

    private int bottom() {
        return shellY() + shellHeight() - 46;
    }

    private int areaHeight() {
        return bottom() - top();
    }

    private int maxScroll() {
        return Math.max(0, formHeight - areaHeight());
    }

    private int thumbHeight() {
        // Thumb size is proportional to the visible share of the form, with a floor of 16.
        // Example: area 200 and form 800 give 200*200/800 = 50.
        return Math.max(16, areaHeight() * areaHeight() / Math.max(1, formHeight));
    }

    private int thumbY() {
        // Maps scroll onto the free track length. Example: area 200, thumb 50, maxScroll 600 and
        // scroll 300 give top + 150*300/600 = top + 75.
        return top() + (int) ((areaHeight() - thumbHeight()) * scroll / Math.max(1, maxScroll()));
    }

    private int trackX() {
        return shellX() + shellWidth() - 24;
    }

    /**
     * Lowers nothing; it only raises the cut to the top of any widget that straddles bottom(), so
     * that widget is hidden instead of half shown. The clip rectangle in drawContent uses the same
     * value. The result stays at least top()+1, so the clip height is never zero.
     */
    private int formBottom() {
        int end = bottom();
        for (AbstractWidget w : form) {
            if (w.getY() < end && w.getY() + w.getHeight() > end) {
                end = w.getY();
            }
        }
        return Math.max(top() + 1, end);
    }

    @Override
    protected void buildScreen() {
        form.clear();
        formHelp.clearRegions();
        tab.init(context);
        // formHeight is only known after tab.init, so scroll can be clamped only now. If it moved,
        // the widgets were placed at the old offset and the tab must lay them out again.
        double bounded = Math.max(0, Math.min(scroll, maxScroll()));
        if (bounded != scroll) {
            scroll = bounded;
            clearWidgets();
            form.clear();
            formHelp.clearRegions();
            tab.init(context);
        }
        int visibleBottom = formBottom();
        // A widget stays visible only when it lies wholly between top() and the cut line; hidden
        // widgets do not draw.
        for (AbstractWidget w : form) {
            w.visible = w.getY() >= top() && w.getY() + w.getHeight() <= visibleBottom;
        }
        Button close = action(68, 16, tr("close"), b -> onClose());
        String styleLabel = tr("style") + ": "
                + tr(ClientUiStyleSettings.current().texture() ? "texture" : "drawing");
        // Cycles to the next UI style, saves it under the working directory and rebuilds. If the
        // save fails, the exception message becomes the status line.
        action(68 + close.getWidth() + 6, 16, styleLabel, b -> {
            try {
                ClientUiStyleSettings.save(Path.of("."), ClientUiStyleSettings.current().next());
                rebuild();
            } catch (IOException failure) {
                status = failure.getMessage();
            }
        });
        // Cancel sits 6 pixels right of Apply: -174 + width equals -180 + width + 6.
        Button apply = action(shellX() + shellWidth() - 180, shellY() + shellHeight() - 30,
                tr("apply"), b -> tab.apply(context));
        action(shellX() + shellWidth() - 174 + apply.getWidth(),
                shellY() + shellHeight() - 30, tr("cancel"), b -> onClose());
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float dt) {
        DrmUiSkinRenderer.drawClientMainPanel(g, shellX(), shellY(), shellWidth(),
                shellHeight(), -266855132, -9800055);
        EditorLabelUi.draw(g, font, CnpcIronsText.literal(tr("settings")),
                shellX() + 24, shellY() + 22, shellWidth() - 48, -5767312, false);
        EditorLabelUi.draw(g, font, CnpcIronsText.literal(tr("settings")),
                shellX() + 24, shellY() + 50, contentX() - shellX() - 40,
                -7489537, false);
        DrmUiSkinRenderer.drawClientEditorEntry(g, shellX() + 24, top() + 5,
                contentX() - shellX() - 54, 24, true, false);
        EditorLabelUi.drawControl(g, font, CnpcIronsText.literal(tr("battleworks")),
                shellX() + 24, top() + 5, contentX() - shellX() - 54, 24, 8,
                true, -5767312, false);
        EditorLabelUi.draw(g, font, CnpcIronsText.literal(tr("battleworks")),
                contentX(), shellY() + 50, contentWidth(), -5767312, false);
        DrmUiSkinRenderer.drawClientVerticalDivider(g, contentX() - 12,
                shellY() + 50, shellHeight() - 94, -11181710);
        DrmUiSkinRenderer.drawClientDivider(g, contentX(), shellY() + 68,
                contentWidth(), -11181710);
        DrmUiSkinRenderer.drawClientDivider(g, shellX() + 20,
                shellY() + shellHeight() - 40, shellWidth() - 40, -11181710);
        // Clips the tab's drawing and the form widgets to the form band, with an 8-pixel margin on
        // the left. The finally block turns clipping off even if the tab's render throws.
        GuiPoseScissor.push(g, contentX() - 8, top() - 4, contentWidth() + 28,
                formBottom() - top() + 4);
        try {
            tab.render(context, g, mx, my, dt);
            for (AbstractWidget w : form) w.extractRenderState(g, mx, my, dt);
        } finally {
            g.disableScissor();
        }
        EditorLabelUi.draw(g, font, CnpcIronsText.literal(status),
                shellX() + 32, shellY() + shellHeight() - 30, Math.max(1, shellWidth() - 260),
                DrmUiTextColors.secondary(), false);
        // The scrollbar is drawn only when the form overflows. If drawClientScrollbar returns
        // false, the track and thumb are filled directly here.
        if (maxScroll() > 0 && !DrmUiSkinRenderer.drawClientScrollbar(g, trackX(),
                top(), 8, areaHeight(), thumbY(), thumbHeight(), true, dragging)) {
            g.fill(trackX(), top(), trackX() + 8, bottom(), -15656928);
            g.outline(trackX(), top(), 8, areaHeight(), -11181710);
            g.fill(trackX() + 1, thumbY(), trackX() + 7, thumbY() + thumbHeight(),
                    dragging ? -5767312 : -7489537);
        }
        // The last flag is true whenever the pointer is outside the form band, from contentX()-8
        // to the track and from top() to bottom().
        formHelp.render(g, font, mx, my, editorWidth(), editorHeight(),
                mx < contentX() - 8 || mx >= trackX() || my < top() || my >= bottom());
    }

    @Override
    protected boolean contentWheel(double x, double y, double delta) {
        // Accepts wheel input over the form and the track, up to 12 pixels inside the panel's
        // right edge. Each wheel unit moves 24 pixels, and a positive delta scrolls up.
        if (x < contentX() - 8 || x >= shellX() + shellWidth() - 12 || y < top() || y >= bottom()) {
            return false;
        }
        setScroll(scroll - delta * 24);
        return true;
    }

    private void setScroll(double value) {
        // Clamps, then rebuilds only when the value actually changed, so repeated drags past an
        // end do no work.
        double bounded = Math.max(0, Math.min(maxScroll(), value));
        if (bounded != scroll) {
            scroll = bounded;
            rebuild();
        }
    }

    @Override
    protected boolean contentClick(double x, double y, int button) {
        // Only a left click on the track strip (2 pixels either side of its 8-pixel width), inside
        // the area, while the form can scroll.
        if (button != 0 || maxScroll() == 0 || x < trackX() - 2 || x >= trackX() + 10
                || y < top() || y >= bottom()) return false;
        // Clicking on the thumb keeps the pointer's offset inside it. Clicking elsewhere on the
        // track centres the thumb under the pointer, and the immediate drag call jumps there.
        grab = y >= thumbY() && y < thumbY() + thumbHeight()
                ? (int) y - thumbY() : thumbHeight() / 2;
        dragging = true;
        return contentDrag(x, y, button);
    }

    @Override
    protected boolean contentDrag(double x, double y, int button) {
        if (!dragging || button != 0) return false;
        // Inverse of thumbY(). Example: area 200, thumb 50, maxScroll 600, grab 25 and y = top +
        // 100 give 75*600/150 = 300.
        setScroll((y - top() - grab) * maxScroll() / Math.max(1, areaHeight() - thumbHeight()));
        return true;
    }

    @Override
    protected boolean contentRelease(int button) {
        if (button != 0 || !dragging) return false;
        dragging = false;
        return true;
    }

    @Override
    public void onClose() {
        // Drops the tab's unapplied edits before going back. Cancel and Close both come through
        // here.
        tab.discard();
        show(parent);
    }

    /**
     * Registers a control with both the visible-band bookkeeping and the screen, so buildScreen
     * can hide it and drawContent can draw it clipped.
     */
    private <T extends AbstractWidget> T addForm(T widget) {
        form.add(widget);
        return addRenderableWidget(widget);
    }

    private final class Context implements LorvifenConfigTabContext {
        @Override public int panelX() { return shellX(); }
        @Override public int panelY() { return shellY(); }
        @Override public int panelWidth() { return shellWidth(); }
        @Override public int panelHeight() { return shellHeight(); }
        @Override public int contentX() { return StandaloneConfigScreen.this.contentX(); }
        /**
         * Tabs lay out from this y, so a larger scroll moves every control up by that many pixels
         * on the next rebuild.
         */
        @Override public int contentY() { return top() - (int) scroll; }
        @Override public int contentWidth() { return StandaloneConfigScreen.this.contentWidth(); }
        @Override public int contentHeight() { return areaHeight(); }
        @Override public Font font() { return StandaloneConfigScreen.this.font; }
        @Override public Path gameDirectory() { return Path.of(".").toAbsolutePath(); }

        @Override public Button addButton(int x, int y, int w, String label, Button.OnPress press) {
            return addForm(EditorControlUi.actionButton(x, y, w, CnpcIronsText.literal(label), press));
        }

        @Override public Button addSwitch(int x, int y, int w, String label, boolean on,
                Button.OnPress press) {
            // Height is at least 20, or the wrapped label height plus 6, wrapped at w-46 to leave
            // room for the 36-pixel switch.
            int h = Math.max(20, EditorLabelUi.height(font(), CnpcIronsText.literal(label), Math.max(1, w - 46)) + 6);
            // The switch shows the fixed `on` value it was built with, so a press must lead to a
            // rebuild to show the new state.
            return addForm(new Choice(x, y, w, h, label, press, () -> on, null, true, 0));
        }

        @Override public EditBox addTextField(int x, int y, int w,
                String value, int max, Consumer<String> changed) {
            EditorTextField field = new EditorTextField(font(), x, y, w, 18, CnpcIronsText.literal(value));
            field.limit(max); field.value(value); field.responder(changed);
            return addForm(field);
        }

        @Override public Button addFrameChoice(int x, int y, int w, int h, String label,
                BooleanSupplier selected,
                Consumer<GuiGraphicsExtractor> preview, Button.OnPress press) {
            // Caption starts 14 pixels above the requested bottom. The height grows to fit a
            // longer wrapped caption: h 60 with a 20-pixel caption gives max(60, 46+20+4) = 70.
            int labelY = Math.max(0, h - 14);
            int actualHeight = Math.max(h, labelY + EditorLabelUi.height(font(),
                    CnpcIronsText.literal(label), w - 10) + 4);
            return addForm(new Choice(x, y, w, actualHeight, label, press, selected, preview, false, labelY));
        }

        @Override public void addHelpRegion(int x, int y, int w, int h, String title, String description) {
            formHelp.addRegion(x, y, w, h, () -> title, () -> description);
        }

        /**
         * Negative heights count as 0, which leaves maxScroll() at 0.
         */
        @Override public void setContentHeight(int h) { formHeight = Math.max(0, h); }
        @Override public void setStatus(String value) { status = value == null ? "" : value; }
        @Override public void rebuild() { StandaloneConfigScreen.this.init(); }
    }

    /**
     * Button drawn either as a switch with a wrapped label beside it (toggle) or as a framed tile
     * with an optional preview and a caption starting at labelY.
     */
    private final class Choice extends Button {
        private final BooleanSupplier selected;
        private final Consumer<GuiGraphicsExtractor> preview;
        private final boolean toggle;
        private final String caption;
        private final int labelY;

        Choice(int x, int y, int w, int h, String label, Button.OnPress press,
                BooleanSupplier selected,
                Consumer<GuiGraphicsExtractor> preview, boolean toggle, int labelY) {
            super(x, y, w, h, CnpcIronsText.literal(label), press, DEFAULT_NARRATION);
            this.selected = selected;
            this.preview = preview;
            this.toggle = toggle;
            this.caption = label;
            this.labelY = labelY;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
            if (toggle) {
                if (!DrmUiSkinRenderer.drawClientSwitch(g, getX(), getY() + (getHeight() - 20) / 2,
                        36, 20, selected.getAsBoolean(), active)) {
                    // Used when drawClientSwitch returns false: a 36x16 track centred on the row,
                    // with the knob 3 pixels in when off and 21 pixels in when on.
                    int sy = getY() + (getHeight() - 20) / 2;
                    g.fill(getX(), sy + 2, getX() + 36, sy + 18,
                            selected.getAsBoolean() ? -12681101 : -14143431);
                    g.outline(getX(), sy + 2, 36, 16, -10391424);
                    int knob = getX() + (selected.getAsBoolean() ? 21 : 3);
                    g.fill(knob, sy + 4, knob + 12, sy + 16, -1709327);
                }
                EditorLabelUi.drawWrappedControl(g, StandaloneConfigScreen.this.font, getMessage(), getX() + 44,
                        getY(), Math.max(1, getWidth() - 44), getHeight(), 0, false,
                        DrmUiTextColors.primary(), false);
            } else {
                DrmUiSkinRenderer.drawClientMainPanel(g, getX(), getY(), getWidth(),
                        getHeight(), -14670547, -12037793);
                if (selected.getAsBoolean()) {
                    // Selection is read from the supplier on every frame, so frame tiles follow
                    // state without a rebuild.
                    g.outline(getX() + 2, getY() + 2, getWidth() - 4, getHeight() - 4, -5767312);
                }
                if (preview != null) preview.accept(g);
                if (!caption.isBlank()) {
                    EditorLabelUi.drawWrappedControl(g, StandaloneConfigScreen.this.font, CnpcIronsText.literal(caption),
                            getX() + 5, getY() + labelY, getWidth() - 10, getHeight() - labelY, 0,
                            true, DrmUiTextColors.primary(), false);
                }
            }
        }

        @Override
        public void playDownSound(SoundManager manager) {
            DrmUiSkinRenderer.playClientButtonClick(manager);
        }
    }
}
