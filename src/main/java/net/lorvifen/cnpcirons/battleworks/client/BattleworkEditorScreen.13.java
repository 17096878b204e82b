/*
 * Drives the battlework editor's guided pattern assistant and the list and inspector edits that
 * act directly on the shared BattleworkDocument. The assistant walks a question list, then a
 * review step, then compiles the answers into one new hitbox and pattern. Other handlers add,
 * clone or delete patterns, hitboxes, phases and timeline actions, and keep the selection indices
 * within the shrunken lists. Each handler changes fields such as assist, assistConfirm,
 * assistError or a selection index, then calls rebuild() so the widgets are laid out again. Labels
 * gathered while building are drawn later in renderAssist.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

public final class BattleworkEditorScreen extends DrmScreen {

    /**
     * Edited in place: the handlers below append to and remove from its patterns, hitboxes and
     * phases lists directly.
     */
    private BattleworkDocument document;
    private final BattleworkBuildAssistAccess buildAssistAccess;
    /**
     * Set to 0 after the assistant creates a pattern, so the editor returns to that tab.
     */
    private int tab;
    private int selectedPattern;
    private int selectedHitbox;
    private int selectedPhase;
    /**
     * -1 means no timeline event is selected; deleteEvent also returns it to -1 when it removes
     * the whole event.
     */
    private int selectedEvent = -1;
    private String status = "";
    /**
     * Text collected during the build step and drawn by renderAssist, each entry clipped to its
     * region.
     */
    private final List<Label> labels = new ArrayList<>();
    private BattleworkChoicePicker picker;
    private BattleworkCommandEditor commandEditor;
    private final BattleworkSoundCatalog soundPreview = new BattleworkSoundCatalog();
    private int selectedAction;
    private int trackScroll;
    /**
     * Non-null only while the assistant is open; the close button and a successful confirm both
     * set it back to null.
     */
    private BattleworkPatternBuildAssist assist;
    /**
     * True while the review step is shown instead of the options for one question.
     */
    private boolean assistConfirm;

    /**
     * An empty string means no error; a non-empty message reserves room above the footer in both
     * build and render.
     */
    private String assistError = "";


    private enum ButtonVisual {
        ARROW,
        TOPBAR,
        NORMAL,
        CHOICE,
        TAB,
        LIST,
        LIST_ACTION,
        SWITCH,
        INDEX
    }

    /**
     * The five-argument constructor leaves key as an empty string.
     */
    private record Label(int x, int y, int maxWidth, String text, int color, String key) {
        Label(int x, int y, int maxWidth, String text, int color) {
            this(x, y, maxWidth, text, color, "");
        }
    }

    /**
     * Lays out the assistant in two columns: the question list on the left, 44 pixels per row, and
     * on the right either the options of the current question or a review summary with an apply
     * button.
     */
    private void buildAssist() {
        BattleworkBuildAssistLayout layout = new BattleworkBuildAssistLayout(editorWidth(), editorHeight());
        List<BattleworkPatternBuildAssist.Question> questions = assist.questions();
        // Next can push step one past the end, so it is clamped before questions.get(assist.step)
        // is used below; with 4 questions a step of 4 becomes 3.
        assist.step = clamp(assist.step, 0, questions.size() - 1);
        addButton(layout.panel.right() - 32, layout.panel.y() + 12, 20, "X", b -> {
            assist = null;
            rebuild();
        });
        for (int i = 0; i < questions.size(); i++) {
            int index = i;
            BattleworkPatternBuildAssist.Question question = questions.get(i);
            // A question with no stored answer shows a placeholder instead of an option name.
            String answer = assist.answers.containsKey(question.id())
                    ? t("assist.option." + assist.answer(question.id()))
                    : t("assist.unanswered");
            addListChoice(layout.questions.x(), layout.questions.y() + i * 44, layout.questions.width(),
                    i + 1 + ". " + t("assist.question." + question.id()), !assistConfirm && assist.step == i, b -> {
                        assist.step = index;
                        assistConfirm = false;
                        assistError = "";
                        rebuild();
                    });
            labelLimited(layout.questions.x() + 8, layout.questions.y() + i * 44 + 27, layout.questions.width() - 16,
                    answer, BattleworkEditorUi.secondary());
        }
        String answerTitle = assistConfirm ? t("assist.confirm_question")
                : t("assist.question." + questions.get(assist.step).id());
        labelLimited(layout.answers.x(), layout.answers.y() + 3, layout.answers.width(), answerTitle,
                BattleworkEditorUi.primary());
        if (assistConfirm) {
            // The review lists every question with its chosen answer, one row every 32 pixels
            // starting 40 below the answers area.
            for (int i = 0; i < questions.size(); i++) {
                BattleworkPatternBuildAssist.Question q = questions.get(i);
                labelLimited(layout.answers.x() + 8, layout.answers.y() + 40 + i * 32,
                        layout.answers.width() - 16,
                        t("assist.question." + q.id()) + ": " + t("assist.option." + assist.answer(q.id())),
                        BattleworkEditorUi.primary());
            }
        }
        if (assistConfirm) {
            addStyled(layout.answers.x(), layout.footerY, 20, t("assist.back"), ButtonVisual.TOPBAR, false,
                    DrmUiSkinRenderer.ToolbarIcon.BACK, b -> {
                        assistConfirm = false;
                        rebuild();
                    });
            int applyWidth = compactButtonWidth(96, t("assist.confirm_yes"));
            addButton(layout.answers.right() - applyWidth, layout.footerY, applyWidth,
                    t("assist.confirm_yes"), b -> confirmBuildAssist());
        } else {
            BattleworkPatternBuildAssist.Question question = questions.get(assist.step);
            // Every option tab takes the widest compact width of all options so they line up; a
            // question with no options falls back to 80.
            int optionWidth = question.options().stream()
                    .mapToInt(option -> compactButtonWidth(layout.answers.width(), t("assist.option." + option)))
                    .max()
                    .orElse(80);
            for (int i = 0; i < question.options().size(); i++) {
                String option = question.options().get(i);
                // Each option takes 64 pixels: the tab, then its help text 32 pixels lower.
                int y = layout.answers.y() + 36 + i * 64;
                addTab(layout.answers.x(), y, optionWidth, t("assist.option." + option),
                        option.equals(assist.answers.get(question.id())), b -> {
                            // Choosing an option can jump straight to the review when
                            // readyForReview reports true.
                            assist.choose(option);
                            assistConfirm = assist.readyForReview();
                            assistError = "";
                            rebuild();
                        });
                labelLimited(layout.answers.x() + 8, y + 32, layout.answers.width() - 16,
                        t("assist.help." + option), BattleworkEditorUi.secondary());
            }
            // Back appears only after the first question, so step never goes below 0 from here.
            if (assist.step > 0) {
                addStyled(layout.answers.x(), layout.footerY, 20, t("assist.back"), ButtonVisual.TOPBAR, false,
                        DrmUiSkinRenderer.ToolbarIcon.BACK, b -> {
                            assist.step--;
                            assistError = "";
                            rebuild();
                        });
            }
            addStyled(layout.answers.x() + 28, layout.footerY, 20, t("assist.next"), ButtonVisual.TOPBAR, false,
                    DrmUiSkinRenderer.ToolbarIcon.FORWARD, b -> {
                        // last is read before the increment. If Next is pressed on the final
                        // question while answers are still missing, the error appears. For
                        // example, with 4 questions, step 3 and question 1 unanswered, step
                        // becomes 4, the review stays closed, and the next build clamps step back
                        // to 3.
                        boolean last = assist.step == assist.questions().size() - 1;
                        assist.step++;
                        assistConfirm = assist.readyForReview();
                        assistError = last && !assistConfirm ? t("assist.answer_all") : "";
                        rebuild();
                    });
        }
        flowLabelRegion("assist_questions", layout.questions, 0);
        // With an error, the answers region shrinks by the error text height plus 12, but never
        // below 40 pixels; otherwise only 8 is reserved.
        int reserved = assistError.isEmpty() ? 8
                : BattleworkEditorUi.height(font, assistError, layout.answers.width()) + 12;
        flowLabelRegion("assist_answers", new BattleworkEditorLayout.Rect(layout.answers.x(), layout.answers.y(),
                layout.answers.width(), Math.max(40, layout.footerY - layout.answers.y() - reserved)), 0);
    }

    /**
     * Draws the panel, the title, a one-pixel divider right of the questions, then the labels,
     * scrollbars and any error.
     */
    private void renderAssist(GuiGraphicsExtractor graphics) {
        BattleworkBuildAssistLayout layout = new BattleworkBuildAssistLayout(editorWidth(), editorHeight());
        DrmUiSkinRenderer.drawClientMainPanel(graphics, layout.panel.x(), layout.panel.y(), layout.panel.width(),
                layout.panel.height(), 0xFF15191D, 0xFF3A3F4A);
        BattleworkEditorUi.text(graphics, font, t("assist.title"), layout.panel.x() + 12, layout.panel.y() + 12,
                layout.panel.width() - 56, 20, BattleworkEditorUi.primary(), false);
        graphics.fill(layout.questions.right() + 8, layout.questions.y(), layout.questions.right() + 9,
                layout.questions.bottom(), 0xFF3A3F4A);
        for (Label label : labels) {
            // The scissor is disabled only when clipLabel reports that it set one.
            boolean clipped = clipLabel(graphics, label);
            BattleworkEditorUi.text(graphics, font, label.text, label.x, label.y - 3, label.maxWidth,
                    BattleworkEditorUi.height(font, label.text, label.maxWidth), label.color, false);
            if (clipped) { graphics.nextStratum(); graphics.disableScissor(); }
        }
        drawLabelScrollbars(graphics);
        // Draws the error 8 pixels above the footer, inside the space buildAssist kept free.
        if (!assistError.isEmpty()) {
            int h = BattleworkEditorUi.height(font, assistError, layout.answers.width());
            BattleworkEditorUi.text(graphics, font, assistError, layout.answers.x(), layout.footerY - h - 8,
                    layout.answers.width(), h, -36752, false);
        }
    }

    /**
     * Does nothing unless assist access is enabled, the assistant is open, the review is showing
     * and every answer is complete.
     */
    private void confirmBuildAssist() {
        if (!buildAssistAccess.enabled() || assist == null || !assistConfirm || !assist.complete()) return;
        try {
            // compile receives the localized label of the chosen shape option. If it throws,
            // nothing has been added yet, so the document is unchanged and only the capacity
            // message is shown.
            BattleworkPatternBuildAssist.Build build = assist.compile(document,
                    t("assist.option." + assist.answer("shape")));
            document.hitboxes.add(build.hitbox());
            document.patterns.add(build.pattern());
            document.clamp();
            assist = null;
            assistConfirm = false;
            tab = 0;
            // The new pattern was appended, so the last index selects it.
            selectPattern(document.patterns.size() - 1);
            status = t("assist.created");
        } catch (IllegalStateException exception) {
            assistError = t("assist.capacity");
            rebuild();
        }
    }

    /**
     * The JSON round trip builds a separate copy, so changes to the clone do not reach the
     * original pattern. With no patterns, a fresh pattern is added instead.
     */
    private void clonePattern() {
        if (document.patterns.isEmpty()) { addPattern(); return; }
        BattleworkDocument copyDoc = BattleworkDocument.fromJson(document.toJson());
        BattleworkDocument.Pattern clone = copyDoc.patterns.get(selectedPattern);
        // The id gets a _copy suffix made unique within the document, and the canvas position
        // moves 28 pixels so the clone is not drawn over its source.
        clone.id = BattleworkEditorIdPolicy.uniquePatternId(document, clone.id + "_copy");
        clone.name = clone.name + " " + t("copy");
        clone.canvasX += 28;
        clone.canvasY += 28;
        document.patterns.add(clone);
        document.clamp();
        selectPattern(document.patterns.size() - 1);
    }

    private void deletePattern() {
        // After the removal the selection is clamped to the new last index, or 0 when the list is
        // empty. For example, deleting index 2 of 3 patterns selects 1. Event selection and track
        // scroll are reset because they belonged to the removed pattern.
        if (!document.patterns.isEmpty()) { resetHitboxPlayback(); trackScroll = 0; document.patterns.remove(selectedPattern); selectedPattern = clamp(selectedPattern,0,Math.max(0,document.patterns.size()-1)); selectedEvent=-1; rebuild(); }
    }

    /**
     * The id number comes from the list size, so a document with 2 hitboxes gets hitbox_3. The new
     * hitbox becomes selected.
     */
    private void addHitbox() { var value = new BattleworkDocument.Hitbox(); value.id = "hitbox_" + (document.hitboxes.size()+1); value.name = t("defaults.hitbox"); document.hitboxes.add(value); selectedHitbox = document.hitboxes.size()-1; resetHitboxPlayback(); rebuild(); }

    /**
     * Clamps the selection the same way as deletePattern and resets playback for the removed
     * hitbox.
     */
    private void deleteHitbox() { if (!document.hitboxes.isEmpty()) { document.hitboxes.remove(selectedHitbox); selectedHitbox = clamp(selectedHitbox,0,Math.max(0,document.hitboxes.size()-1)); resetHitboxPlayback(); rebuild(); } }

    /**
     * The fourth argument drops by 0.25 per phase and stops at 0: phase 1 gets 1.0, phase 2 gets
     * 0.75, and phase 5 and later get 0.
     */
    private void addPhase() { int index = document.phases.size()+1; document.phases.add(new BattleworkDocument.Phase(index,"phase_"+index,t("defaults.phase")+" "+index,Math.max(0,1-(index-1)*.25),"")); selectedPhase=document.phases.size()-1; rebuild(); }

    private void deletePhase() { if (!document.phases.isEmpty()) { document.phases.remove(selectedPhase); selectedPhase=clamp(selectedPhase,0,Math.max(0,document.phases.size()-1)); rebuild(); } }

    /**
     * The flag chooses the skill or the hitbox action type; both go through addAction.
     */
    private void addEvent(boolean skill) { addAction(skill ? "lorvifen_battleworks:skill" : "lorvifen_battleworks:hitbox", false); }

    /**
     * Removes the selected action from the selected event, and removes the event too once it has
     * no actions left. If selectedAction is out of range, no action is removed, but an already
     * empty event is still dropped.
     */
    private void deleteEvent() {
        if (document.patterns.isEmpty()) {
            return;
        }
        BattleworkDocument.Stage stage = stage(document.patterns.get(selectedPattern));
        if (selectedEvent >= 0 && selectedEvent < stage.events.size()) {
            BattleworkDocument.TimelineEvent event = stage.events.get(selectedEvent);
            if (selectedAction >= 0 && selectedAction < event.actions.size()) event.actions.remove(selectedAction);
            if (event.actions.isEmpty()) { stage.events.remove(selectedEvent); selectedEvent=-1; }
            selectedAction=0;
        }
        stopHitboxAnimation();
        rebuild();
    }

    /**
     * Chooses the fields by action type: sound, title, or a command for every other type. Each
     * field helper returns the next y, which the following row uses.
     */
    private void buildFxFields(BattleworkEditorLayout l, BattleworkDocument.Action a, int x, int y, int w) {
        if ("lorvifen_battleworks:sound".equals(a.type)) {
            y = field("fx_sound", t("fx.sound_id"), x, y, w, a.text("soundId", "minecraft:block.note_block.pling"), 160, v -> a.params.put("soundId", v));
            int left = l.inspector.x()+12;
            // The picker writes the chosen sound id into the action's soundId param, and its
            // entries are grouped by mod name.
            addButton(left,y,60,t("sound.select"), b -> { picker = new BattleworkChoicePicker(t("fx.sound_choose"), BattleworkSoundCatalog::choices, id -> a.params.put("soundId", id)); picker.modFilter = true; picker.groupName = BattleworkSoundCatalog::modName; rebuild(); });
            // The preview reads the current params at click time, with volume and pitch defaulting
            // to 1.
            addButton(left+64,y,44,t("fx.play"), b -> soundPreview.play(a.text("soundId",""), a.decimal("volume",1), a.decimal("pitch",1)));
            addButton(left+112,y,44,t("fx.stop"), b -> soundPreview.stop()); y += 24;
            y = numberField("fx_volume", t("fx.volume"), x, y, w, a.decimal("volume",1), v -> a.params.put("volume",v));
            numberField("fx_pitch", t("fx.pitch"), x, y, w, a.decimal("pitch",1), v -> a.params.put("pitch",v));
        } else if ("lorvifen_battleworks:title".equals(a.type)) {
            y = field("fx_title", t("fx.title"), x, y, w, a.text("title",""), 256, v -> a.params.put("title",v));
            y = field("fx_subtitle", t("fx.subtitle"), x, y, w, a.text("subtitle",""), 256, v -> a.params.put("subtitle",v));
            addButton(l.inspector.x()+12,y,l.inspector.width()-24,t("fx.audience."+a.text("audience","target")), b -> openPicker(t("fx.audience"), List.of(new BattleworkChoicePicker.Choice("target",t("fx.audience.target")),new BattleworkChoicePicker.Choice("nearby",t("fx.audience.nearby"))), v -> a.params.put("audience",v))); y+=24;
            // The radius field appears only for the nearby audience and defaults to 32.
            if ("nearby".equals(a.text("audience","target"))) y = numberField("fx_radius", t("fx.radius"), x, y, w, a.decimal("radius",32), v -> a.params.put("radius",v));
            // Fade in, stay and fade out default to 5, 40 and 5.
            y = intField("fx_fade_in", t("fx.fade_in"), x, y, w, a.integer("fadeIn",5), v -> a.params.put("fadeIn",v));
            y = intField("fx_stay", t("fx.stay"), x, y, w, a.integer("stay",40), v -> a.params.put("stay",v));
            intField("fx_fade_out", t("fx.fade_out"), x, y, w, a.integer("fadeOut",5), v -> a.params.put("fadeOut",v));
        } else {
            // Opens the command editor with the current command and the preview entity's UUID, or
            // an empty string when there is no preview entity. It then runs update with the
            // editor's own query after the rebuild.
            addButton(l.inspector.x()+12,y,l.inspector.width()-24,t("fx.command_edit"), b -> { LivingEntity actor=previewEntity(); commandEditor=new BattleworkCommandEditor(a.text("command", ""), actor==null?"":actor.getUUID().toString(), v -> a.params.put("command", v)); rebuild(); commandEditor.update(commandEditor.query); }); y+=24;
            int commandX = l.inspector.x() + 12, commandWidth = l.inspector.width() - 24;
            labelLimited(commandX, y + 2, commandWidth, t("fx.command"), BattleworkEditorUi.primary()); y += 16;
            // The height fills the space left in the inspector minus 40, kept between 60 and 140
            // pixels.
            int commandHeight = Math.max(60, Math.min(140, l.inspector.y() + l.inspector.height() - y - 40));
            addCommandField(commandX, y, commandWidth, commandHeight, a.text("command", ""),
                    value -> a.params.put("command", value.replace('\r', ' ').replace('\n', ' '))); y += commandHeight + 6;
            // The executor defaults to npc when no value has been set.
            addButton(l.inspector.x()+12,y,l.inspector.width()-24,t("fx.executor."+a.text("executor","npc")), b -> openPicker(t("fx.executor"), List.of(new BattleworkChoicePicker.Choice("npc",t("fx.executor.npc")),new BattleworkChoicePicker.Choice("target",t("fx.executor.target"))), v -> a.params.put("executor",v)));
        }
    }

    /**
     * Checks membership in a fixed set of extended action type ids; Set.of builds a new set on
     * every call.
     */
    private static boolean extendedAction(String type) {
        return Set.of("lorvifen_battleworks:heal","lorvifen_battleworks:apply_effect","lorvifen_battleworks:set_state","lorvifen_battleworks:launch_target","lorvifen_battleworks:tether_target","lorvifen_battleworks:cancel_skill","lorvifen_battleworks:cancel_tether","lorvifen_battleworks:ignite","lorvifen_battleworks:shield_punish","lorvifen_battleworks:spawn_projectile","lorvifen_battleworks:release_projectiles","lorvifen_battleworks:remove_projectiles","lorvifen_battleworks:summon_clone","lorvifen_battleworks:dismiss_summons","lorvifen_battleworks:save_position","lorvifen_battleworks:clear_position","lorvifen_battleworks:move_to_position","lorvifen_battleworks:particle_shape").contains(type);
    }

}
