/*
 * A screen that edits one BattleworkDocument for the entity whose id it holds. It handles four
 * jobs: a folder-and-file load browser, JSON-snapshot undo and redo, requests to the server for
 * templates, and scrollable clipped "label regions". Each rebuild fills the lists of buttons,
 * fields, command fields, labels and section rules. flowLabelRegion then moves their y positions
 * into rows and records which region clips each one. Scrolling, scrollbar drags and scissor
 * clipping all go through that labelClips map. Because each region's scroll offset is stored by
 * id, a region keeps its offset across rebuilds even though it is created anew each time.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.client.BattleworksFileRows;
import net.lorvifen.cnpcirons.client.BattleworksPathBar;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;

/**
 * State falls into three groups: the edited document with its loaded path, the selection and
 * inspector indexes that resetSelection zeroes, and the per-rebuild control lists that
 * flowLabelRegion and scrollLabelRegion replace entry by entry.
 */
public final class BattleworkEditorScreen extends DrmScreen {
    private final int entityId;
    /**
     * Holds strings produced by captureEdit, so each history entry carries both the document JSON
     * and the loaded path.
     */
    private final BattleworkEditHistory editHistory = new BattleworkEditHistory();

    private Button undoButton;
    private Button redoButton;

    /**
     * A System.nanoTime reading from the last time tick refreshed the undo and redo buttons.
     */
    private long lastHistoryCheckedAt;
    /**
     * The callback openTemplatePicker stores for when templates arrive; a second call replaces an
     * earlier callback that is still waiting.
     */
    private Consumer<String> pendingTemplateSelection;
    private boolean particleMode;
    private BattleworkDocument document;
    private String loadedPath;
    private int selectedPattern;
    private int selectedHitbox;
    private int selectedPhase;
    private int selectedStage;
    /**
     * -1 means no event is selected; resetSelection restores -1 here and for the death event
     * rather than 0.
     */
    private int selectedEvent = -1;
    private int selectedDeathEvent = -1;
    private int selectedCombo;
    private int selectedPoint;
    private int selectedMotionSegment;
    private int selectedCondition;

    private int patternInspectorPage;
    private int patternCoreSection;
    private int patternScoreSection;
    private int patternStageSection;
    private int patternEventSection;
    private int hitboxInspectorPage;
    private boolean hitboxAnimationPage;
    private int hitboxTransformSection;
    private int managerInspectorPage;
    private int listScroll;
    /**
     * The pixel height each region id keeps above its clip, as last passed to flowLabelRegion.
     */
    private final Map<String, Integer> labelHeaderExtra = new HashMap<>();

    /**
     * clip is the visible area below the header, total is the laid-out content height measured
     * from the clip top, and scroll stays within 0..max(0, total - clip height).
     */
    private static final class LabelRegion {
        final String id;
        final BattleworkEditorLayout.Rect clip;
        int total;
        int scroll;
        LabelRegion(String id, BattleworkEditorLayout.Rect clip) { this.id = id; this.clip = clip; }
    }

    /**
     * Non-null only while a scrollbar thumb is being dragged; labelGrab is where the cursor sits
     * inside the thumb, in pixels from its top.
     */
    private LabelRegion draggingLabelRegion;
    private int labelGrab;
    private final EditorLabelList loadLabels = new EditorLabelList();
    /**
     * Regions are rebuilt on every flow, so scroll offsets live here by id to survive rebuilds.
     */
    private final Map<String, Integer> labelScroll = new HashMap<>();
    /**
     * Identity keys matter because records compare by value: two equal labels would share one
     * entry under equals. Both the wrapper record and its widget are mapped, so either can be
     * looked up.
     */
    private final Map<Object, LabelRegion> labelClips = new IdentityHashMap<>();
    private final List<LabelRegion> labelRegions = new ArrayList<>();

    private String status = "";
    private BattleworkPatternTimelineInteraction.Marker patternTimingDrag;

    private final List<StyledButton> buttons = new ArrayList<>();

    private final List<FieldStyle> fields = new ArrayList<>();
    private final List<CommandFieldStyle> commandFields = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<SectionRule> sectionRules = new ArrayList<>();
    private final List<String> jsonEntries = new ArrayList<>();

    private String loadSearch = "";
    private String loadFolder = "";
    private boolean loadAncestors;
    private String loadSelected = "";
    private int loadScroll;
    private boolean loadScrollbarDragging;
    private boolean graphOpen;
    private BattleworkChoicePicker picker;
    private int selectedAction;
    private int trackScroll;
    private boolean patternHitboxInspector;
    private BattleworkPatternBuildAssist assist;
    private final BattleworksPathBar loadPathBar = new BattleworksPathBar();

    /**
     * The short constructor leaves key empty; label() passes Integer.MAX_VALUE as maxWidth, and
     * flowLabelRegion later clamps it to the region width.
     */
    private record Label(int x, int y, int maxWidth, String text, int color, String key) {
        Label(int x, int y, int maxWidth, String text, int color) { this(x, y, maxWidth, text, color, ""); }}
    private record SectionRule(int x, int y, int width) {}

    // Stacks the controls inside a region into rows keyed by their y anchor and applies the region's scroll offset.
    private void flowLabelRegion(String id, BattleworkEditorLayout.Rect r, int extra) {
        labelHeaderExtra.put(id, extra);
        // The clip starts extra pixels below the region top, and its height never drops below 1
        // even when the header is taller than the region.
        LabelRegion region = new LabelRegion(id, new BattleworkEditorLayout.Rect(r.x(), r.y() + extra, r.width(), Math.max(1, r.height() - extra)));
        TreeSet<Integer> anchors = new TreeSet<>();
        // Every distinct y among buttons and fields becomes a row anchor.
        for (StyledButton b : buttons) if (inFlowRegion(b.x, b.y, r, id)) anchors.add(b.y);
        for (FieldStyle f : fields) if (inFlowRegion(f.x, f.y, r, id)) anchors.add(f.y);
        for (CommandFieldStyle f : commandFields) if (inFlowRegion(f.x, f.y, r, id)) anchors.add(f.y);
        // A label joins the nearest anchor at or above it when it is at most 8 px below; otherwise
        // it starts its own anchor 3 px higher. For example, with a button at 40, a label at 46
        // joins 40, while a label at 60 creates anchor 57.
        for (Label label : labels) if (inFlowRegion(label.x, label.y, r, id)) {
            Integer near = anchors.floor(label.y);
            anchors.add(near != null && label.y - near <= 8 ? near : label.y - 3);
        }
        TreeMap<Integer, Integer> positions = new TreeMap<>();
        HashMap<Integer, Integer> heights = new HashMap<>();
        int bottom = region.clip.y();
        for (int anchor : anchors) {
            // Rows are at least 20 px tall and grow to the tallest control. A label row counts its
            // wrapped text height plus 4.
            int h = 20;
            for (StyledButton b : buttons) if (inFlowRegion(b.x, b.y, r, id) && b.y == anchor) h = Math.max(h, b.height);
            for (FieldStyle f : fields) if (inFlowRegion(f.x, f.y, r, id) && f.y == anchor) h = Math.max(h, f.height);
            for (CommandFieldStyle f : commandFields) if (inFlowRegion(f.x, f.y, r, id) && f.y == anchor) h = Math.max(h, f.height);
            for (Label label : labels) if (inFlowRegion(label.x, label.y, r, id) && label.y >= anchor && label.y - anchor <= 8) h = Math.max(h, label.y - anchor + BattleworkEditorUi.height(font, label.text, Math.min(label.maxWidth, r.right() - label.x - 6)) + 4);
            // A row keeps its own y unless the row before reaches past it. With anchors 40 (height
            // 20) and 50, the second row moves to 64, which is 40 + 20 + a 4 px gap. Content
            // placed above the clip top is pushed down to clip.y.
            int y = Math.max(anchor, bottom);
            positions.put(anchor, y); heights.put(anchor, h); bottom = y + h + 4;
        }
        // Clamping against the new total drops a stale offset. With total 300 and clip height 200
        // the maximum is 100, so a stored 150 becomes 100 and is written back.
        region.total = Math.max(0, bottom - region.clip.y());
        region.scroll = Math.max(0, Math.min(Math.max(0, region.total - region.clip.height()), labelScroll.getOrDefault(id, 0)));
        labelScroll.put(id, region.scroll);
        labelRegions.add(region);
        // The records are immutable, so each moved control is replaced in its list. The new record
        // and the underlying widget are then both mapped to the region.
        for (int i = 0; i < buttons.size(); i++) {
            StyledButton b = buttons.get(i);
            if (inFlowRegion(b.x, b.y, r, id)) {
                int y = positions.get(b.y) - region.scroll;
                b.button.setY(y);
                StyledButton next = new StyledButton(b.button, b.x, y, b.width, b.height, b.label, b.visual, b.active, b.icon);
                buttons.set(i, next);
                labelClips.put(next, region);
                labelClips.put(b.button, region);
                updateSwitchVisibility(next, region);
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            FieldStyle f = fields.get(i);
            if (inFlowRegion(f.x, f.y, r, id)) {
                int y = positions.get(f.y) - region.scroll;
                f.box.setY(y);
                FieldStyle next = new FieldStyle(f.box, f.x, y, f.width, f.height);
                fields.set(i, next);
                labelClips.put(next, region);
                labelClips.put(f.box, region);
            }
        }
        for (int i = 0; i < commandFields.size(); i++) {
            CommandFieldStyle f = commandFields.get(i);
            if (inFlowRegion(f.x, f.y, r, id)) {
                int y = positions.get(f.y) - region.scroll;
                // The command box is drawn 2 px below its row y, and scrollLabelRegion keeps the
                // same +2.
                f.box.setY(y + 2);
                CommandFieldStyle next = new CommandFieldStyle(f.box, f.x, y, f.width, f.height);
                commandFields.set(i, next);
                labelClips.put(next, region);
                labelClips.put(f.box, region);
            }
        }
        for (int i = 0; i < labels.size(); i++) {
            Label label = labels.get(i);
            if (inFlowRegion(label.x, label.y, r, id)) {
                // A label keeps its distance from its anchor: new y = row y + (label.y - anchor) -
                // scroll.
                Integer anchor = positions.floorKey(label.y);
                if (anchor == null) continue;
                Label next = new Label(label.x, positions.get(anchor) + label.y - anchor - region.scroll, Math.max(1, Math.min(label.maxWidth, r.right() - label.x - 6)), label.text, label.color, label.key);
                labels.set(i, next);
                labelClips.put(next, region);
            }
        }
        // Section rules are never anchors. They land on the last pixel line of the row they fall
        // in, and a rule above every anchor is left unmoved and unclipped.
        for (int i = 0; i < sectionRules.size(); i++) {
            SectionRule rule = sectionRules.get(i);
            if (inFlowRegion(rule.x, rule.y, r, id)) {
                Integer anchor = positions.floorKey(rule.y);
                if (anchor == null) continue;
                SectionRule next = new SectionRule(rule.x, positions.get(anchor) + heights.get(anchor) - 1 - region.scroll, rule.width);
                sectionRules.set(i, next);
                labelClips.put(next, region);
            }
        }
    }
    private void updateSwitchVisibility(StyledButton styled, LabelRegion region) {
        // Only SWITCH buttons have their visibility changed. They are shown only when they lie
        // entirely inside the clip; other visuals keep their current visibility.
        if (styled.visual != ButtonVisual.SWITCH) return;
        var clip = region.clip;
        styled.button.visible = styled.x >= clip.x() && styled.y >= clip.y() && styled.x + styled.width <= clip.right() && styled.y + styled.height <= clip.bottom();
    }
    private void scrollLabelRegion(LabelRegion r, int delta) {
        // The offset is old minus new, so scrolling down moves controls up. For example, with
        // scroll 10, delta 30 and maximum 25, next is 25 and every control moves by -15.
        int next = Math.max(0, Math.min(Math.max(0, r.total - r.clip.height()), r.scroll + delta));
        int offset = r.scroll - next;
        r.scroll = next;
        labelScroll.put(r.id, next);
        if (offset == 0) return;
        for (int i = 0; i < buttons.size(); i++) {
            StyledButton b = buttons.get(i);
            // A control belongs to this region when its record maps to it. The old key is removed
            // before the replacement goes in so that the map does not grow, while widget keys stay
            // valid because the widget instance itself is unchanged.
            if (labelClips.get(b) == r) {
                labelClips.remove(b);
                b.button.setY(b.y + offset);
                StyledButton n = new StyledButton(b.button, b.x, b.y + offset, b.width, b.height, b.label, b.visual, b.active, b.icon);
                buttons.set(i, n);
                labelClips.put(n, r);
                updateSwitchVisibility(n, r);
            }
        }
        for (int i = 0; i < fields.size(); i++) {
            FieldStyle f = fields.get(i);
            if (labelClips.get(f) == r) {
                labelClips.remove(f);
                f.box.setY(f.y + offset);
                FieldStyle n = new FieldStyle(f.box, f.x, f.y + offset, f.width, f.height);
                fields.set(i, n);
                labelClips.put(n, r);
            }
        }
        for (int i = 0; i < commandFields.size(); i++) {
            CommandFieldStyle f = commandFields.get(i);
            if (labelClips.get(f) == r) {
                labelClips.remove(f);
                f.box.setY(f.y + offset + 2);
                CommandFieldStyle n = new CommandFieldStyle(f.box, f.x, f.y + offset, f.width, f.height);
                commandFields.set(i, n);
                labelClips.put(n, r);
            }
        }
        for (int i = 0; i < labels.size(); i++) {
            Label l = labels.get(i);
            if (labelClips.get(l) == r) {
                labelClips.remove(l);
                Label n = new Label(l.x, l.y + offset, l.maxWidth, l.text, l.color, l.key);
                labels.set(i, n);
                labelClips.put(n, r);
            }
        }
        for (int i = 0; i < sectionRules.size(); i++) {
            SectionRule l = sectionRules.get(i);
            if (labelClips.get(l) == r) {
                labelClips.remove(l);
                SectionRule n = new SectionRule(l.x, l.y + offset, l.width);
                sectionRules.set(i, n);
                labelClips.put(n, r);
            }
        }
    }
    private boolean clickLabelScrollbar(double x, double y) {
        for (LabelRegion r : labelRegions) {
            // While assist is open, only regions whose id starts with "assist_" respond to
            // scrollbar clicks.
            if (assist != null && !r.id.startsWith("assist_")) continue;
            // The hit zone is the right-most 8 px of a clip whose content overflows. Because total
            // > height at this point, the thumb division below cannot divide by zero.
            if (r.total <= r.clip.height() || !r.clip.contains(x, y) || !(x >= r.clip.right() - 8)) continue;
            draggingLabelRegion = r;
            int h = r.clip.height();
            // The thumb length is proportional to the visible share, with a minimum of 16 px. With
            // h 100 and total 400 the thumb is 25; at scroll 150 of a maximum of 300, its top is
            // clip.y + 75 * 150 / 300 = clip.y + 37.
            int thumb = Math.max(16, h * h / r.total);
            int top = r.clip.y() + (h - thumb) * r.scroll / Math.max(1, r.total - h);
            // A press on the thumb keeps the cursor's offset within it; a press on the track
            // centres the thumb under the cursor, and the immediate drag then jumps there.
            labelGrab = y >= top && y < top + thumb ? (int) y - top : thumb / 2;
            dragLabelRegion(y);
            return true;
        }
        return false;
    }
    private void dragLabelRegion(double y) {
        LabelRegion r = draggingLabelRegion;
        if (r == null) return;
        int h = r.clip.height();
        int max = Math.max(0, r.total - h);
        int thumb = Math.max(16, h * h / Math.max(1, r.total));
        // This reverses the thumb placement: the thumb top (y - clip.y - grab) is scaled by max /
        // (h - thumb) and clamped. The 1 guards against a thumb that fills the whole track.
        int next = clamp((int) Math.round((y - r.clip.y() - labelGrab) * max / Math.max(1, h - thumb)), 0, max);
        scrollLabelRegion(r, next - r.scroll);
    }
    private boolean clipLabel(GuiGraphicsExtractor g, Object owner) {
        // Returns whether a scissor was enabled for owner; controls outside any region come back
        // false and are not clipped.
        LabelRegion r = labelClips.get(owner);
        if (r == null) return false;
        enableEditorScissor(g, r.clip);
        return true;
    }
    private void drawLabelScrollbars(GuiGraphicsExtractor g) {
        for (LabelRegion r : labelRegions) {
            if (assist != null && !r.id.startsWith("assist_")) continue;
            int h = r.clip.height();
            if (r.total <= h) continue;
            int thumb = Math.max(16, h * h / r.total);
            int y = r.clip.y() + (h - thumb) * r.scroll / Math.max(1, r.total - h);
            // The bar is 4 px wide at the clip's right edge and is highlighted while that region
            // is being dragged.
            DrmUiSkinRenderer.drawClientScrollbar(g, r.clip.right() - 4, r.clip.y(), 4, h, y, thumb, true, draggingLabelRegion == r);
        }
    }
    private void label(int x, int y, String text, int color) { labels.add(new Label(x, y, Integer.MAX_VALUE, text, color)); }
    private void labelLimited(int x, int y, int maxWidth, String text, int color) {
        labels.add(new Label(x, y, Math.max(1, maxWidth), text, color));
    }
    /**
     * The root folder name depends on particle mode and is also the name shown for the empty
     * folder path.
     */
    private String loadRoot() { return particleMode ? "particles" : "battleworks"; }
    private List<String> filteredJson() {
        // In ancestor mode the list shows breadcrumb paths; otherwise it shows browse results.
        // Folder rows end with "/", which is how chooseLoadEntry and loadFileLabel tell them apart
        // from files.
        if (loadAncestors) return BattleworksFileRows.crumbs(loadFolder, loadRoot()).stream().map(crumb -> crumb.path() + "/").toList();
        return BattleworksFileRows.browse(jsonEntries, path -> path, path -> "", loadFolder, loadSearch).stream()
                .map(row -> row.item() == null ? row.path() + "/" : row.item()).toList();
    }
    private String loadFileLabel(String path) {
        if (path.endsWith("/")) {
            String folder = path.substring(0, path.length() - 1);
            // A folder shows its last path segment plus "/", or the root name when the path is
            // empty.
            return (folder.isEmpty() ? loadRoot() : folder.substring(folder.lastIndexOf('/') + 1)) + "/";
        }
        // A file path has the current folder and its separator cut off; with folder "boss",
        // "boss/a.json" shows as "a.json".
        return loadFolder.isEmpty() ? path : path.substring(loadFolder.length() + 1);
    }
    private void chooseLoadEntry(String path) {
        if (path.endsWith("/")) moveLoadFolder(path.substring(0, path.length() - 1));
        else loadSelected = path;
    }
    private void moveLoadFolder(String folder) {
        loadFolder = folder;
        loadAncestors = false;
        resetLoadBrowseView();
    }
    /**
     * Any move between folders clears the search text, the selection and the scroll, then rebuilds
     * the screen.
     */
    private void resetLoadBrowseView() {
        loadSearch = "";
        loadSelected = "";
        loadScroll = 0;
        loadLabels.reset();
        loadScrollbarDragging = false;
        rebuild();
    }
    private void addLoadPathControls(EditorFlyoutUi.LoadLayout fly) {
        List<BattleworksFileRows.Crumb> crumbs = BattleworksFileRows.crumbs(loadFolder, loadRoot());
        int x = fly.extensionX();
        int y = fly.extensionY();
        // The parent is the second-to-last crumb, or the only crumb at the root; crumbs [root, a,
        // a/b] give "a". The up button is inactive at the root.
        String parent = crumbs.get(Math.max(0, crumbs.size() - 2)).path();
        String up = "↑ " + t("mob_profile_editor.folder.parent");
        x = addLoadPath(x, y, up, !loadFolder.isEmpty(), () -> moveLoadFolder(parent));
        loadPathBar.layout(font, x + 4, y, fly.extensionX() + fly.extensionWidth() - x - 4,
                loadRoot(), loadFolder, this::moveLoadFolder);
    }
    /**
     * Text width plus 18 px of padding, with a minimum of 24 px.
     */
    private int loadPathWidth(String text) { return Math.max(24, font.width(text) + 18); }
    private int addLoadPath(int x, int y, String caption, boolean available, Runnable select) {
        int width = loadPathWidth(caption);
        addStyled(x, y, width, caption, ButtonVisual.NORMAL, false, null, button -> select.run()).active = available;
        return x + width + 4;
    }
    /**
     * After the document is swapped, old indexes could point past the new lists. This zeroes every
     * index and page, returns the event selections to -1, and closes open tools.
     */
    private void resetSelection() {
        selectedCondition = 0;
        selectedMotionSegment = 0;
        selectedPoint = 0;
        selectedCombo = 0;
        selectedStage = 0;
        selectedPhase = 0;
        selectedHitbox = 0;
        selectedPattern = 0;
        managerInspectorPage = 0;
        hitboxInspectorPage = 0;
        patternInspectorPage = 0;
        patternEventSection = 0;
        patternStageSection = 0;
        patternScoreSection = 0;
        patternCoreSection = 0;
        hitboxTransformSection = 0;
        hitboxAnimationPage = false;
        patternTimingDrag = null;
        graphOpen = false;
        picker = null;
        trackScroll = 0;
        selectedAction = 0;
        patternHitboxInspector = false;
        selectedDeathEvent = -1;
        selectedEvent = -1;
        listScroll = 0;
        resetHitboxPlayback();
    }
    private String captureEdit() {
        JsonObject snapshot = new JsonObject();
        snapshot.add("document", JsonParser.parseString(document.toJson()));
        // A null path is stored as "", so after an undo or redo loadedPath is "" rather than null.
        snapshot.addProperty("path", loadedPath == null ? "" : loadedPath);
        return snapshot.toString();
    }
    private void restoreEdit(boolean redo) {
        String before = captureEdit();
        // The history receives the current snapshot. If it returns that same snapshot, there is
        // nothing to apply and the screen is left untouched.
        String after = redo ? editHistory.redo(before) : editHistory.undo(before);
        if (before.equals(after)) return;
        JsonObject snapshot = JsonParser.parseString(after).getAsJsonObject();
        document = BattleworkDocument.fromJson(snapshot.get("document").toString());
        loadedPath = snapshot.get("path").getAsString();
        // Selection is reset because the restored document may have different list sizes.
        resetSelection();
        status = t(redo ? "history.redone" : "history.undone");
        rebuild();
    }
    @Override public void tick() {
        super.tick();
        // Undo/redo availability is re-checked at most every 200 ms.
        if (System.nanoTime() - lastHistoryCheckedAt > 200_000_000L) {
            lastHistoryCheckedAt = System.nanoTime();
            // canUndo needs the current snapshot, while canRedo does not.
            if (undoButton != null) undoButton.active = editHistory.canUndo(captureEdit());
            if (redoButton != null) redoButton.active = editHistory.canRedo();
        }
    }
    private enum ButtonVisual { ARROW, TOPBAR, NORMAL, CHOICE, TAB, LIST, LIST_ACTION, SWITCH, INDEX }
    private record StyledButton(Button button, int x, int y, int width, int height, String label, ButtonVisual visual,
                                boolean active, DrmUiSkinRenderer.ToolbarIcon icon) {}
    private record FieldStyle(EditBox box, int x, int y, int width, int height) {}
    private record CommandFieldStyle(BattleworkCommandTextBox box, int x, int y, int width, int height) {}
    private void openTemplatePicker(Consumer<String> selected) {
        pendingTemplateSelection = selected;
        status = t("template.loading");
        // Only the request is sent here for this entity; the stored callback handles the response
        // when it arrives.
        BattleworkNetwork.requestTools(entityId, "templates", "{}");
    }
}
