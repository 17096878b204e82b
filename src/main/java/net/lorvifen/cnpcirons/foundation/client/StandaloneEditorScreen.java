/*
 * Lists the editors from LorvifenEditorRegistry that are available for one entity, narrowed by a
 * category column and a search box. The selected entry is shown in a detail column with a
 * description and launch buttons. Each rebuild recomputes the filtered list, recreates every
 * widget and falls back to the first entry when the selection has been filtered out. Typing only
 * sets a flag, and tick() performs the rebuild while carrying the search box's cursor and focus
 * across. Mouse input goes first to the list and description controls, then to row selection.
 */
package net.lorvifen.cnpcirons.foundation.client;

import java.util.List;
import java.util.Locale;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.battleworks.client.BattleworksClientConfigTab;
import net.lorvifen.cnpcirons.foundation.api.LorvifenEditorRegistry;
import net.lorvifen.cnpcirons.foundation.api.EditorDescriptor;
import net.lorvifen.cnpcirons.foundation.api.client.LorvifenClientEditorRegistry;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public final class StandaloneEditorScreen extends StandaloneToolScreen {
    private final Screen parent;
    private final int entityId;
    private final EditorLabelList editorRows =
            new EditorLabelList().editorEntries(true).centered(true);
    private final EditorLabelDocument description = new EditorLabelDocument();
    private static final List<String> CATEGORIES =
            List.of("all", "general", "visual");
    private String category = "all";
    private EditorTextField searchBox;
    private List<EditorDescriptor> editors = List.of();
    private String query = "";
    /**
     * Selected id, checked against the filtered list on every rebuild; "" when nothing matches.
     */
    private String selectedEditorId = "battleworks";
    /**
     * Set by the search responder and cleared by buildScreen; tick() rebuilds only while it is
     * set.
     */
    private boolean refresh;

    private record Layout(int left, int top, int width, int height, int listX,
                          int listY, int listWidth, int listHeight,
                          int detailX, int detailWidth) {}

    public StandaloneEditorScreen(Screen parent, int entityId) {
        this.parent = parent;
        this.entityId = entityId;
    }

    private Layout layout() {
        // Panel is capped at 844x438 and centred, with its top at least 28. Example: a 960x540
        // editor gives w 844, x 58, h 438 and y 51.
        int w = Math.min(844, editorWidth() - 60), h = Math.min(438, editorHeight() - 56),
                x = (editorWidth() - w) / 2, y = Math.max(28, (editorHeight() - h) / 2);
        // List column starts 130 pixels in and is 346 wide. The detail column starts 540 pixels in
        // and takes the remaining width minus 36.
        return new Layout(x, y, w, h, x + 130, y + 88, 346, h - 140, x + 540, w - 576);
    }

    @Override
    protected boolean drawsFullEditorFrame() {
        return false;
    }

    @Override
    protected double renderScale() {
        // Picks the largest step not above the fit ratio. Example: 800x500 gives min(0.833, 0.926)
        // = 0.833, so the scale is 0.75. Below 0.35 the base scale is used.
        double fit = Math.min(Math.max(1, width) / 960.0, Math.max(1, height) / 540.0);
        if (fit >= 1.0) return 1.0;
        for (double scale : new double[]{0.875, 0.75, 0.625, 0.5, 0.35}) {
            if (fit >= scale) return scale;
        }
        return super.renderScale();
    }

    private String name(EditorDescriptor editor) {
        return switch (editor.id()) {
            case "battleworks" -> tr("battleworks");
            case "particle_maker" -> tr("particles");
            case "battleworks_tutorial" -> tr("guide");
            case "battleworks_mob_preset" -> tr("mob_presets");
            // Ids not listed here show the descriptor's own title.
            default -> editor.title();
        };
    }

    private String detail(EditorDescriptor editor) {
        return tr(switch (editor.id()) {
            case "particle_maker" -> "particles_description";
            case "battleworks_tutorial" -> "guide_description";
            case "battleworks_mob_preset" -> "mob_description";
            // Every id not listed, not just battleworks, gets the battleworks description.
            default -> "battleworks_description";
        });
    }

    /**
     * Returns null when the selected id is not in the current filtered list.
     */
    private EditorDescriptor selected() {
        return editors.stream()
                .filter(editor -> editor.id().equals(selectedEditorId))
                .findFirst().orElse(null);
    }

    @Override
    protected void buildScreen() {
        Layout l = layout();
        refresh = false;
        // The query is matched case-insensitively against the translated name plus description. An
        // empty query matches every editor because every string contains "".
        String filter = query.trim().toLowerCase(Locale.ROOT);
        editors = LorvifenEditorRegistry.all().stream()
                .filter(editor -> editor.isAvailableFor(entityId))
                .filter(editor -> category.equals("all")
                        || editor.category().equals(category))
                .filter(editor -> (name(editor) + " " + detail(editor)).toLowerCase(Locale.ROOT).contains(filter))
                .toList();
        for (int i = 0; i < CATEGORIES.size(); i++) {
            String selectedCategory = CATEGORIES.get(i);
            // Categories stack 30 pixels apart, and the active one is marked with "> ". Choosing
            // one rebuilds the list.
            entryAction(l.left() + 26, l.top() + 62 + i * 30, 80,
                    (category.equals(selectedCategory) ? "> " : "")
                            + tr("category_" + selectedCategory),
                    b -> { category = selectedCategory; rebuild(); });
        }
        if (selected() == null) {
            selectedEditorId = editors.isEmpty() ? "" : editors.get(0).id();
        }
        editorRows.entries(editors.stream()
                .map(editor -> List.of(CnpcIronsText.literal(name(editor)))).toList());
        editorRows.bounds(font, l.listX(), l.listY(), l.listWidth(), l.listHeight());
        // Recreated on every build, so the query text is written back into the new box.
        searchBox = new EditorTextField(font, l.listX(), l.top() + 58, l.listWidth(), 20,
                CnpcIronsText.literal(tr("search")));
        searchBox.limit(64);
        searchBox.value(query);
        searchBox.responder(value -> { query = value; refresh = true; });
        addRenderableWidget(searchBox);
        entryAction(l.listX(), l.top() + l.height() - 34, l.listWidth(),
                tr("default_configs"),
                b -> show(BattleworksClientConfigTab.openScreen(this)));
        EditorDescriptor selected = selected();
        if (selected != null) {
            description.text(List.of(CnpcIronsText.literal(detail(selected))));
            // Description height follows the wrapped text but is held between 20 and 50 pixels.
            int descH = Math.min(50, Math.max(20, EditorLabelUi.height(font, CnpcIronsText.literal(detail(selected)), l.detailWidth())));
            description.bounds(font, l.detailX(), l.top() + 104, l.detailWidth(), descH);
            int actionY = l.top() + 164;
            if (selected.hasSourceChoice()) {
                String[] modes = {"load_existing", "use_default", "create_new"};
                for (int i = 0; i < modes.length; i++) {
                    String mode = modes[i];
                    // The three source modes stack 26 pixels apart, and Cancel follows at +84, 6
                    // pixels below the third. Callbacks read selectedEditorId when pressed, and
                    // that id always matches the panel because every selection change rebuilds.
                    action(l.detailX(), actionY + i * 26, l.detailWidth(), tr(mode),
                            b -> LorvifenClientEditorRegistry.openSource(selectedEditorId, entityId, mode));
                }
                action(l.detailX(), actionY + 84, l.detailWidth(), tr("cancel"), b -> onClose());
            } else {
                action(l.detailX(), actionY, l.detailWidth(), tr("open"),
                        b -> LorvifenClientEditorRegistry.open(selectedEditorId, entityId));
                action(l.detailX(), actionY + 32, l.detailWidth(), tr("cancel"), b -> onClose());
            }
        }
    }

    @Override
    public void tick() {
        if (!refresh) return;
        // Rebuilding replaces the search box, so its cursor and focus are saved first and then
        // restored on the new box. The screen's focus is also moved to it so typing continues.
        int cursor = searchBox.getCursorPosition();
        boolean focused = searchBox.isFocused();
        rebuild();
        searchBox.setCursorPosition(cursor);
        searchBox.setFocused(focused);
        if (focused) setFocused(searchBox);
    }

    @Override
    protected void drawContent(GuiGraphicsExtractor g, int mx, int my, float dt) {
        Layout l = layout();
        DrmUiSkinRenderer.drawClientMainPanel(g, l.left(), l.top(), l.width(), l.height(),
                -266855132, -9800055);
        DrmUiSkinRenderer.drawClientPanel(g, l.left() + 18, l.top() + 50, 468,
                l.height() - 102, -1256250840, -12959926);
        DrmUiSkinRenderer.drawClientPanel(g, l.left() + 522, l.top() + 50,
                l.width() - 540, l.height() - 102, -1256250840, -12959926);
        EditorLabelUi.draw(g, font, CnpcIronsText.literal(tr("title")), l.left() + 24,
                l.top() + 18, l.width() - 48, -5767312, false);
        EditorLabelUi.draw(g, font, CnpcIronsText.literal(tr("search")), l.listX(),
                l.top() + 44, l.listWidth(), -7489537, false);
        DrmUiSkinRenderer.drawClientVerticalDivider(g, l.left() + 118, l.top() + 58,
                l.height() - 118, -11181710);
        DrmUiSkinRenderer.drawClientVerticalDivider(g, l.left() + 504, l.top() + 50,
                l.height() - 110, -11181710);
        DrmUiSkinRenderer.drawClientDivider(g, l.left() + 18, l.top() + l.height() - 52,
                l.width() - 36, -11181710);
        // indexOf gives -1 when nothing is selected, so no row is highlighted.
        editorRows.draw(g, font, editors.indexOf(selected()), mx, my);
        searchBox.extractRenderState(g, mx, my, dt);
        EditorDescriptor selected = selected();
        EditorLabelUi.draw(g, font, CnpcIronsText.literal(tr("category_"
                        + (selected == null ? "all" : selected.category()))),
                l.detailX(), l.top() + 68, l.detailWidth(), -5767312, false);
        EditorLabelUi.draw(g, font,
                CnpcIronsText.literal(selected == null ? tr("empty") : name(selected)),
                l.detailX(), l.top() + 84, l.detailWidth(),
                DrmUiTextColors.primary(), false);
        if (selected != null) {
            description.draw(g, font, DrmUiTextColors.secondary(), false, false);
        }
    }

    @Override
    protected boolean contentClick(double x, double y, int button) {
        // The list and description controls get the click first; only an unclaimed left click on a
        // row changes the selection.
        if (editorRows.mouseClicked(x, y, button) || description.mouseClicked(x, y, button)) {
            return true;
        }
        int index = editorRows.at(x, y);
        if (button != 0 || index < 0) return false;
        selectedEditorId = editors.get(index).id();
        rebuild();
        return true;
    }

    @Override
    protected boolean contentDrag(double x, double y, int button) {
        return editorRows.mouseDragged(x, y, button)
                || description.mouseDragged(x, y, button);
    }

    @Override
    protected boolean contentRelease(int button) {
        // Both controls always receive the release, so neither is left mid-drag when the other
        // claims it.
        boolean used = editorRows.mouseReleased(button);
        return description.mouseReleased(button) || used;
    }

    @Override
    protected boolean contentWheel(double x, double y, double delta) {
        return editorRows.wheel(x, y, delta) || description.wheel(x, y, delta);
    }

    @Override
    public void onClose() {
        show(parent);
    }
}
