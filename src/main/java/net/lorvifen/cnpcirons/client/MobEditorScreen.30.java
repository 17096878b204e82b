/*
 * Runs a client-side editor screen for a mob profile document, drawn on a virtual canvas at least
 * 960x540 that is scaled down in fixed steps when the window is smaller. Every panel rectangle
 * comes from the Layout record built by layout(), so the geometry helpers depend on the current
 * width and height. Input events are passed to children() in order, and label buttons recorded in
 * labelButtonClips only accept clicks inside their visible area. PreviewPlayback keeps a timeline
 * in ticks of 50 ms each, and TextBinding pairs an edited value with a TextSetter that writes it
 * back.
 */
package net.lorvifen.cnpcirons.client;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MagicProviderRegistry;
import net.lorvifen.cnpcirons.MobProfileDocument;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmInput;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.sounds.SoundManager;

final class MobEditorScreen extends DrmScreen {

    /**
     * The position of each entry is its section index, used by activeSection and SectionPanelRow,
     * and each name also builds translation keys, so reordering or renaming changes both the
     * indices and the text that is looked up.
     */
    private static final String[] SECTIONS = {"rules", "overview", "stats", "targeting", "hitboxes", "patterns"};
    /**
     * A negative value means no entity is bound; targetLabel and saveHint test for entityId >= 0.
     */
    private final int entityId;
    private final MobProfileDocument profile;
    /**
     * StyledButton, RowText and TextBinding copy this value into their own owner field when they
     * are constructed, so it must be set before those objects are created.
     */
    private String labelOwner = "";
    /**
     * IdentityHashMap keys on the Button instance itself, so two buttons that compare equal still
     * keep separate clip rectangles.
     */
    private final Map<Button, ClipRect> labelButtonClips = new IdentityHashMap<>();
    /**
     * Loaded once, when the screen object is constructed.
     */
    private final MobCombatSimulatorState combatSimulatorState = MobCombatSimulatorLayoutStore.load();
    /**
     * Blank means no JSON file; saveHint only shows the path when this is non-blank.
     */
    private String currentProfileJsonPath = "";
    /**
     * Holds "editor" or "manager"; sectionPanelRows compares it to mark the active pattern
     * sub-row.
     */
    private String patternMode = "editor";
    private int activeSection;
    /**
     * When patternInspectorW is above zero and the spell list is visible, magicListX places the
     * list to the right of this inspector.
     */
    private int patternInspectorX;
    private int patternInspectorW;
    /**
     * Cached panel geometry; on the hitboxes section, sectionsPanelFrame reuses its sections
     * rectangle when that rectangle is non-empty.
     */
    private MobCombatSimulatorLayout.Layout combatSimulatorLayout = MobCombatSimulatorLayout.Layout.empty();

    @FunctionalInterface
    private interface TextSetter {
        void set(String value);
    }

    /**
     * Counts events and adds up their actions, skipping null events and null action lists; for
     * example, three events with 2, null and 4 actions give the values "3" and "6".
     */
    private String patternEventSummary(MobProfileDocument.MobPattern pattern) {
        if (pattern == null || pattern.events == null || pattern.events.isEmpty()) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.no_events");
        }
        int actions = 0;
        for (MobProfileDocument.MobEvent event : pattern.events) {
            if (event != null && event.actions != null) {
                actions += event.actions.size();
            }
        }
        return tr(
                "editor.lorvifen_battleworks.mob_profile_editor.pattern.events_value",
                Integer.toString(pattern.events.size()),
                Integer.toString(actions));
    }

    /**
     * The index must lie in 0..5, or the array lookup throws.
     */
    private String sectionTitle(int index) {
        return tr("editor.lorvifen_battleworks.mob_profile_editor.section." + SECTIONS[index]);
    }

    private String sectionDescription(int index) {
        return tr("editor.lorvifen_battleworks.mob_profile_editor.section." + SECTIONS[index] + ".desc");
    }

    private String targetLabel() {
        return entityId >= 0
                ? tr("editor.lorvifen_battleworks.mob_profile_editor.target.bound", Integer.toString(entityId))
                : tr("editor.lorvifen_battleworks.mob_profile_editor.target.none");
    }

    /**
     * Picks the hint in priority order: a bound entity first, then a known JSON path, then the
     * unbound message.
     */
    private String saveHint() {
        if (entityId >= 0) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hint.save_bound");
        }
        if (!currentProfileJsonPath.isBlank()) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.hint.save_json", currentProfileJsonPath);
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.hint.save_unbound");
    }

    private String providerLabel() {
        if (MagicProviderRegistry.isAvailable("irons_spellbooks")) {
            return tr("editor.lorvifen_battleworks.mob_profile_editor.provider.irons_spellbooks");
        }
        return tr("editor.lorvifen_battleworks.mob_profile_editor.provider.missing");
    }

    /**
     * Clearing first keeps init() from adding a second copy of every widget.
     */
    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    /**
     * With mainX 14, mainW 996, contentY 56 and contentH 530, this gives x 30, y 98, w max(520,
     * 964) = 964 and h max(300, 56 + 530 - 98 - 14) = 474.
     */
    private MobCombatSimulatorLayout.Rect sectionPanelWorkspace(Layout layout) {
        int x = layout.mainX + 16;
        int y = layout.contentY + 42;
        int w = Math.max(520, layout.mainW - 32);
        int h = Math.max(300, layout.contentY + layout.contentH - y - 14);
        return new MobCombatSimulatorLayout.Rect(x, y, w, h);
    }

    /**
     * The floating area covers the whole content region, with a minimum size of 520x300.
     */
    private MobCombatSimulatorLayout.Rect floatingPanelWorkspace(Layout layout) {
        return new MobCombatSimulatorLayout.Rect(layout.mainX, layout.contentY, Math.max(520, layout.mainW), Math.max(300, layout.contentH));
    }

    /**
     * On the hitboxes section, a focused scene hides the panel by returning an empty rect, and a
     * non-empty cached layout rect is used as is. Otherwise the state supplies the rect: 118x22
     * when collapsed, or 132 wide at the workspace height, docked left at the workspace corner by
     * default.
     */
    private MobCombatSimulatorLayout.Rect sectionsPanelFrame(Layout layout) {
        if ("hitboxes".equals(SECTIONS[activeSection])) {
            if (combatSimulatorState.sceneFocused()) {
                return MobCombatSimulatorLayout.Rect.empty();
            }
            MobCombatSimulatorLayout.Rect cached = combatSimulatorLayout.sections();
            if (cached != null && cached.w() > 0 && cached.h() > 0) {
                return cached;
            }
        }
        MobCombatSimulatorLayout.Rect work = sectionPanelWorkspace(layout);
        MobCombatSimulatorLayout.Rect floatWork = floatingPanelWorkspace(layout);
        boolean collapsed = combatSimulatorState.panelCollapsed(MobCombatSimulatorState.Panel.SECTIONS);
        int w = collapsed ? 118 : 132;
        int h = collapsed ? 22 : work.h();
        return combatSimulatorState.panelRect(MobCombatSimulatorState.Panel.SECTIONS, floatWork.x(), floatWork.y(), floatWork.w(), floatWork.h(), w, h, work.x(), work.y(), MobCombatSimulatorState.Dock.LEFT);
    }

    /**
     * Rows are stacked from 32 px below the frame top. Each row moves y down by max(20, label
     * height + 10) + 6, so a short label advances 26. Only the active patterns section adds the
     * two indented editor and manager sub-rows.
     */
    private List<SectionPanelRow> sectionPanelRows(MobCombatSimulatorLayout.Rect frame) {
        List<SectionPanelRow> rows = new ArrayList<>();
        int x = frame.x() + 12;
        int y = frame.y() + 32;
        int w = Math.max(24, frame.w() - 24);
        for (int i = 0; i < SECTIONS.length; i++) {
            rows.add(new SectionPanelRow(x, y, w, sectionTitle(i), i, "", activeSection == i));
            y += Math.max(20, labelHeight(sectionTitle(i), w - 10) + 10) + 6;
            if ("patterns".equals(SECTIONS[i]) && activeSection == i) {
                y += 4;
                rows.add(new SectionPanelRow(x + 14, y, w - 14, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.editor"), i, "editor", "editor".equals(patternMode)));
                y += Math.max(20, labelHeight(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.editor"), w - 24) + 10) + 4;
                rows.add(new SectionPanelRow(x + 14, y, w - 14, tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.manager"), i, "manager", "manager".equals(patternMode)));
                y += Math.max(20, labelHeight(tr("editor.lorvifen_battleworks.mob_profile_editor.pattern.manager"), w - 24) + 10) + 8;
            }
        }
        return rows;
    }

    /**
     * For a 1024x600 window: w 1012, h 588, left and top 6, mainX 14, mainW 6 + 1012 - 8 - 14 =
     * 996, contentY 56, contentH 530.
     */
    private Layout layout() {
        int screenW = editorWidth();
        int screenH = editorHeight();
        int w = Math.max(640, screenW - 12);
        int h = Math.max(360, screenH - 12);
        int left = (screenW - w) / 2;
        int top = (screenH - h) / 2;
        int mainX = left + 8;
        int mainW = left + w - 8 - mainX;
        int contentY = top + 50;
        int contentH = Math.max(80, top + h - 8 - contentY);
        return new Layout(left, top, w, h, mainX, mainW, contentY, contentH);
    }

    /**
     * With the inspector shown, the list starts 20 px right of it, but never more than 236 left of
     * the main area's right edge. Otherwise, with mainW 996, the offset is min(max(420, 636),
     * max(240, 756)) = 636, which gives x 650.
     */
    private int magicListX(Layout layout) {
        if (spellListVisible() && patternInspectorW > 0) {
            return Math.min(layout.mainX + layout.mainW - 236, patternInspectorX + patternInspectorW + 20);
        }
        int offset = Math.min(Math.max(420, layout.mainW - 360), Math.max(240, layout.mainW - 240));
        return layout.mainX + offset;
    }

    private int magicListY(Layout layout) {
        return layout.contentY + 94;
    }

    /**
     * Kept between 220 and 320; with x 650 the raw width is 14 + 996 - 650 - 16 = 344, so 320 is
     * used.
     */
    private int magicListW(Layout layout) {
        return Math.max(220, Math.min(320, layout.mainX + layout.mainW - magicListX(layout) - 16));
    }

    /**
     * The rows are 20 px high; with the example layout this is (56 + 530 - 150 - 14) / 20 = 21,
     * and it is never fewer than 3.
     */
    private int magicVisibleRows(Layout layout) {
        return Math.max(3, (layout.contentY + layout.contentH - magicListY(layout) - 14) / 20);
    }

    private double renderScale() {
        return renderScale(width, height, 960, 540);
    }

    /**
     * Divides the real size by the scale; for example, an 800x450 window at scale 0.75 gives
     * max(960, 1067) = 1067 wide and max(540, 600) = 600 high.
     */
    private int editorWidth() {
        return Math.max(960, (int) Math.round(Math.max(1, width) / safeScale(renderScale())));
    }

    private int editorHeight() {
        return Math.max(540, (int) Math.round(Math.max(1, height) / safeScale(renderScale())));
    }

    /**
     * renderScale() returns 1 or a step of at least 0.35, so this division never uses zero.
     */
    private double toEditorMouse(double value) {
        return value / renderScale();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the user's locale is.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String joinList(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return String.join(", ", values);
    }

    /**
     * Returns the non-blank action types joined with ", ", or an empty string when there is no
     * action list.
     */
    private String afterActionTypeList() {
        if (profile.afterActions == null || profile.afterActions.actions == null) {
            return "";
        }
        List<String> out = new ArrayList<>();
        for (MobProfileDocument.MobAction action : profile.afterActions.actions) {
            if (action != null && action.type != null && !action.type.isBlank()) {
                out.add(action.type);
            }
        }
        return joinList(out);
    }

    /**
     * Rebuilds the list in the order typed, reusing the existing action object for each type (the
     * first one found wins) and creating MobAction.simple for new types. Types that are left out
     * are dropped. This method reads profile.afterActions without a null check.
     */
    private void setAfterActionTypeList(String raw) {
        List<String> values = splitList(raw);
        Map<String, MobProfileDocument.MobAction> existing = new LinkedHashMap<>();
        if (profile.afterActions.actions != null) {
            for (MobProfileDocument.MobAction action : profile.afterActions.actions) {
                if (action != null && action.type != null && !action.type.isBlank()) {
                    existing.putIfAbsent(action.type, action);
                }
            }
        }
        List<MobProfileDocument.MobAction> actions = new ArrayList<>();
        for (String id : values) {
            actions.add(existing.getOrDefault(id, MobProfileDocument.MobAction.simple(id)));
        }
        profile.afterActions.actions = actions;
    }

    /**
     * Splits on commas and whitespace, removes duplicates and keeps at most 64 entries; for
     * example, ",fire, ice  fire" gives [fire, ice], because the empty leading part is skipped.
     */
    private static List<String> splitList(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return out;
        }
        for (String part : raw.split("[,\\s]+")) {
            String clean = part == null ? "" : part.trim();
            if (!clean.isBlank() && !out.contains(clean)) {
                out.add(clean);
            }
            if (out.size() >= 64) {
                break;
            }
        }
        return out;
    }

    /**
     * Returns null for blank or unparseable input instead of throwing; surrounding whitespace is
     * trimmed first.
     */
    private static Double parseDouble(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static Integer parseInteger(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * I18n.get formats the arguments into the translated pattern for the current language.
     */
    private static String tr(String key, Object... args) {
        return I18n.get(key, args);
    }

    private record ProjectedPoint(double x, double y) {
        /**
         * Rounds to the nearest pixel rather than truncating, so 2.6 becomes 3.
         */
        int ix() {
            return (int) Math.round(x);
        }

        int iy() {
            return (int) Math.round(y);
        }
    }

    private record ProjectedSegment(ProjectedPoint start, ProjectedPoint end) {
    }

    private record ModelScreenBox(int centerX, int baseY, int width, int height) {
    }

    private record FlyoutOption(String value, String label) {
    }

    private record TargetEntityEntry(String id, String type) {
    }

    private enum HitboxSceneSelection {
        HITBOX,
        NPC,
        TARGET
    }

    /**
     * Draws nothing and plays no click sound, so it works only as a click area; getRectangle reads
     * the live position through the getters.
     */
    private static final class InvisibleButton extends Button {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        InvisibleButton(int x, int y, int width, int height, OnPress onPress) {
            super(x, y, width, height, CnpcIronsText.literal(""), onPress, Button.DEFAULT_NARRATION);
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        protected void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        }

        public void playDownSound(SoundManager soundManager) {
        }

        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
        }
    }

    private record AssetPickerBox(int x, int y, int w, int h) {
    }

    private record HitboxEditorBox(int x, int y, int w, int h) {
    }

    private record ModelPreviewBox(int x, int y, int w, int h) {
    }

    /**
     * Holds the scroll offset and whether the thumb is being dragged.
     */
    private static final class Scrollbar {
        int value;
        boolean dragging;
    }

    private record ClipRect(int x, int y, int w, int h) {
    }

    /**
     * startMs is zero when the clock is not running; one tick is 50 ms.
     */
    private static final class PreviewPlayback {
        boolean playing;
        long startMs;
        double timeTicks;
        double durationTicks = 1.0D;

        /**
         * When playing, time is derived from wall-clock time since startMs; for example, 1000 ms
         * after the start with a 40-tick duration gives 20 ticks. Reaching the end stops playback.
         */
        void update(double durationTicks) {
            this.durationTicks = Math.max(1.0D, durationTicks);
            if (!playing) {
                timeTicks = clamp(timeTicks, 0.0D, this.durationTicks);
                return;
            }
            long now = System.currentTimeMillis();
            // Sets the start time back from now so that playback continues from the current
            // timeTicks.
            if (startMs <= 0L) {
                startMs = now - (long) (timeTicks * 50.0D);
            }
            timeTicks = clamp((now - startMs) / 50.0D, 0.0D, this.durationTicks);
            // The small tolerance snaps values that have almost reached the end exactly onto the
            // end.
            if (timeTicks >= this.durationTicks - 0.0001D) {
                timeTicks = this.durationTicks;
                playing = false;
                startMs = 0L;
            }
        }

        /**
         * Toggles play and pause; pressing play at the end restarts from tick 0.
         */
        void playOrPause(double durationTicks) {
            update(durationTicks);
            if (playing) {
                playing = false;
                startMs = 0L;
                return;
            }
            this.durationTicks = Math.max(1.0D, durationTicks);
            if (timeTicks >= this.durationTicks - 0.0001D) {
                timeTicks = 0.0D;
            }
            playing = true;
            startMs = System.currentTimeMillis() - (long) (timeTicks * 50.0D);
        }

        /**
         * Rewinds to zero and starts the clock only if play is true.
         */
        void restart(double durationTicks, boolean play) {
            this.durationTicks = Math.max(1.0D, durationTicks);
            timeTicks = 0.0D;
            playing = play;
            startMs = play ? System.currentTimeMillis() : 0L;
        }

        /**
         * Seeking always pauses, and the value is clamped into 0..duration.
         */
        void setTime(double value, double durationTicks) {
            this.durationTicks = Math.max(1.0D, durationTicks);
            timeTicks = clamp(value, 0.0D, this.durationTicks);
            playing = false;
            startMs = 0L;
        }

        /**
         * Advances the clock before reading, so repeated calls while playing return increasing
         * times.
         */
        double current(double durationTicks) {
            update(durationTicks);
            return clamp(timeTicks, 0.0D, this.durationTicks);
        }
    }

    /**
     * Wraps a vanilla Button with its drawing flags; the constructor copies the label onto the
     * button message.
     */
    private final class StyledButton {
        final Button button;
        int x;
        int y;
        final int width;

        int height() {
            return 20;
        }
        final String label;
        final boolean tabButton;
        final boolean disabled;
        final boolean switchStyle;
        final boolean switchOn;
        final boolean toggleStyle;
        final int sectionIndex;
        /**
         * Captures whatever labelOwner holds when this object is constructed.
         */
        final String owner = labelOwner;

        StyledButton(Button button, int x, int y, int width, String label, boolean tabButton, int sectionIndex, boolean disabled) {
            this(button, x, y, width, label, tabButton, sectionIndex, disabled, false, false, false);
        }

        StyledButton(Button button, int x, int y, int width, String label, boolean tabButton, int sectionIndex, boolean disabled,
                     boolean switchStyle, boolean switchOn, boolean toggleStyle) {
            this.button = button;
            this.x = x;
            this.y = y;
            this.width = width;
            this.label = label;
            this.tabButton = tabButton;
            this.sectionIndex = sectionIndex;
            this.disabled = disabled;
            this.switchStyle = switchStyle;
            this.switchOn = switchOn;
            this.toggleStyle = toggleStyle;
            if (button != null) {
                button.setMessage(CnpcIronsText.literal(label));
            }
        }
    }

    private final class RowText {
        final int x;
        int y;
        final String text;
        final int color;
        int width;
        final String owner = labelOwner;

        RowText(int x, int y, String text, int color) {
            this(x, y, text, color, 0);
        }

        RowText(int x, int y, String text, int color, int width) {
            this.x = x;
            this.y = y;
            // A null text becomes an empty string, so drawing never receives null.
            this.text = text == null ? "" : text;
            this.color = color;
            this.width = width;
        }
    }

    /**
     * value holds the current field text; setter pushes edits back to wherever the binding came
     * from.
     */
    private final class TextBinding {
        final String id;
        final int x;
        int y;
        final int width;
        final int maxLength;
        final TextSetter setter;
        final String owner = labelOwner;
        String value;

        TextBinding(String id, int x, int y, int width, String value, int maxLength, TextSetter setter) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.width = width;
            this.value = value;
            this.maxLength = maxLength;
            this.setter = setter;
        }
    }

    private static final class LorvifenPath {
        /**
         * A blank or null id falls back to a fixed name; for example, "wolf" gives
         * lorvifen_rpg_maker/mobs/patterns/wolf.json.
         */
        static String display(String profileId) {
            String clean = profileId == null || profileId.isBlank() ? "inline_mob_profile" : profileId.trim();
            return "lorvifen_rpg_maker/mobs/patterns/" + clean + ".json";
        }
    }

    @Override
    public void removed() {
        // Closes any open choice menu tied to this screen before the screen itself is torn down.
        EditorChoiceMenu.close(this);
        super.removed();
    }

    @Override
    public List<? extends GuiEventListener> children() {
        return super.children();
    }

    /**
     * Children are tried in order and the first one that consumes the click stops the dispatch.
     */
    private boolean dispatchMouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children()) {
            if (child instanceof Button nativeButton) {
                // Clipped label buttons only receive clicks inside their visible area.
                ClipRect clip = labelButtonClips.get(nativeButton);
                if (clip != null && !inside(mouseX, mouseY, clip.x, clip.y, clip.w, clip.h)) {
                    continue;
                }
            }
            if (DrmInput.mouseClicked(child, mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchMouseReleased(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children()) {
            if (DrmInput.mouseReleased(child, mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchMouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        for (GuiEventListener child : children()) {
            if (DrmInput.mouseDragged(child, mouseX, mouseY, button, dragX, dragY)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchMouseScrolled(double mouseX, double mouseY, double scrollY) {
        for (GuiEventListener child : children()) {
            // Horizontal scroll is always passed as zero; only vertical scrolling reaches the
            // children.
            if (child.mouseScrolled(mouseX, mouseY, 0.0D, scrollY)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchCharTyped(char codePoint, int modifiers) {
        for (GuiEventListener child : children()) {
            if (DrmInput.charTyped(child, codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    private boolean dispatchKeyPressed(int keyCode, int scanCode, int modifiers) {
        for (GuiEventListener child : children()) {
            if (DrmInput.keyPressed(child, keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the invoked method returns Boolean true; a null target or any
     * reflective failure, including an exception thrown by the target method, gives false.
     */
    private static boolean invokeBoolean(Object target, String intermediary, String mojang, Class<?>[] parameterTypes, Object... args) {
        if (target == null) {
            return false;
        }
        try {
            Method method = findMethod(target.getClass(), intermediary, mojang, parameterTypes);
            Object result = method.invoke(target, args);
            return result instanceof Boolean value && value;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Walks up from startType, trying the first name and then the second at each class level, so a
     * subclass declaration wins. If no level has either name, it throws using the first name.
     */
    private static Method findMethod(Class<?> startType, String intermediary, String mojang, Class<?>... parameterTypes) throws NoSuchMethodException {
        Class<?> cursor = startType;
        while (cursor != null) {
            try {
                Method method = ReflectionAccess.getDeclaredMethod(cursor, intermediary, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
            try {
                Method method = ReflectionAccess.getDeclaredMethod(cursor, mojang, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            }
            cursor = cursor.getSuperclass();
        }
        throw new NoSuchMethodException(intermediary);
    }

    private static double renderScale(int screenW, int screenH, int baseW, int baseH) {
        // The smaller of the two ratios is used so the base canvas fits both axes; zero sizes are
        // raised to 1 to avoid dividing by zero.
        double fit = Math.min(
                (double) Math.max(1, screenW) / (double) Math.max(1, baseW),
                (double) Math.max(1, screenH) / (double) Math.max(1, baseH));
        // The screen is never scaled up; for example, 800x450 gives a fit of 0.833, which becomes
        // 0.75.
        return fit >= 1.0D ? 1.0D : stableScale(fit);
    }

    private static double safeScale(double scale) {
        // A lower bound of 0.35 keeps the division in editorWidth and editorHeight bounded.
        return Math.max(0.35D, scale);
    }

    // Snaps the fit factor down to a fixed set of steps.
    private static double stableScale(double fit) {
        // For example, 0.7 becomes 0.625; anything below 0.5 drops straight to 0.35.
        double value = clamp(fit, 0.35D, 1.0D);
        if (value >= 0.875D) {
            return 0.875D;
        }
        if (value >= 0.75D) {
            return 0.75D;
        }
        if (value >= 0.625D) {
            return 0.625D;
        }
        if (value >= 0.5D) {
            return 0.5D;
        }
        return 0.35D;
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // The edges count as inside on all four sides.
        return mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
    }

    private static int clamp(int value, int min, int max) {
        // If min is greater than max, min is returned.
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0D, 1.0D);
    }

    /**
     * mainX and mainW bound the working area inside the 8 px margins; contentY and contentH mark
     * the area below the 50 px header.
     */
    private record Layout(int left, int top, int width, int height, int mainX, int mainW, int contentY, int contentH) {
    }

    /**
     * patternMode is empty for top-level section rows and holds "editor" or "manager" for the
     * pattern sub-rows.
     */
    private record SectionPanelRow(int x, int y, int width, String label, int sectionIndex, String patternMode, boolean active) {
    }
}
