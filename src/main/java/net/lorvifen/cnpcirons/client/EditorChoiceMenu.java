/*
 * A single dropdown list that floats over one editor screen at a time and is stored in static
 * fields. A button press first records its screen and button as the anchor; open then builds the
 * menu below or above that button. The owning screen forwards render, click, key, character,
 * wheel, drag and release calls. Each of these first checks active, which closes the menu once the
 * screen is resized or replaced. Choosing a row closes the menu and passes the option id to the
 * caller's callback.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class EditorChoiceMenu {
    /**
     * The id is what gets reported and compared with the selected value; the label is only drawn
     * and used for width.
     */
    public record Option(String id, String label) {}

    /**
     * The anchor is recorded separately from the open menu, so a button can register itself before
     * the screen decides to call open.
     */
    private static Screen owner, anchorOwner; private static Button anchor; private static EditorChoiceMenu menu;
    /**
     * The owner's size at opening is kept so that active can notice a resize and drop a layout
     * that no longer fits.
     */
    private static double scale; private static int ownerWidth, ownerHeight;
    private final Font font; private final List<Option> options; private final List<Integer> tops = new ArrayList<>(); private final List<Integer> heights = new ArrayList<>();
    /**
     * focus is the keyboard-highlighted row, or -1 when none. scroll is the pixel offset of the
     * content and stays between 0 and maxScroll.
     */
    private final Consumer<String> apply; private final String selected; private final int x, y, width, height, contentHeight; private int focus = -1, scroll; private boolean dragging;
    private EditorChoiceMenu(Font font, Button field, List<Option> options, String selected, int sw, int sh, Consumer<String> apply) {
        this.font = font; this.options = List.copyOf(options); this.selected = selected; this.apply = apply;
        // The widest label plus 40 sets the width, but never less than the field width. For
        // example, a 100 px label in a 120 px field gives 140, capped at the screen width minus
        // 32.
        width = Math.min(sw - 32, Math.max(field.getWidth(), options.stream().mapToInt(o -> font.width(o.label()) + 40).max().orElse(80)));
        int top = 4;
        for (int i = 0; i < options.size(); i++) {
            // Every row is 24 px and rows stack from a 4 px top inset. Three options get tops 4,
            // 28 and 52, so contentHeight is 80.
            tops.add(top); int h = 24; heights.add(h); top += h;
            if (options.get(i).id().equals(selected)) focus = i;
        }
        // x is clamped to keep a 16 px margin on both sides. room is the larger of the space below
        // the field and the space above it.
        contentHeight = top + 4; x = Math.max(16, Math.min(sw - width - 16, field.getX())); int below = field.getY() + field.getHeight() + 2, room = Math.max(sh - 16 - below, field.getY() - 18);
        // Example: a field at y 100 with height 20 on a 240-high screen gives below 122 and room
        // 102. The height is then 80, and since 202 is at most 224 the menu opens below. reveal
        // scrolls the preselected row into view.
        height = Math.min(contentHeight, Math.max(32, Math.min(280, room))); y = below + height <= sh - 16 ? below : Math.max(16, field.getY() - height - 2); reveal();
    }
    public static void remember(Screen screen, Button field) { anchorOwner = screen; anchor = field; }
    /**
     * The screen is captured at press time so that a later open call from that screen finds its
     * anchor.
     */
    public static Button.OnPress action(Button.OnPress press) { return field -> { remember(Minecraft.getInstance().gui.screen(), field); press.onPress(field); }; }
    public static boolean open(Screen screen, Font font, List<Option> options, String selected, int sw, int sh, double editorScale, Consumer<String> apply) {
        // This only opens for the screen whose button was remembered. An empty option list never
        // opens and returns false.
        if (anchorOwner != screen || anchor == null || options.isEmpty()) return false; owner = screen; ownerWidth = screen.width; ownerHeight = screen.height; scale = editorScale;
        menu = new EditorChoiceMenu(font, anchor, options, selected, sw, sh, apply); return true;
    }
    public static void openAt(Screen screen, Font font, int x, int y, int width, List<Option> options, String selected, int sw, int sh, double editorScale, Consumer<String> apply) {
        // When no button anchored this screen, a blank 20 px high button at the given bounds
        // stands in as the anchor.
        if (anchorOwner != screen || anchor == null) remember(screen, Button.builder(Component.empty(), b -> {}).bounds(x, y, width, 20).build());
        open(screen, font, options, selected, sw, sh, editorScale, apply);
    }
    public static boolean active(Screen screen) { if (owner != null && (owner.width != ownerWidth || owner.height != ownerHeight || Minecraft.getInstance().gui.screen() != owner)) close(owner); return owner == screen && menu != null; }
    /**
     * Only the state owned by the given screen is cleared, so closing one screen leaves another's
     * anchor alone.
     */
    public static void close(Screen screen) { if (owner == screen) { owner = null; menu = null; } if (anchorOwner == screen) { anchorOwner = null; anchor = null; } }
    /**
     * The raw window cursor position is converted to GUI-scaled units and then divided by the
     * editor scale, so it matches the menu's coordinates.
     */
    public static void render(Screen screen, GuiGraphicsExtractor g) { if (!active(screen)) return; Minecraft mc = Minecraft.getInstance(); int mx = (int) (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth() / scale), my = (int) (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight() / scale); menu.draw(g, mx, my); }
    private void draw(GuiGraphicsExtractor g, int mx, int my) {
        g.nextStratum(); g.pose().pushMatrix(); g.nextStratum();
        try {
            panel(g, x, y, width, height); Matrix4f matrix = BattleworkGui.matrix(g); matrix.transformPosition(new Vector3f(x + 4, y + 4, 0)); matrix.transformPosition(new Vector3f(x + width - 4, y + height - 4, 0));
            // The scissor keeps partly scrolled rows inside the 4 px inset. The finally block
            // always disables it again.
            g.nextStratum(); g.enableScissor(x + 4, y + 4, x + width - 4, y + height - 4);
            // Rows entirely outside the visible band are skipped. When a scrollbar shows, rows
            // lose 8 px of width.
            try { for (int i = 0; i < options.size(); i++) { int top = y + tops.get(i) - scroll, h = heights.get(i), rowWidth = width - 8 - (maxScroll() > 0 ? 8 : 0); if (top + h <= y + 4 || top >= y + height - 4) continue; boolean over = mx >= x + 4 && mx < x + 4 + rowWidth && my >= top && my < top + h; row(g, x + 4, top, rowWidth, h - 2, options.get(i).id().equals(selected), over || focus == i); EditorLabelUi.drawControl(g, font, Component.literal(options.get(i).label()), x + 10, top, rowWidth - 12, h - 2, 0, false, 0xFFE5EAF1, false); } }
            finally { g.nextStratum(); g.disableScissor(); }
            // Example: height 100 and content 200 give track 92, thumb 44 and maxScroll 100. At
            // scroll 50 the thumb sits 24 px below the track top.
            if (maxScroll() > 0) { int track = height - 8, thumb = Math.max(16, track * track / Math.max(1, contentHeight - 8)), ty = y + 4 + scroll * (track - thumb) / Math.max(1, maxScroll()); DrmUiSkinRenderer.drawClientScrollbar(g, x + width - 10, y + 4, 6, track, ty, thumb, true, dragging); }
        } finally { g.nextStratum(); g.pose().popMatrix(); }
    }
    /**
     * Any non-left click, or a click outside the panel, closes the menu but is still consumed.
     */
    public static boolean click(Screen screen, double px, double py, int button) { if (!active(screen)) return false; EditorChoiceMenu current = menu; double mx = px / scale, my = py / scale; if (button != 0 || mx < current.x || mx >= current.x + current.width || my < current.y || my >= current.y + current.height) { close(screen); return true; }
        // The rightmost 12 px act as the scrollbar and start a drag. Clicks in the top or bottom
        // padding do nothing.
        if (current.maxScroll() > 0 && mx >= current.x + current.width - 12) { current.dragging = true; drag(screen, py); return true; } if (my < current.y + 4 || my >= current.y + current.height - 4) return true;
        for (int i = 0; i < current.options.size(); i++) { int top = current.y + current.tops.get(i) - current.scroll; if (my >= top && my < top + current.heights.get(i)) { choose(screen, i); break; } } return true; }
    /**
     * These are GLFW codes: Escape closes, Down and Up move focus, and Enter or keypad Enter
     * chooses. Up with no focus jumps to the last row. Every key is consumed while the menu is
     * open.
     */
    public static boolean key(Screen screen, int code) { if (!active(screen)) return false; if (code == 256) close(screen); else if (code == 264) menu.focus = Math.min(menu.options.size() - 1, menu.focus + 1); else if (code == 265) menu.focus = menu.focus < 0 ? menu.options.size() - 1 : Math.max(0, menu.focus - 1); else if (code == 257 || code == 335) choose(screen, menu.focus); if (active(screen)) menu.reveal(); return true; }
    /**
     * The menu closes before the callback runs, so the callback may open a new menu without it
     * being cleared.
     */
    private static void choose(Screen screen, int i) { EditorChoiceMenu current = menu; if (i < 0 || i >= current.options.size()) return; String id = current.options.get(i).id(); close(screen); current.apply.accept(id); }
    /**
     * One wheel step moves 24 px, which is one row. A positive amount scrolls toward the top.
     */
    public static boolean character(Screen screen) { return active(screen); } public static boolean wheel(Screen screen, double amount) { if (!active(screen)) return false; menu.scroll = Math.max(0, Math.min(menu.maxScroll(), menu.scroll - (int) Math.round(amount * 24))); return true; }
    /**
     * The pointer is mapped to the thumb's centre, then scaled from the free track length to the
     * scroll range.
     */
    public static boolean drag(Screen screen, double py) { if (!active(screen)) return false; if (menu.dragging) { int track = menu.height - 8, thumb = Math.max(16, track * track / (menu.contentHeight - 8)); menu.scroll = Math.max(0, Math.min(menu.maxScroll(), (int) Math.round((py / scale - menu.y - 4 - thumb / 2.0) * menu.maxScroll() / Math.max(1, track - thumb)))); } return true; }
    public static boolean release(Screen screen) { if (!active(screen)) return false; menu.dragging = false; return true; }
    private int maxScroll() { return Math.max(0, contentHeight - height); }
    /**
     * The row's top is shifted by the 4 px inset. Example: visible height 80 and a focused row
     * spanning 120 to 144 while scroll is 0 gives a scroll of 72.
     */
    private void reveal() { if (focus < 0) return; int top = tops.get(focus) - 4, bottom = top + heights.get(focus); if (top < scroll) scroll = top; else if (bottom > scroll + height - 8) scroll = bottom - height + 8; scroll = Math.max(0, Math.min(maxScroll(), scroll)); }
    private static List<String> lines(Font font, String label, int width) { ArrayList<String> result = new ArrayList<>(); String rest = label == null ? "" : label; while (!rest.isEmpty()) { int end = rest.length(); while (end > 1 && font.width(rest.substring(0, end)) > Math.max(1, width)) end = rest.offsetByCodePoints(end, -1); if (end == 0) end = rest.offsetByCodePoints(0, 1); int split = rest.lastIndexOf(' ', end - 1); if (end < rest.length() && split > 0) end = split; result.add(rest.substring(0, end)); rest = rest.substring(end).stripLeading(); } if (result.isEmpty()) result.add(""); return result; }
    private static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        int dark = 0xFF171B22;
        int accent = 0xFF617080;
        DrmUiSkinRenderer.drawClientFlyoutPanel(g, x, y, w, h, dark, accent);
    }

    private static void row(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        // A flat fill and outline are used only when the skin renderer reports it drew nothing.
        if (!DrmUiSkinRenderer.drawClientListCard(g, x, y, w, h, selected, hovered)) {
            g.fill(x, y, x + w, y + h, selected ? 0xFF2B4E85 : 0xFF20303B);
            g.outline(x, y, w, h, hovered ? 0xFF9DC5FF : 0xFF40515F);
        }
    }

    private EditorChoiceMenu() {
        throw new AssertionError();
    }
}
