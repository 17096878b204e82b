/*
 * Lets the user pick where a mob profile for an entity comes from, and has a second mode listing
 * saved profile JSON paths fetched over the network. The loadListOpen flag switches between the
 * two modes. init, layoutRows, render and mouseClicked each branch on it and recompute their
 * layout on every call, so window or scale changes need no cached geometry. List and load requests
 * go out through CnpcIronsNetwork, and the replies arrive in receiveJsonList and receiveJsonData,
 * which refill the list or open MobEditorScreen with the parsed profile. All drawing and
 * hit-testing use a virtual canvas at least 960 by 540 that is scaled down to fit the window.
 */
package net.lorvifen.cnpcirons.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorJsonViewer;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.EditorTextField;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class MobProfileSourceScreen extends DrmScreen {
    /**
     * Smallest virtual canvas size; on smaller windows renderScale shrinks the drawing rather than
     * letting the layout go below this.
     */
    private static final int MIN_WIDTH = 960, MIN_HEIGHT = 540;
    private static final int TEXT = 0xFFE8ECF5, MUTED = 0xFFAEB7C5, BLUE = 0xFF8DBBFF, GOOD = 0xFFA7FF70, BAD = 0xFFFF7777;
    private final int entityId; private final Object document;
    /**
     * Unfiltered paths from the last server reply, kept in case-insensitive order; filteredEntries
     * derives the visible rows from it on each call.
     */
    private final List<String> jsonEntries = new ArrayList<>();
    private final EditorLabelList sourceRows = new EditorLabelList().centered(true), jsonRows = new EditorLabelList();
    /**
     * selectedPath holds the chosen entry string rather than a row index, so it survives filtering
     * and re-sorting; a status starting with "!" is drawn as an error.
     */
    private EditBox search; private String searchValue = "", selectedPath = "", status = "";
    /**
     * waitingForList stays true from requestList until receiveJsonList; initialListRequested keeps
     * init from sending a new request on every rebuild or resize.
     */
    private boolean loadListOpen, waitingForList, initialListRequested;
    /**
     * Row order on the choice panel: the index from sourceRows.at maps straight into this list in
     * mouseClicked, and each key is also the translation suffix for its label.
     */
    private static final List<String> CHOICES = List.of("load_existing", "use_default", "create_new", "global_rules", "cancel");

    MobProfileSourceScreen(int entityId, Object document) {
        super(CnpcIronsText.literal(tr("title"))); this.entityId = entityId; this.document = document;
    }

    /**
     * Starts in list mode; init then sends the first list request because initialListRequested is
     * still false.
     */
    static MobProfileSourceScreen openLoadExisting(int entityId, Object document) {
        MobProfileSourceScreen screen = new MobProfileSourceScreen(entityId, document);
        screen.loadListOpen = true; return screen;
    }

    @Override protected void init() {
        // init runs again on rebuild and resize, so old widgets are removed first to avoid
        // stacking duplicate search fields.
        clearWidgets();
        if (loadListOpen) {
            EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
            search = addRenderableWidget(new EditorTextField(font, box.searchX(), box.searchY(), box.searchWidth(), box.searchHeight(), CnpcIronsText.literal(tr("search"))));
            // Restoring searchValue keeps the typed filter across rebuilds.
            search.setMaxLength(512); search.setValue(searchValue); search.setHint(CnpcIronsText.literal(tr("search")));
            // Every edit stores the text, resets the list rows and lays them out again from the
            // new filter.
            search.setResponder(value -> { searchValue = value; jsonRows.reset(); layoutRows(); });
            if (!initialListRequested) requestList();
        } else {
            search = null;
        }
        layoutRows();
    }

    private int textHeight(String text, int width) { return EditorLabelUi.height(font, CnpcIronsText.literal(text), Math.max(1, width)); }
    private void text(GuiGraphicsExtractor g, String value, int x, int y, int width, int color) { EditorLabelUi.draw(g, font, CnpcIronsText.literal(value), x, y, Math.max(1, width), color, false); }
    private List<String> filteredEntries() {
        // An empty or whitespace query strips to "", which every string contains, so all entries
        // show; otherwise this is a lowercase substring test, e.g. "Zomb" matches
        // "mobs/zombie_boss.json".
        String query = searchValue.strip().toLowerCase(Locale.ROOT);
        return jsonEntries.stream().filter(value -> value.toLowerCase(Locale.ROOT).contains(query)).toList();
    }

    private void layoutRows() {
        if (loadListOpen) {
            EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
            jsonRows.entries(filteredEntries().stream().map(value -> List.of(CnpcIronsText.literal(value))).toList());
            jsonRows.bounds(font, box.listX(), box.listY(), box.listWidth(), box.listHeight());
        } else {
            int[] box = sourceBox();
            sourceRows.entries(CHOICES.stream().map(key -> List.of(CnpcIronsText.literal(tr(key)))).toList());
            // Rows start below 18 px of top padding, the wrapped title, an 8 px gap, the wrapped
            // description and a 10 px gap. For example, box[1]=100 with a 9 px title and a 27 px
            // description gives y = 100+18+9+8+27+10 = 172. The text width box[2]-48 is 472, the
            // same width sourceBox measures with.
            int y = box[1] + 18 + textHeight(tr("title"), box[2] - 48) + 8 + textHeight(tr("desc"), box[2] - 48) + 10;
            // The row area ends 36 px above the panel bottom, leaving room for the status line
            // drawn at 24 px above it, and is never less than 40 px tall.
            sourceRows.bounds(font, box[0] + 20, y, box[2] - 40, Math.max(40, box[1] + box[3] - y - 36));
        }
    }

    private int[] sourceBox() {
        // Fixed 520 px width. The height is 336 plus the description's wrapped height, capped at
        // editorHeight()-64, which is 476 on the minimum 540 canvas.
        int w = 520, h = Math.min(editorHeight() - 64, 336 + textHeight(tr("desc"), 472));
        // Centered on the virtual canvas; at the minimum width, x = (960-520)/2 = 220.
        return new int[] { (editorWidth() - w) / 2, (editorHeight() - h) / 2, w, h };
    }

    @Override public void render(GuiGraphicsExtractor g, int mx, int my, float tick) {
        // The mouse is divided by the same scale applied to the pose below, so hover tests line up
        // with drawn positions.
        double scale = renderScale(); int x = (int)Math.round(mx / scale), y = (int)Math.round(my / scale);
        g.pose().pushMatrix(); g.pose().scale((float) scale, (float) scale); g.fill(0, 0, editorWidth(), editorHeight(), 0xE0101116);
        // Layout is recomputed every frame so list bounds follow size and filter changes.
        layoutRows();
        if (loadListOpen) {
            EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight()); EditorJsonViewer.drawShell(g, box);
            text(g, tr("load_existing"), box.titleX(), box.titleY(), box.width() - 40, GOOD);
            text(g, tr("scope"), box.extensionX() + 6, box.extensionY() + 6, box.extensionWidth() - 12, MUTED);
            // indexOf gives -1 when the selection is hidden by the filter, so no row is
            // highlighted.
            List<String> entries = filteredEntries(); jsonRows.draw(g, font, entries.indexOf(selectedPath), x, y);
            // While a request is pending, "loading" is shown instead of "empty".
            if (waitingForList || entries.isEmpty()) text(g, tr(waitingForList ? "loading" : "empty"), box.listX() + 10, box.listY() + 10, box.listWidth() - 20, MUTED);
            if (search != null) search.extractRenderState(g, x, y, tick);
            drawAction(g, box.destructiveX(), box.footerY(), box.destructiveWidth(), box.buttonHeight(), tr("refresh"), x, y);
            drawAction(g, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight(), I18n.get("editor.lorvifen_battleworks.mob_profile_editor.toolbar.load"), x, y);
            drawAction(g, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight(), tr("back"), x, y);
        } else {
            int[] box = sourceBox(); EditorFlyoutUi.drawPanel(g, box[0], box[1], box[2], box[3]);
            int titleY = box[1] + 18;
            text(g, tr("title"), box[0] + 24, titleY, box[2] - 48, GOOD);
            text(g, tr("desc"), box[0] + 24, titleY + textHeight(tr("title"), box[2] - 48) + 8, box[2] - 48, MUTED);
            sourceRows.draw(g, font, -1, x, y);
        }
        if (!status.isBlank()) {
            // In list mode the status sits 4 px below the list layout box; otherwise it sits 24 px
            // above the choice panel bottom. The x position always comes from sourceBox.
            int[] box = sourceBox(); int sy = loadListOpen ? EditorJsonViewer.layout(editorWidth(), editorHeight()).y() + EditorJsonViewer.layout(editorWidth(), editorHeight()).height() + 4 : box[1] + box[3] - 24;
            text(g, status, box[0] + 24, sy, box[2] - 48, status.startsWith("!") ? BAD : BLUE);
        }
        g.pose().popMatrix();
    }

    private void drawAction(GuiGraphicsExtractor g, int x, int y, int w, int h, String label, int mx, int my) {
        // If the skin renderer declines to draw the button, a plain dark fill is drawn instead.
        if (!DrmUiSkinRenderer.drawClientButton(g, x, y, w, h, true, inside(mx, my, x, y, w, h)))
            g.fill(x, y, x + w, y + h, 0xFF20252D);
        EditorLabelUi.drawControl(g, font, CnpcIronsText.literal(label), x, y, w, h, 5, true, TEXT, false);
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // The layout is refreshed before hit-testing so row bounds match the current size and
        // filter.
        double x = mx / renderScale(), y = my / renderScale(); layoutRows();
        if (loadListOpen) {
            EditorFlyoutUi.LoadLayout box = EditorJsonViewer.layout(editorWidth(), editorHeight());
            // The row list gets the click first; only if it declines is the click treated as a row
            // pick or a footer button press.
            if (jsonRows.mouseClicked(x, y, button)) return true;
            int at = jsonRows.at(x, y); List<String> entries = filteredEntries();
            // A left click on a visible row selects it by storing its path.
            if (button == 0 && at >= 0 && at < entries.size()) { selectedPath = entries.get(at); return true; }
            // Back returns to the choice panel but keeps the fetched entries and the selection.
            if (button == 0 && inside(x, y, box.cancelX(), box.footerY(), box.cancelWidth(), box.buttonHeight())) { loadListOpen = false; rebuild(); return true; }
            if (button == 0 && inside(x, y, box.destructiveX(), box.footerY(), box.destructiveWidth(), box.buttonHeight())) { requestList(); return true; }
            if (button == 0 && inside(x, y, box.primaryX(), box.footerY(), box.primaryWidth(), box.buttonHeight())) { loadSelected(); return true; }
            // The virtual coordinates are passed on to super, not the raw window coordinates.
            return super.mouseClicked(x, y, button);
        }
        if (sourceRows.mouseClicked(x, y, button)) return true;
        int at = sourceRows.at(x, y);
        if (button == 0 && at >= 0) {
            switch (CHOICES.get(at)) {
                // The flag is set before rebuild so init creates the search field. requestList has
                // already set initialListRequested, so init does not send a second request.
                case "load_existing" -> { loadListOpen = true; requestList(); rebuild(); }
                case "use_default" -> openEditor(MobEditorScreen.defaultProfile());
                case "create_new" -> openEditor(MobProfileDocument.empty());
                case "global_rules" -> Minecraft.getInstance().gui.setScreen(MobEditorScreen.openGlobalRules(entityId));
                case "cancel" -> Minecraft.getInstance().gui.setScreen(null);
                default -> { }
            }
            return true;
        }
        // In choice mode every click is consumed, even outside the rows.
        return true;
    }

    @Override public boolean mouseReleased(double x, double y, int button) {
        // The row list for the active mode handles the release first; only the super call gets the
        // scaled coordinates.
        return (loadListOpen ? jsonRows : sourceRows).mouseReleased(button) || super.mouseReleased(x / renderScale(), y / renderScale(), button);
    }

    @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        return (loadListOpen ? jsonRows : sourceRows).mouseDragged(x / renderScale(), y / renderScale(), button) || super.mouseDragged(x / renderScale(), y / renderScale(), button, dx / renderScale(), dy / renderScale());
    }

    /**
     * Only the vertical delta is used, and the event is never passed on to super.
     */
    public boolean mouseScrolled(double x, double y, double horizontal, double delta) {
        return (loadListOpen ? jsonRows : sourceRows).wheel(x / renderScale(), y / renderScale(), delta);
    }

    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter, which act like the Load
        // button.
        if (loadListOpen && (key == 257 || key == 335)) { loadSelected(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    private void loadSelected() {
        // Does nothing while the list is still loading or when no entry is selected. The "loading"
        // status stays until receiveJsonData replaces the screen or sets an error.
        if (waitingForList || selectedPath.isBlank()) return;
        status = tr("loading");
        CnpcIronsNetwork.requestMobProfileJsonLoad(selectedPath);
    }

    /**
     * A null reply counts as an empty list. The status is cleared for a non-empty list and set to
     * "empty" otherwise.
     */
    void receiveJsonList(List<String> entries) { waitingForList = false; jsonEntries.clear(); if (entries != null) jsonEntries.addAll(entries); jsonEntries.sort(String.CASE_INSENSITIVE_ORDER); status = jsonEntries.isEmpty() ? tr("empty") : ""; jsonRows.reset(); layoutRows(); }

    void receiveJsonData(String path, String json) {
        // A null or blank reply keeps this screen open and shows the failure in red through the
        // "!" prefix.
        if (json == null || json.isBlank()) { status = "!" + tr("load_failed"); return; }
        MobProfileDocument profile = MobProfileDocument.fromJson(json);
        // Loaded JSON without a profileId gets one derived from its path.
        if (profile.profileId == null || profile.profileId.isBlank()) profile.profileId = pathToProfileId(path);
        openEditor(profile, path);
    }

    private void requestList() { initialListRequested = true; waitingForList = true; status = tr("loading"); CnpcIronsNetwork.requestMobProfileJsonList(); }
    private void openEditor(MobProfileDocument profile) { openEditor(profile, ""); }
    /**
     * A null profile is replaced by an empty document; profiles that were not loaded from a file
     * get the path "".
     */
    private void openEditor(MobProfileDocument profile, String path) { Minecraft.getInstance().gui.setScreen(new MobEditorScreen(entityId, profile == null ? MobProfileDocument.empty() : profile, path)); }
    private void rebuild() { init(); }

    /**
     * Example: "profiles\Boss Zombie.json" becomes "profiles/Boss Zombie.json", then "Boss
     * Zombie.json", then "Boss Zombie", then "boss_zombie". A null path, or one that reduces to
     * blank such as ".json", yields "loaded_mob_profile".
     */
    private static String pathToProfileId(String path) {
        String value = path == null ? "loaded_mob_profile" : path.replace('\\', '/');
        int slash = value.lastIndexOf('/'); if (slash >= 0) value = value.substring(slash + 1);
        if (value.endsWith(".json")) value = value.substring(0, value.length() - 5);
        value = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
        return value.isBlank() ? "loaded_mob_profile" : value;
    }

    private static String tr(String key) { return I18n.get("editor.lorvifen_battleworks.mob_profile_editor.source." + key); }
    /**
     * Half-open rectangle: the right and bottom edges count as outside.
     */
    private static boolean inside(double x, double y, int left, int top, int w, int h) { return x >= left && y >= top && x < left + w && y < top + h; }
    private double renderScale() {
        // A window of at least 960x540 renders at scale 1. Smaller windows round the fit ratio
        // down to an eighth, with a floor of 0.35. For an 800x600 window, fit = min(0.833, 1.111)
        // = 0.833, which gives floor(6.67)/8 = 0.75.
        double fit = Math.min(Math.max(1, width) / (double) MIN_WIDTH, Math.max(1, height) / (double) MIN_HEIGHT);
        return fit >= 1.0 ? 1.0 : Math.max(0.35, Math.floor(fit * 8.0) / 8.0);
    }
    /**
     * Virtual size is the window size divided by the scale, never below the minimum; an 800 px
     * window at 0.75 gives 1067.
     */
    private int editorWidth() { return Math.max(MIN_WIDTH, (int)Math.round(Math.max(1, width) / renderScale())); }
    private int editorHeight() { return Math.max(MIN_HEIGHT, (int)Math.round(Math.max(1, height) / renderScale())); }
}
