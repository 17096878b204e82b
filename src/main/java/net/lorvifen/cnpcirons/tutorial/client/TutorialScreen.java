/*
 * Runs a full-screen tutorial viewer that lays out a lesson library, a 3D stage, a notes pane and
 * a timeline on a virtual canvas, and plays lessons through a TutorialPlayer. Each frame, render
 * advances the player by the real time elapsed, may move on to the next lesson, then draws
 * everything scaled by scale(). Input handlers divide mouse coordinates by the same scale and try
 * targets in a fixed order: category flyout, library list, dividers, speed control, timeline,
 * stage, lesson rows, then child widgets. mouseClicked sets the drag flags and pointer,
 * mouseDragged acts on them, and mouseReleased clears them. The scene is created lazily in
 * drawScene, reset whenever the player revision changes, and closed in removed.
 */
package net.lorvifen.cnpcirons.tutorial.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.client.DrmUiFeedback;
import net.lorvifen.cnpcirons.client.PreviewSpeedControl;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorResizeBarUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.DrmUiTextColors;
import net.lorvifen.cnpcirons.foundation.client.EditorNavigationButtons;
import net.lorvifen.cnpcirons.foundation.client.EditorTextField;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmInput;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.lorvifen.cnpcirons.tutorial.TutorialLesson;
import net.lorvifen.cnpcirons.tutorial.TutorialPlayer;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

public final class TutorialScreen extends DrmScreen {
    /**
     * A null lesson marks a chapter header row; otherwise the entry is a lesson row listed under
     * that chapter.
     */
    private record Entry(String chapter, TutorialLesson lesson) {}

    /**
     * Builds the flat row list for the library from the filtered lessons, adding a header each
     * time the chapter key differs from the previous lesson's. Lessons A(ch1), B(ch1), C(ch2) give
     * [ch1 header, A, B, ch2 header, C]; a chapter that reappears later gets a second header. Row
     * indices here must match libraryLabels rows, which draw and mouseClicked rely on.
     */
    private List<Entry> entries() {
        var out = new ArrayList<Entry>();
        var category = "";
        for (var lesson : filtered()) {
            if (!category.equals(lesson.chapterKey())) { category = lesson.chapterKey(); out.add(new Entry(category, null)); }
            out.add(new Entry(category, lesson));
        }
        return out;
    }

    /**
     * Walks the full lesson list, not the filtered one, from the current index in steps of
     * direction, and selects the first lesson with an empty disabled reason. With lessonIndex 2,
     * direction 1, lesson 3 disabled and lesson 4 enabled, it selects 4. It returns false without
     * changing anything when it runs past either end.
     */
    private boolean adjacentLesson(int direction) {
        for (int i = lessonIndex + direction; i >= 0 && i < lessons.size(); i += direction) {
            if (Tutorials.disabledReason(lessons.get(i).id()).isEmpty()) {
                selectLesson(i);
                return true;
            }
        }
        return false;
    }
    /**
     * The bounds are recorded when the button is created and used for both drawing and hit
     * testing; the title supplier is re-read every frame so labels such as play/pause follow
     * player state; the help key picks the hover hint and identifies the navigation buttons.
     */
    private record Control(Button button, TutorialLayout.Rect bounds, Supplier<String> title, String help) {}

    /**
     * The button paints nothing itself, because extractContents is empty; draw() paints it from
     * its Control. Its height is at least 20 and grows to fit the title wrapped to the width with
     * padding 5.
     */
    private static final class GuideButton extends Button {
        private final int x;
        private final int y;
        private final int width;

        GuideButton(int x, int y, int width, String title, OnPress press) {
            super(x, y, width, Math.max(20, EditorLabelUi.controlHeight(Minecraft.getInstance().font,
                    CnpcIronsText.literal(title), width, 5)), CnpcIronsText.literal(title), press,
                    DEFAULT_NARRATION);
            this.x = x;
            this.y = y;
            this.width = width;
        }

        /**
         * Replaces the default click sound with the shared UI feedback click.
         */
        public void playDownSound(SoundManager soundManager) { DrmUiFeedback.click(); }

        protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {}

        /**
         * Built from the current position and size, so it stays correct after setHeight in
         * addNative.
         */
        public ScreenRectangle getRectangle() { return new ScreenRectangle(getX(), getY(), getWidth(), getHeight()); }
    }

    private final Screen parent;
    private final List<TutorialLesson> lessons;
    private final TutorialPlayer player = new TutorialPlayer();
    private final List<Control> controls = new ArrayList<>();
    /**
     * Created lazily in drawScene and closed in removed or when the renderer type changes.
     */
    private TutorialScene scene;
    private String sceneType = "";
    /**
     * Translation key of the error shown on the stage; empty means no error and also gates logging
     * so a failure is logged once.
     */
    private String failure = "";
    private String query = "";
    /**
     * Player revision the scene was last reset to; -1 forces a reset on the first draw and after
     * removed.
     */
    private long revision = -1L;
    /**
     * nanoTime of the previous frame, used to turn frame gaps into playback seconds.
     */
    private long lastFrame;
    private int lessonIndex;
    private int scroll;
    /**
     * First visible notes line; drawNotes clamps it to the valid range each frame.
     */
    private int noteScroll;
    private final EditorLabelList libraryLabels = new EditorLabelList();
    private final EditorLabelList categoryLabels = new EditorLabelList();
    /**
     * Pane sizes in virtual units; after each resize drag they are read back from the layout so
     * they stay within its limits.
     */
    private int libraryWidth = 190;
    private int notesWidth = 264;
    private int timelineHeight = 70;
    /**
     * 0 when idle, otherwise the divider being dragged: 1 library edge, 2 stage/notes edge, 3
     * timeline edge.
     */
    private int resizing;
    private EditBox search;
    private final PreviewSpeedControl speedControl = new PreviewSpeedControl();

    /**
     * Camera defaults; the camera button restores these same values.
     */
    private double yaw = -25.0;
    private double pitch = 24.0;
    private double zoom = 1.7;
    private boolean orbiting;
    private boolean seeking;
    private boolean scrolling;
    private boolean categoryMenu;
    /**
     * Child widget that accepted the last press; it alone receives the following drag and release.
     */
    private GuiEventListener pointer;

    /**
     * The constructor selects the last lesson whose id equals initialId, staying at 0 when none
     * matches, and falls back to 0 if the chosen lesson is disabled.
     */
    public TutorialScreen(Screen parent, List<TutorialLesson> lessons, String initialId) {
        super(CnpcIronsText.literal(t("title")));
        this.parent = parent;
        this.lessons = List.copyOf(lessons);
        if (lessons.isEmpty()) throw new IllegalArgumentException("No tutorials registered");
        for (int i = 0; i < lessons.size(); i++) if (lessons.get(i).id().equals(initialId)) lessonIndex = i;
        if (!Tutorials.disabledReason(lessons.get(lessonIndex).id()).isEmpty()) lessonIndex = 0;
        player.select(lessons.get(lessonIndex));
    }

    /**
     * Only shrinks, never enlarges, so the virtual canvas is at least 960x540. An 800x600 window
     * gives min(1, 0.833, 1.111) = 0.833 and a 960x720 layout; 1920x1080 gives 1.0.
     */
    private double scale() { return Math.min(1.0, Math.min(width / 960.0, height / 540.0)); }
    /**
     * The timeline height is the largest of 70, the user-set height, and the tallest playback
     * label wrapped to its button width plus 44. The widths array matches the button widths used
     * in init, so the buttons fit inside the timeline.
     */
    private TutorialLayout layout() {
        int controlNeed = 70;
        if (font != null) {
            String[] keys = {"previous", "pause", "replay", "next", "auto_on", "auto_off"};
            int[] widths = {74, 66, 68, 74, 112, 112};
            for (int i = 0; i < keys.length; i++) {
                controlNeed = Math.max(controlNeed, EditorLabelUi.controlHeight(font,
                        CnpcIronsText.literal(t(keys[i])), widths[i], 5) + 44);
            }
        }
        return TutorialLayout.of((int) Math.round(width / scale()), (int) Math.round(height / scale()),
                libraryWidth, notesWidth, Math.max(controlNeed, timelineHeight));
    }

    /**
     * Prefixes the key with the tutorial namespace and formats the arguments; tr instead resolves
     * an already full key as given.
     */
    private static String t(String key, Object... args) {
        return I18n.get("lorvifen_battleworks.tutorial." + key, args);
    }

    @SuppressWarnings("deprecation")
    private static String tr(String key) { return I18n.get(key); }

    public boolean isPauseScreen() { return false; }

    protected void init() {
        // init() runs again after a resize, so the previous widgets are dropped first.
        for (var child : List.copyOf(super.children())) removeWidget(child);
        // Controls are rebuilt below, so stale bounds would otherwise keep being drawn and hit
        // tested.
        controls.clear();
        // Resetting the frame clock keeps time spent resizing from being played as one large step.
        lastFrame = System.nanoTime();
        var l = layout();
        // Navigation buttons get the back or forward help key depending on x, which later decides
        // their height and toolbar icon.
        EditorNavigationButtons.add(this, (x, y, w, label, action) -> addNative(x, y, w, () -> label,
                x == 16 ? "back_help" : "forward_help", action), () -> {}, 16, 16);
        add(68, 16, 96, () -> t("camera"), "camera_help", () -> { yaw = -25; pitch = 24; zoom = 1.7; });
        // Playback is paused before the example opens, so the lesson does not run on unseen.
        add(170, 16, 136, () -> t("example"), "example_help", () -> { if (scene != null) { player.pause(); scene.openExample(this); } });
        var b = l.timeline(); int x = b.x() + 8, y = b.y() + 8;
        add(x, y, 74, () -> t("previous"), "previous_help", () -> { player.step(player.step() - 1); noteScroll = 0; });
        add(x + 80, y, 66, () -> t(player.playing() ? "pause" : "play"), "play_help", player::toggle);
        add(x + 152, y, 68, () -> t("replay"), "replay_help", player::restart);
        add(x + 226, y, 74, () -> t("next"), "next_help", () -> {
            // At the last step this moves to the next enabled lesson instead of stepping past the
            // end.
            if (player.step() + 1 < player.lesson().steps().size()) player.step(player.step() + 1); else adjacentLesson(1);
            noteScroll = 0;
        });
        add(x + 410, y, 112, () -> t(player.automatic() ? "auto_on" : "auto_off"), "auto_help",
                () -> {
                    player.automatic(!player.automatic());
                    // Turning auto on while the current step has already run its full duration
                    // advances at once instead of leaving the finished step on screen.
                    if (player.automatic() && player.time() >= player.current().duration()) {
                        if (player.step() + 1 < player.lesson().steps().size()) player.step(player.step() + 1);
                        else adjacentLesson(1);
                    }
                });
        // The two chapter buttons sit side by side at the library bottom, each half the width
        // minus gutters, raised by the taller of their wrapped labels.
        add(l.library().x() + 8, l.library().bottom() - chapterButtonsHeight() - 6,
                (l.library().w() - 24) / 2, () -> t("chapter_previous"), "chapter_help", () -> adjacentLesson(-1));
        add(l.library().x() + l.library().w() / 2 + 4, l.library().bottom() - chapterButtonsHeight() - 6,
                (l.library().w() - 24) / 2, () -> t("chapter_next"), "chapter_help", () -> adjacentLesson(1));
        add(24, 104, Math.min(140, l.library().w() - 28), () -> t("quick_move"), "quick_move_help",
                () -> categoryMenu = !categoryMenu);
        // The search field is recreated on every init; the query field keeps the text, which
        // setValue restores below.
        search = new EditorTextField(font, 24, 80, l.library().w() - 28, 18, CnpcIronsText.literal(t("search")));
        ((EditorTextField) search).placeholder(CnpcIronsText.literal(t("search")));
        call(search, "setBordered", new Class<?>[]{boolean.class}, false);
        call(search, "setValue", new Class<?>[]{String.class}, query);
        // Any text change resets the library scroll, so a shorter result list does not open
        // scrolled past its end.
        call(search, "setResponder", new Class<?>[]{Consumer.class}, (Consumer<String>) q -> {
            query = q; scroll = 0; libraryLabels.reset();
        });
        call(search, "setMaxLength", new Class<?>[]{int.class}, 96);
        addRenderableWidget(search);
    }

    private Button add(int x, int y, int width, Supplier<String> title, String help, Runnable action) {
        return addNative(x, y, width, title, help, button -> action.run());
    }

    /**
     * Navigation buttons are forced to height 20 before their bounds are stored, so Control bounds
     * always match the widget.
     */
    private Button addNative(int x, int y, int width, Supplier<String> title, String help, Button.OnPress action) {
        var b = new GuideButton(x, y, width, title.get(), action);
        if (help.equals("back_help") || help.equals("forward_help")) b.setHeight(20);
        controls.add(new Control(addRenderableWidget(b), new TutorialLayout.Rect(x, y, width, b.getHeight()), title, help));
        return b;
    }

    private void selectLesson(int index) {
        // Disabled lessons are ignored; on success the notes scroll returns to the top.
        if (!Tutorials.disabledReason(lessons.get(index).id()).isEmpty()) return;
        lessonIndex = index; player.select(lessons.get(index)); noteScroll = 0;
    }

    private List<TutorialLesson> filtered() {
        // Case-insensitive substring match on the translated title and chapter joined by a space;
        // a blank query keeps every lesson, in original order.
        var q = query.trim().toLowerCase(Locale.ROOT);
        return lessons.stream().filter(l -> q.isBlank() ||
                (tr(l.titleKey()) + " " + tr(l.chapterKey())).toLowerCase(Locale.ROOT).contains(q)).toList();
    }

    /**
     * Number of 26-unit rows under a 124-unit header in the library, never less than 1.
     */
    private int rows() { return Math.max(1, (layout().library().h() - 124) / 26); }

    @Override
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) { renderScaled(g, mouseX, mouseY, delta); }

    private void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        long now = System.nanoTime();
        boolean wasPlaying = player.playing();
        // Elapsed nanoseconds become seconds; a 16,666,667 ns frame gap advances playback by about
        // 0.0167 s.
        player.advance(lastFrame == 0 ? 0.0 : (now - lastFrame) / 1_000_000_000.0);
        lastFrame = now;
        // Moves to the next lesson only on the frame where auto playback stops at or beyond the
        // lesson's total duration.
        if (wasPlaying && player.automatic() && !player.playing() && player.totalTime() >= player.lesson().duration()) {
            adjacentLesson(1);
        }
        g.pose().pushMatrix();
        try {
            // Drawing happens in virtual coordinates, so the mouse is divided by the same factor;
            // the finally block pops the matrix even if drawing throws.
            g.pose().scale((float) scale(), (float) scale());
            draw(g, (int) (mouseX / scale()), (int) (mouseY / scale()), delta);
        } finally {
            g.nextStratum();
            g.pose().popMatrix();
        }
    }

    /**
     * Draw order matters: panels, then library, dividers, scene, notes and controls, then the
     * hover hint, and the category flyout last so it covers the rest.
     */
    private void draw(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        var l = layout();
        g.fill(0, 0, l.width(), l.height(), 0xEE111820);
        DrmUiSkinRenderer.drawClientMainPanel(g, 6, 6, l.width() - 12, l.height() - 12, 0xFF1B222B, 0xFF3A3F4A);
        for (var r : List.of(l.library(), l.stage(), l.notes(), l.timeline())) {
            DrmUiSkinRenderer.drawClientInnerPanel(g, r.x(), r.y(), r.w(), r.h(), 0xFF161D26, 0xFF3A3F4A);
        }
        line(g, t("title") + "  /  " + tr(player.lesson().titleKey()), 318, 22, l.width() - 334, DrmUiTextColors.primary());
        line(g, t("library", lessons.size()), 22, 60, 170, DrmUiTextColors.secondary());
        search.extractRenderState(g, mouseX, mouseY, delta);
        var choices = entries();
        // Re-laid out every frame because the rows depend on the query and the pane sizes.
        layoutLibrary();
        int selected = -1;
        // Compared by identity; header rows have a null lesson and never match, so selected stays
        // -1 when the current lesson is filtered out.
        for (int i = 0; i < choices.size(); i++) if (choices.get(i).lesson() == player.lesson()) selected = i;
        libraryLabels.draw(g, font, selected, mouseX, mouseY);
        for (int i = 1; i <= 3; i++) {
            var r = divider(l, i);
            EditorResizeBarUi.draw(g, r.x(), r.y(), r.w(), r.h(), i == 3, r.contains(mouseX, mouseY), resizing == i);
        }
        drawScene(g, l.stage());
        drawNotes(g, l.notes());
        for (var c : controls) {
            var r = c.bounds();
            boolean hover = r.contains(mouseX, mouseY);
            if (c.help().equals("back_help") || c.help().equals("forward_help")) {
                DrmUiSkinRenderer.drawClientToolbarButton(g, font, r.x(), r.y(), r.w(), r.h(),
                        c.help().equals("back_help") ? DrmUiSkinRenderer.ToolbarIcon.BACK : DrmUiSkinRenderer.ToolbarIcon.FORWARD,
                        c.title().get(), c.button().active, hover, false);
            } else {
                DrmUiSkinRenderer.drawClientButton(g, r.x(), r.y(), r.w(), r.h(), c.button().active, hover);

                var label = c.title().get();
                // Keeps the widget's message in step with the label being drawn, since the title
                // supplier can change between frames.
                call(c.button(), "setMessage", new Class<?>[]{Component.class},
                        CnpcIronsText.literal(label));
                EditorLabelUi.drawControl(g, font, CnpcIronsText.literal(label), r.x(), r.y(), r.w(), r.h(), 5, true,
                        DrmUiTextColors.primary(), DrmUiTextColors.shadowEnabled());
            }
        }
        speedControl.render(g, font, l.timeline().x() + 314, l.timeline().y() + 8, mouseX, mouseY, player::speed, player::speed);
        var bar = l.timeline();
        int x = bar.x() + 10, y = bar.bottom() - 26, w = bar.w() - 20;
        g.fill(x, y, x + w, y + 6, 0xFF34404F);
        // The fill is proportional to played time: with w 500, totalTime 3 and duration 12 it is
        // 125 units wide.
        g.fill(x, y, x + (int) (w * player.totalTime() / player.lesson().duration()), y + 6, 0xFF82CDE0);
        for (int i = 0; i < player.lesson().steps().size(); i++) {
            // Step markers use integer division: w 500, step start 3 and duration 12 put the
            // marker 125 units in.
            int marker = x + w * player.lesson().start(i) / player.lesson().duration();
            g.fill(marker, y - 2, marker + 2, y + 8, 0xFFF3D998);
        }
        line(g, t("step", player.step() + 1, player.lesson().steps().size()) + "  ·  " +
                t(player.playing() ? "running" : "waiting"), x, y + 12, w, DrmUiTextColors.secondary());
        String hint = "";
        // Hints show only while nothing is dragged and the flyout is closed. Later checks
        // overwrite earlier ones, so dividers win over the stage, the stage over controls, and
        // controls over a disabled lesson's reason.
        if (!orbiting && !seeking && !scrolling && resizing == 0 && !categoryMenu) {
            int hovered = libraryLabels.at(mouseX, mouseY);
            if (hovered >= 0 && hovered < choices.size()) {
                var entry = choices.get(hovered);
                var reason = entry.lesson() == null ? "" : Tutorials.disabledReason(entry.lesson().id());
                if (!reason.isEmpty()) hint = tr(reason);
            }
            for (var c : controls) if (c.bounds().contains(mouseX, mouseY)) hint = t(c.help());
            if (l.stage().contains(mouseX, mouseY)) hint = t("stage_help");
            for (int i = 1; i <= 3; i++) if (divider(l, i).contains(mouseX, mouseY)) hint = t("resize_help");
            if (!hint.isEmpty()) EditorHoverTextUi.draw(g, font, hint, mouseX, mouseY, l.width(), l.height());
        }
        if (categoryMenu) drawCategories(g, mouseX, mouseY);
    }

    /**
     * Distinct chapter keys in first-appearance order over all lessons, ignoring the search, so
     * flyout indices stay stable.
     */
    private List<String> categories() {
        return lessons.stream().map(TutorialLesson::chapterKey).distinct().toList();
    }

    private int chapterButtonsHeight() {
        int w = (layout().library().w() - 24) / 2;
        return Math.max(EditorLabelUi.controlHeight(font, CnpcIronsText.literal(t("chapter_previous")), w, 5),
                EditorLabelUi.controlHeight(font, CnpcIronsText.literal(t("chapter_next")), w, 5));
    }

    /**
     * Rows start below the quick-move button; headers are gold, enabled lessons white and disabled
     * lessons red. The list height is at least 24 and ends above the chapter buttons.
     */
    private void layoutLibrary() {
        var l = layout();
        int top = 104 + EditorLabelUi.controlHeight(font, CnpcIronsText.literal(t("quick_move")),
                Math.min(140, l.library().w() - 28), 5) + 10;
        libraryLabels.entries(entries().stream().map(entry -> List.of(CnpcIronsText.literal(tr(entry.lesson() == null
                        ? entry.chapter() : entry.lesson().titleKey())).withStyle(entry.lesson() == null
                        ? ChatFormatting.GOLD : entry.lesson() == null || Tutorials.disabledReason(entry.lesson().id()).isEmpty()
                        ? ChatFormatting.WHITE : ChatFormatting.RED))).toList());
        libraryLabels.bounds(font, 18, top, l.library().w() - 12,
                Math.max(24, l.library().bottom() - chapterButtonsHeight() - 14 - top));
    }

    /**
     * The height is 12 plus each category's wrapped label height plus 17, capped at the screen
     * height minus 146; three labels measuring 9 each give 12 + 3 × 26 = 90.
     */
    private TutorialLayout.Rect categoryBounds() {
        var l = layout();
        int w = l.library().w() - 12;
        int height = 12;
        for (String category : categories()) {
            height += EditorLabelUi.height(font, CnpcIronsText.literal(tr(category)), w - 34) + 17;
        }
        return new TutorialLayout.Rect(20, 128, w, Math.min(l.height() - 146, height));
    }

    private void layoutCategories() {
        categoryLabels.centered(true);
        var r = categoryBounds();
        categoryLabels.entries(categories().stream().map(key -> List.of(
                CnpcIronsText.literal(tr(key)))).toList());
        categoryLabels.bounds(font, r.x() + 4, r.y() + 4, r.w() - 8, r.h() - 8);
    }

    /**
     * Closes the flyout, clears the search text, rebuilds the rows, and scrolls to the first
     * header of the chosen chapter.
     */
    private void jumpCategory(String chapter) {
        categoryMenu = false;
        call(search, "setValue", new Class<?>[]{String.class}, "");
        layoutLibrary();
        var list = entries();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).lesson() == null && list.get(i).chapter().equals(chapter)) {
                libraryLabels.reveal(i);
                return;
            }
        }
    }

    /**
     * Extra strata and a pushed pose put the flyout above all earlier drawing.
     */
    private void drawCategories(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        var r = categoryBounds();
        layoutCategories();
        g.nextStratum();
        g.pose().pushMatrix();
        try {
            g.nextStratum();
            EditorFlyoutUi.drawPanel(g, r.x(), r.y(), r.w(), r.h());
            categoryLabels.draw(g, font, -1, mouseX, mouseY);
        } finally {
            g.nextStratum();
            g.pose().popMatrix();
        }
    }

    private void drawScene(GuiGraphicsExtractor g, TutorialLayout.Rect r) {
        try {
            // A scene is replaced only when the renderer type changes; otherwise the same scene is
            // reset to the current step.
            if (revision != player.revision()) {
                if (scene == null || !sceneType.equals(player.current().renderer())) {
                    if (scene != null) scene.close();
                    sceneType = player.current().renderer();
                    scene = Tutorials.scene(sceneType);
                }
                scene.reset(player.current());
                revision = player.revision();
                failure = "";
            }
            clip(g, r);
            try { scene.render(g, r, new TutorialScene.Frame(player.time(), yaw, pitch, zoom)); }
            finally { g.nextStratum(); g.disableScissor(); }
            // The scene's own error key replaces failure every frame, so a recovered scene clears
            // the message.
            scene.playback(player.time(), player.playing()); failure = scene.errorKey();
        } catch (RuntimeException | LinkageError error) {
            if (failure.isEmpty()) CnpcIronsSpellBridgeMod.log("[TUTORIAL] " + player.lesson().id() + ": " + error);
            failure = "lorvifen_battleworks.tutorial.scene_error"; player.pause();
        }
        g.pose().pushMatrix();
        try {
            g.nextStratum();
            line(g, t("stage"), r.x() + 12, r.y() + 12, r.w() - 24, 0xFF92BCCF);
            line(g, t("stage_controls"), r.x() + 12, r.bottom() - 20, r.w() - 24, DrmUiTextColors.secondary());
            if (!failure.isEmpty()) wrap(g, tr(failure), r.x() + 16, r.y() + 42, r.w() - 32, 4, 0xFFFF9F87);
        } finally { g.nextStratum(); g.pose().popMatrix(); }
    }

    /**
     * Builds the notes text as wrapped lines and clamps noteScroll so the last page stays full.
     * With 30 lines and r.h 200, rows is 176 / 13 = 13 and the scroll stops at 17.
     */
    private void drawNotes(GuiGraphicsExtractor g, TutorialLayout.Rect r) {
        int x = r.x() + 14, width = r.w() - 28;
        var lines = new ArrayList<String>();
        lines.addAll(wrapLines(t("step", player.step() + 1, player.lesson().steps().size()), width));
        lines.addAll(wrapLines(tr(player.current().titleKey()), width));
        lines.add(""); lines.addAll(wrapLines(tr(player.current().bodyKey()), width));
        lines.add(""); lines.addAll(wrapLines(t("try_it"), width));
        lines.addAll(wrapLines(tr(player.current().instructionKey()), width));
        int rows = Math.max(1, (r.h() - 24) / 13);
        noteScroll = Math.max(0, Math.min(noteScroll, Math.max(0, lines.size() - rows)));
        clip(g, new TutorialLayout.Rect(x, r.y() + 12, width, r.h() - 24));
        try {
            int y = r.y() + 12;
            for (int i = noteScroll; i < Math.min(lines.size(), noteScroll + rows); i++) {
                line(g, lines.get(i), x, y, width, DrmUiTextColors.secondary()); y += 13;
            }
        } finally { g.nextStratum(); g.disableScissor(); }
        if (lines.size() > rows) {
            int track = r.h() - 24;
            // The thumb is proportional to the visible share and at least 12: a 176 track with 13
            // of 30 lines gives 76, placed at (176 − 76) × noteScroll / 17.
            int thumb = Math.max(12, track * rows / lines.size());
            int thumbY = r.y() + 12 + (track - thumb) * noteScroll / Math.max(1, lines.size() - rows);
            DrmUiSkinRenderer.drawClientScrollbar(g, r.right() - 7, r.y() + 12, 4, track, thumbY, thumb, true, false);
        }
    }

    private void line(GuiGraphicsExtractor g, String text, int x, int y, int width, int color) {
        EditorLabelUi.draw(g, font, CnpcIronsText.literal(text), x, y, width, color,
                DrmUiTextColors.shadowEnabled());
    }

    /**
     * Newline and '|' force a break. When adding a character overflows the width, the line breaks
     * at the last space if the text before it fills at least 45% of the width, otherwise it breaks
     * right there. The trailing text is always added, so empty input yields one empty line.
     */
    private List<String> wrapLines(String text, int width) {
        var lines = new ArrayList<String>();
        var current = "";
        for (int codePoint : text.codePoints().toArray()) {
            String character = new String(Character.toChars(codePoint));
            if (codePoint == '\n' || codePoint == '|') {
                lines.add(current); current = "";
            } else {
                if (!current.isEmpty() && font.width(current + character) > width) {
                    int space = current.lastIndexOf(' ');
                    if (space > 0 && font.width(current.substring(0, space)) >= width * 0.45) {
                        lines.add(current.substring(0, space)); current = current.substring(space + 1);
                    } else { lines.add(current.stripTrailing()); current = ""; }
                }
                current += character;
            }
        }
        lines.add(current);
        return lines;
    }

    private void wrap(GuiGraphicsExtractor g, String text, int x, int y, int width, int rows, int color) {
        for (var line : wrapLines(text, width).stream().limit(rows).toList()) { line(g, line, x, y, width, color); y += 13; }
    }

    /**
     * The scissor is set in the same virtual coordinates the pose uses.
     */
    private void clip(GuiGraphicsExtractor g, TutorialLayout.Rect r) {
        g.nextStratum();
        scale(); g.enableScissor(r.x(), r.y(), r.right(), r.bottom());
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double x = mouseX / scale();
        double y = mouseY / scale();
        var l = layout();
        // While the flyout is open it takes every click: a left click on a category jumps to it, a
        // click outside closes the flyout.
        if (categoryMenu) {
            layoutCategories();
            if (categoryLabels.mouseClicked(x, y, button)) return true;
            int index = categoryLabels.at(x, y);
            if (button == 0 && index >= 0 && index < categories().size()) {
                DrmUiFeedback.click();
                jumpCategory(categories().get(index));
            } else if (!categoryBounds().contains(x, y)) {
                categoryMenu = false;
            }
            return true;
        }
        // Rows are rebuilt before hit testing so they match what was last drawn.
        layoutLibrary();
        if (libraryLabels.mouseClicked(x, y, button)) return true;
        if (button == 0) {
            for (int i = 1; i <= 3; i++) if (divider(l, i).contains(x, y)) {
                speedControl.blur(); resizing = i; return true;
            }
        }
        if (speedControl.click(x, y, button)) { call(search, "setFocused", new Class<?>[]{boolean.class}, false); return true; }
        // Seeking starts only in the bottom 30 units of the timeline, where the progress bar is;
        // the buttons above are left to the child widgets.
        if (button == 0 && l.timeline().contains(x, y) && y >= l.timeline().bottom() - 30) {
            seeking = true; seekAt(x); return true;
        }
        if (button == 0 && l.stage().contains(x, y)) { orbiting = true; return true; }

        int picked = libraryLabels.at(x, y);
        // A click on a header or a disabled row is still consumed, so it never reaches the widgets
        // underneath.
        if (button == 0 && picked >= 0) {
            var visible = entries();
            if (picked < visible.size() && visible.get(picked).lesson() != null &&
                    Tutorials.disabledReason(visible.get(picked).lesson().id()).isEmpty()) {
                DrmUiFeedback.click();
                selectLesson(lessons.indexOf(visible.get(picked).lesson()));
            }
            return true;
        }
        pointer = null;
        // Iterates over a copy because a widget's action can call init, which replaces the
        // children.
        for (var child : List.copyOf(super.children())) {
            if (!DrmInput.mouseClicked(child, x, y, button)) continue;
            // Focus and drag tracking go only to a widget that still exists after its own click
            // handler ran.
            if (super.children().contains(child)) {
                call(this, "setFocused", new Class<?>[]{GuiEventListener.class}, child);
                pointer = child;
            }
            return true;
        }
        call(this, "setFocused", new Class<?>[]{GuiEventListener.class}, new Object[]{null});
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (categoryMenu)
            { categoryLabels.mouseDragged(mouseX / scale(), mouseY / scale(), button); return true; }
        if (libraryLabels.mouseDragged(mouseX / scale(), mouseY / scale(), button)) return true;
        // The raw drag position is stored, then read back from the clamped layout so the fields
        // never hold out-of-range sizes; init then rebuilds the buttons at their new positions.
        if (resizing != 0) {
            var l = layout();
            if (resizing == 1) libraryWidth = (int) (mouseX / scale()) - 16;
            if (resizing == 2) notesWidth = l.width() - (int) (mouseX / scale()) - 16;
            if (resizing == 3) timelineHeight = l.height() - (int) (mouseY / scale()) - 16;
            var bounded = layout(); libraryWidth = bounded.library().w();
            notesWidth = bounded.notes().w();
            timelineHeight = bounded.timeline().h(); init(); return true;
        }
        if (orbiting) {
            // Yaw follows horizontal drag at 0.6 per unit; pitch follows at 0.4 and is held
            // between -15 and 75.
            yaw += dragX / scale() * 0.6; pitch = Math.max(-15, Math.min(75, pitch + dragY / scale() * 0.4)); return true;
        }
        if (seeking) { seekAt(mouseX / scale()); return true; }
        if (scrolling) { scrollAt(mouseY / scale()); return true; }
        return pointer != null && DrmInput.mouseDragged(pointer, mouseX / scale(), mouseY / scale(),
                button, dragX / scale(), dragY / scale());
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The non-short-circuit | makes sure both lists release their scrollbar drag.
        boolean scrollbarReleased = categoryLabels.mouseReleased(button)
                | libraryLabels.mouseReleased(button);
        scrolling = seeking = orbiting = false; resizing = 0;
        if (scrollbarReleased) return true;
        var target = pointer; pointer = null;
        return target != null && DrmInput.mouseReleased(target, mouseX / scale(), mouseY / scale(), button);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (categoryMenu) {
            layoutCategories();
            categoryLabels.wheel(mouseX / scale(), mouseY / scale(), vertical);
            return true;
        }
        var l = layout(); mouseX /= scale(); mouseY /= scale();
        layoutLibrary();
        if (libraryLabels.wheel(mouseX, mouseY, vertical)) return true;
        // The notes scroll 3 lines per wheel notch. Stage zoom multiplies by 1.1 per notch within
        // 1.25–3.4, so 1.7 becomes 1.87 after one notch.
        if (l.notes().contains(mouseX, mouseY)) noteScroll = Math.max(0, noteScroll - (int) Math.signum(vertical) * 3);
        else if (l.stage().contains(mouseX, mouseY)) zoom = Math.max(1.25, Math.min(3.4, zoom * Math.pow(1.1, vertical)));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (categoryMenu) {
            // With the flyout open, Escape (GLFW 256) closes it and every key is consumed.
            if (key == 256) categoryMenu = false; return true;
        }
        if (speedControl.key(key, scan, modifiers)) return true;
        // While the search field has focus, keys go to normal handling, so typing a space or R
        // does not trigger shortcuts.
        if (Boolean.TRUE.equals(call(search, "isFocused", new Class<?>[0]))) return super.keyPressed(key, scan, modifiers);
        if (key == 32) { player.toggle(); return true; }
        // Left and right arrows (GLFW 263 and 262) step within the lesson only; unlike the next
        // button they never change lesson.
        if (key == 263) { player.step(player.step() - 1); noteScroll = 0; return true; }
        if (key == 262) { player.step(player.step() + 1); noteScroll = 0; return true; }
        if (key == 82) { player.restart(); return true; }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean charTyped(char value, int modifiers) {
        if (categoryMenu) return true;
        if (speedControl.character(value, modifiers)) return true;
        return DrmInput.charTyped(search, value, modifiers);
    }

    /**
     * Dividers 1 and 2 are 8-wide vertical strips right of the library and stage; any other index
     * is the horizontal strip under the stage, as wide as the timeline.
     */
    private TutorialLayout.Rect divider(TutorialLayout l, int index) {
        return switch (index) {
            case 1 -> new TutorialLayout.Rect(l.library().right(), 50, 8, l.library().h());
            case 2 -> new TutorialLayout.Rect(l.stage().right(), 50, 8, l.stage().h());
            default -> new TutorialLayout.Rect(l.stage().x(), l.stage().bottom(), l.timeline().w(), 8);
        };
    }

    private void seekAt(double x) {
        var b = layout().timeline();
        // Maps x inside the bar's 10-unit insets to lesson time; with b.x 100 and b.w 520, x 360
        // gives 250 / 500, the lesson's midpoint.
        player.seek((x - b.x() - 10) / (b.w() - 20) * player.lesson().duration());
    }

    private void scrollAt(double y) {
        scroll = Math.max(0, Math.min(entries().size() - rows(), (int) ((y - 134) / (rows() * 26.0) * entries().size())));
    }

    public void onClose() { Minecraft.getInstance().gui.setScreen(parent); }
    /**
     * Releases the scene and resets revision so a reopened screen builds a fresh scene.
     */
    @Override public void removed() { if (scene != null) scene.close(); scene = null; sceneType = ""; revision = -1L; }

    /**
     * Looks up the method on the object's runtime class and wraps any reflection failure in an
     * IllegalStateException named after the method.
     */
    private static Object call(Object owner, String name, Class<?>[] types, Object... arguments) {
        try { return ReflectionAccess.getMethod(owner.getClass(), name, types).invoke(owner, arguments); }
        catch (ReflectiveOperationException error) { throw new IllegalStateException(name, error); }
    }
}
