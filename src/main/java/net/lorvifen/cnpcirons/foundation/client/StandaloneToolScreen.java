/*
 * Provides the base for standalone editor screens that draw a fixed 960x540 layout scaled to the
 * window. Subclasses build their widgets through the action, entryAction and toolbar helpers, and
 * each helper records the button in a tool list together with its drawing style. The render method
 * draws the frame, then the subclass content, then every recorded tool, then the hover texts. It
 * does all of this inside one scaled pose, and mouse input is divided by the same scale before it
 * reaches the content hooks or the widgets.
 */
package net.lorvifen.cnpcirons.foundation.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextController;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.layout.EditorViewport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

/** Shared standalone tool shell with a toolbar, navigation buttons and hover texts. */
abstract class StandaloneToolScreen extends DrmScreen
{
    /**
     * Says how the render loop draws a button: a non-null icon selects the toolbar skin, entry
     * selects the list-entry skin, and a plain button with neither draws its own render state.
     */
    private record Tool(Button button, DrmUiSkinRenderer.ToolbarIcon icon, boolean entry) {}

    /**
     * Kept in the order buttons were added, and drawn in that order; refilled from empty on every
     * init.
     */
    private final List<Tool> tools = new ArrayList<>();
    private final EditorHoverTextController hover = new EditorHoverTextController();

    protected StandaloneToolScreen() { super(CnpcIronsText.literal("BattleWorks")); }

    /**
     * Prefixes the key with the standalone translation namespace, so tr("save") looks up
     * lorvifen_battleworks.standalone.save.
     */
    protected final String tr(String key)
    {
        return I18n.get("lorvifen_battleworks.standalone." + key);
    }

    /** Scales the screen against a 960x540 authoring grid. */
    protected double renderScale()
    {
        return EditorViewport.scale(width, height, 960, 540,
                Minecraft.getInstance().getWindow().getGuiScale());
    }

    protected int editorWidth()
    {
        return EditorViewport.width(width, renderScale(), 960);
    }

    protected int editorHeight()
    {
        return EditorViewport.height(height, renderScale(), 540);
    }

    protected boolean drawsFullEditorFrame()
    {
        return true;
    }

    @Override
    protected final void init()
    {
        // All three collections are cleared before rebuilding, so a call to rebuild() does not
        // stack duplicate buttons, tools or hover regions.
        clearWidgets();
        tools.clear();
        hover.clearRegions();
        buildScreen();
        // Navigation buttons are added after buildScreen, so they come last in the tool list and
        // are drawn over the content buttons.
        EditorNavigationButtons.add(this, this::navigation, () -> {});
    }

    protected abstract void buildScreen();
    protected abstract void drawContent(GuiGraphicsExtractor g, int mx, int my, float pt);

    /**
     * Uses x to pick the icon: a button placed at x 16 gets BACK and any other x gets FORWARD. It
     * also adds a hover region of the button's width and a fixed height of 20.
     */
    private Button navigation(int x, int y, int w, String label, Button.OnPress action)
    {
        Button b = action(x, y, w, label, action);
        // Replaces the plain Tool that action just appended, which relies on action adding exactly
        // one entry to the end of the list.
        tools.set(tools.size() - 1, new Tool(b,
                x == 16 ? DrmUiSkinRenderer.ToolbarIcon.BACK
                : DrmUiSkinRenderer.ToolbarIcon.FORWARD, false));
        hover.addRegion(x, y, w, 20, () -> label, () -> "");
        return b;
    }

    /**
     * Every toolbar button sits at y 16 and is 20 by 20; the tip text is used both as the button
     * label and as its hover text.
     */
    protected final Button toolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, String tip, Button.OnPress a)
    {
        Button b = action(x, 16, 20, tip, a);
        tools.set(tools.size() - 1, new Tool(b, icon, false));
        hover.addRegion(x, 16, 20, 20, () -> tip, () -> "");
        return b;
    }

    /**
     * Sizes the button to the label's text width plus 16, with a minimum of 40, so a label 10 wide
     * still gets a 40-wide button.
     */
    protected final Button action(int x, int y, String label, Button.OnPress a)
    {
        return action(x, y, Math.max(40, font.width(label) + 16), label, a);
    }

    protected final Button action(int x, int y, int width, String label, Button.OnPress a)
    {
        Button b = addRenderableWidget(EditorControlUi.actionButton(x, y, width, CnpcIronsText.literal(label), a));
        tools.add(new Tool(b, null, false));
        return b;
    }

    /**
     * Entry buttons are drawn as list rows instead of standard buttons; a row counts as selected
     * when its label starts with "> ".
     */
    protected final Button entryAction(int x, int y, int width, String label, Button.OnPress a)
    {
        Button b = action(x, y, width, label, a);
        tools.set(tools.size() - 1, new Tool(b, null, true));
        return b;
    }

    protected final void show(Screen screen) { Minecraft.getInstance().gui.setScreen(screen); }
    /**
     * Runs the full init, so all widgets, tools and hover regions are rebuilt from scratch.
     */
    protected final void rebuild() { init(); }

    @Override
    public final void render(GuiGraphicsExtractor g, int mx, int my, float pt)
    {
        double scale = renderScale();
        // Converts window mouse coordinates into editor coordinates: at scale 1.5 a mouse x of 300
        // becomes 200, matching the positions the buttons were laid out at.
        int sx = (int) Math.round(mx / scale), sy = (int) Math.round(my / scale);
        g.pose().pushMatrix();
        g.pose().scale((float) scale, (float) scale);
        try
        {
            // Covers only the editor-sized area, because the pose is already scaled and
            // editorWidth and editorHeight are in editor units.
            g.fill(0, 0, editorWidth(), editorHeight(), 0xE010141A);
            if (drawsFullEditorFrame())
            {
                DrmUiSkinRenderer.drawClientMainPanel(g, 6, 6, editorWidth() - 12, editorHeight() - 12,
                        0xF0181D24, 0xFF3A3F4A);
                EditorTopbarLayout.drawDivider(g, editorWidth());
            }
            drawContent(g, sx, sy, pt);
            for (Tool tool : tools)
            {
                Button b = tool.button();
                if (tool.entry())
                {
                    // When the skinned entry draw returns false, a flat fill is drawn instead,
                    // with a different colour while the row is hovered.
                    if (!DrmUiSkinRenderer.drawClientEditorEntry(g, b.getX(), b.getY(),
                                b.getWidth(), 20, b.getMessage().getString().startsWith("> "),
                                b.isMouseOver(sx, sy)))
                    {
                        g.fill(b.getX(), b.getY(), b.getX() + b.getWidth(), b.getY() + 20,
                                b.isMouseOver(sx, sy) ? 0xFF293943 : 0xFF1E2C34);
                    }
                    EditorLabelUi.drawControl(g, font, b.getMessage(), b.getX(), b.getY(), b.getWidth(), 20,
                            4, true, DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
                }
                else if (tool.icon() == null) { b.extractRenderState(g, sx, sy, pt); }
                else
                {
                    DrmUiSkinRenderer.drawClientToolbarButton(g, font, b.getX(), b.getY(),
                            b.getWidth(), 20, tool.icon(), b.getMessage().getString(), b.active,
                            b.isMouseOver(sx, sy), false);
                }
            }
            // Hover texts are drawn after every tool so they appear on top.
            hover.render(g, font, sx, sy, editorWidth(), editorHeight(), false);
        }
        finally { g.pose().popMatrix(); }
    }

    /**
     * Left empty because render fills the background itself.
     */
    @Override public void renderBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {}
    protected boolean contentClick(double mx, double my, int button) { return false; }
    protected boolean contentDrag(double mx, double my, int button) { return false; }
    protected boolean contentRelease(int button) { return false; }
    protected boolean contentWheel(double mx, double my, double amount) { return false; }

    @Override
    public boolean mouseClicked(double mx, double my, int button)
    {
        mx /= renderScale();
        my /= renderScale();
        // Content gets the click first; the widgets see it only when contentClick returns false.
        return contentClick(mx, my, button) || super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy)
    {
        double scale = renderScale();
        // The drag deltas are scaled as well as the position, so widgets move in editor units.
        return contentDrag(mx / scale, my / scale, button)
                || super.mouseDragged(mx / scale, my / scale, button, dx / scale, dy / scale);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button)
    {
        // contentRelease is evaluated before super and both always run, so content and widgets
        // each see every release.
        boolean content = contentRelease(button);
        return super.mouseReleased(mx / renderScale(), my / renderScale(), button) || content;
    }

    public boolean mouseScrolled(double mx, double my, double horizontal, double amount)
    {
        // Scrolling goes only to the content hook and is never passed on to the widgets.
        return contentWheel(mx / renderScale(), my / renderScale(), amount);
    }

    @Override public boolean isPauseScreen() { return false; }
}
