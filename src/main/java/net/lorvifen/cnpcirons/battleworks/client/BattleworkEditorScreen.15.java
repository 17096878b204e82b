/*
 * Builds the inspector and flyout controls of the battlework editor, and adds, saves and loads the
 * document it edits. Inspector builders bind each field, switch or picker to a key in an action's
 * params map, write edits back through callbacks, and call rebuild() when a change must show at
 * once. Adding an action goes through a picker, then addAction, then appendAction, which finds or
 * creates a timeline event in the selected stage at the preview playhead. Saving clamps and
 * validates the document first, then sends it to the bound entity or to a JSON path, and opens the
 * save-as prompt when no path is known.
 */
package net.lorvifen.cnpcirons.battleworks.client;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import net.lorvifen.cnpcirons.battleworks.BattleworkAnimationPolicy;
import net.lorvifen.cnpcirons.battleworks.BattleworkCastAnimation;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkFx;
import net.lorvifen.cnpcirons.battleworks.BattleworkMotion;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkTargetMovement;
import net.lorvifen.cnpcirons.battleworks.BattleworkValidation;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelList;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class BattleworkEditorScreen extends DrmScreen {
    /**
     * Used only in particle mode: its effect for the current document gives the id behind the
     * default save-as file name.
     */
    private final BattleworkParticleWorkspace particles = new BattleworkParticleWorkspace();
    /**
     * A value of zero or more makes save send the document to that entity; a negative value means
     * file mode, where a JSON path is needed.
     */
    private final int entityId;
    private boolean particleMode;
    private BattleworkDocument document;
    /**
     * Blank means no file has been chosen yet, so save falls back to the save-as prompt.
     */
    private String loadedPath;
    /**
     * selectedStage 0 picks windup, 1 picks action, and any other value picks recovery (see
     * stage).
     */
    private int selectedPattern;
    private int selectedHitbox;
    private int selectedStage;
    /**
     * -1 means no event is selected, so appendAction always starts a new event even when asked to
     * reuse one.
     */
    private int selectedEvent = -1;

    /**
     * appendAction sets this to 3 and patternEventSection to 1, so a new action opens on the event
     * page.
     */
    private int patternInspectorPage;
    private int patternEventSection;
    private final EditorLabelList loadLabels = new EditorLabelList();
    private String status = "";

    /**
     * Its current(totalTicks) position is the global playhead used to time new events.
     */
    private final BattleworkPreviewPlayback hitboxPatternPlayback = new BattleworkPreviewPlayback();

    /**
     * Load flyout state; openLoad resets all of these together before it asks for the file list.
     */
    private boolean loadOpen;
    private boolean loadRequested;
    private String loadSearch = "";
    private String loadFolder = "";
    private boolean loadAncestors;

    private String loadSelected = "";
    private int loadScroll;

    private boolean loadScrollbarDragging;
    private boolean saveAsOpen;

    private String saveAsPath = "";

    private BattleworkChoicePicker picker;
    /**
     * Non-null only while the command flyout is open; the build and render methods below read it
     * without a null check.
     */
    private BattleworkCommandEditor commandEditor;
    private final EditorLabelList commandLabels = new EditorLabelList();
    private EditBox commandBox;
    private int selectedAction;
    private boolean patternHitboxInspector;

    /**
     * Cleared whenever appendAction adds an action.
     */
    private boolean simpleEditing = true;

    /**
     * Stacks collision fields from top to bottom, each helper returning the next y, and writes
     * each edit straight into a.params. Damage type and stick ticks appear only in "impact" mode,
     * so any other mode shows the shared fields alone.
     */
    private int buildProjectileCollisionFields(BattleworkEditorLayout layout, BattleworkDocument.Action a,
            String mode, int x, int y, int width) {
        if ("impact".equals(mode)) {
            y = projectileIdField(t("action_field.impact_damage_type"), "action_field.impact_damage_type",
                    "projectile.find_damage_type", x, y, width, a.text("impactDamageType", ""), 160,
                    value -> a.params.put("impactDamageType", value), this::openProjectileDamageTypePicker);
        }
        y = projectileTextField(a, "impactHitRegion", "action_field.impact_hit_region", 96, x, y, width);
        y = projectileNumberField(a, "impactBurnTicks", "action_field.impact_burn_ticks", "0", x, y, width);
        y = projectileNumberField(a, "impactHunger", "action_field.impact_hunger", "0", x, y, width);
        y = projectileIdField(t("action_field.impact_effect"), "action_field.impact_effect",
                "projectile.find_status_effect", x, y, width, a.text("effectId", ""), 160,
                value -> a.params.put("effectId", value), this::openProjectileStatusEffectPicker);
        y = projectileNumberField(a, "effectDurationTicks", "action_field.impact_effect_ticks", "0", x, y, width);
        y = projectileNumberField(a, "effectAmplifier", "action_field.impact_effect_level", "0", x, y, width);
        y = projectileNumberField(a, "entityExplosionPower", "action_field.entity_explosion", "0", x, y, width);
        y = projectileNumberField(a, "blockExplosionPower", "action_field.block_explosion", "0", x, y, width);
        // Toggles take their position and width from layout.inspector and not from x and width, so
        // they span the inspector whatever column the fields use.
        y = actionToggle(layout, a, "impactBreakBlocks", false, y);
        y = actionToggle(layout, a, "impactExplosionFire", false, y);
        y = actionToggle(layout, a, "impactIgniteBlocks", false, y);
        if ("impact".equals(mode)) {
            y = projectileNumberField(a, "impactStickTicks",
                    "action_field.impact_stick_ticks", "0", x, y, width);
        }
        return y;
    }

    private int projectileTextField(BattleworkDocument.Action action, String parameter, String labelKey,
            int max, int x, int y, int width) {
        String label = t(labelKey);
        return field(label, label, x, y, width, action.text(parameter, ""), max,
                value -> action.params.put(parameter, value));
    }

    /**
     * A blank entry removes the key, so the action falls back to its default. Other text is
     * trimmed and parsed: " 2.5 " stores 2.5 as a Double. Text that does not parse, and "NaN" or
     * "Infinity" (which parse but are not finite), leave the previous value unchanged.
     */
    private int projectileNumberField(BattleworkDocument.Action action, String parameter, String labelKey,
            String defaultText, int x, int y, int width) {
        String label = t(labelKey);
        return field(label, label, x, y, width, action.text(parameter, defaultText), 24, text -> {
            if (text.isBlank()) {
                action.params.remove(parameter);
                return;
            }
            try {
                double value = Double.parseDouble(text.trim());
                if (Double.isFinite(value)) {
                    action.params.put(parameter, value);
                }
            } catch (NumberFormatException ignored) {}
        });
    }

    /**
     * The label key is the parameter name in lowercase, and the current value is read once when
     * the control is built. The chosen id is stored, then rebuild() refreshes the label. Rows are
     * a fixed 24 pixels tall.
     */
    private int actionOption(BattleworkEditorLayout l, BattleworkDocument.Action action, String key,
            String fallback, String[] values, int y) {
        String current = action.text(key, fallback);
        addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("action_field." + key.toLowerCase(Locale.ROOT)) + ": "
                        + t("action_value." + current),
                button -> chooseCycle(values, current, "action_value.", id -> {
                    action.params.put(key, id);
                    rebuild();
                }));
        return y + 24;
    }

    /**
     * The lambda holds the value read when the control was built, so rebuild() must follow each
     * click; without it, a second click would store the same negation again and not toggle back.
     */
    private int actionToggle(BattleworkEditorLayout l, BattleworkDocument.Action action, String key,
            boolean fallback, int y) {
        boolean value = action.bool(key, fallback);
        return compactSwitch(l.inspector, y,
                t("action_field." + key.toLowerCase(Locale.ROOT)), value,
                button -> { action.params.put(key, !value); rebuild(); });
    }

    /**
     * Reads the cast animation from the action into a copy that the picker callback changes and
     * writes back with BattleworkCastAnimation.write. The speed field and the clear button show
     * only once a clip is configured, and clearing removes the whole "castAnimation" parameter.
     */
    private void buildCastAnimation(BattleworkEditorLayout l, BattleworkDocument.Action a, int x, int y, int w) {
        BattleworkDocument.Animation animation = BattleworkCastAnimation.read(a);
        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("fx.cast_motion"),
                b -> openNpcAnimationPicker((provider, clip) -> {
                    animation.provider = provider;
                    animation.id = clip;
                    animation.explicitSelection = true;
                    BattleworkCastAnimation.write(a, animation);
                }));
        // The picker button takes 24 pixels and the clip name line below it takes 18.
        y += 24;
        labelLimited(l.inspector.x() + 12, y + 3, l.inspector.width() - 24,
                animation.id.isBlank() ? t("movement.none") : animation.id,
                BattleworkEditorUi.secondary());
        y += 18;
        if (BattleworkAnimationPolicy.isConfigured(animation)) {
            y = numberField("cast_motion_speed", t("field.animation_speed"), x, y, w, animation.speed, v -> {
                animation.speed = v;
                BattleworkCastAnimation.write(a, animation);
            });
            addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("animation.clear_clip"), b -> {
                a.params.remove("castAnimation");
                rebuild();
            });
        }
    }

    /**
     * Lays out the command flyout: token buttons, the draft box, Apply and close. Tokens go into
     * commandBox through the reflective invoke helper, and focus then goes back to the box so
     * typing carries on after the click.
     */
    private void buildCommandEditor() {
        EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        String[] tokens = { "@npc", "{player}", "{uuid}" };
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // Buttons are 104 wide on a 110 step, which leaves a 6 pixel gap between them.
            addButton(fly.extensionX() + i * 110, fly.extensionY(), 104, token, b -> {
                invoke(commandBox, "insertText", "insertText",
                        new Class<?>[]{String.class}, token);
                invoke(commandBox, "setFocused", "setFocused",
                        new Class<?>[]{boolean.class}, true);
            });
        }
        // Drafts are capped at 2048 characters, and commandEditor.update receives every edit.
        commandBox = addField("fx_command_draft", fly.searchX(), fly.searchY(), fly.searchWidth(),
                commandEditor.query, 2048, commandEditor::update);
        addFooterAction(fly, t("skill.apply"), "", b -> {
            // Held in a local so that apply and cancel act on the same editor, even though the
            // field is set to null just after.
            BattleworkCommandEditor current = commandEditor;
            current.apply.accept(current.query);
            current.cancel();
            commandEditor = null;
            rebuild();
        });
        addButton(fly.x() + fly.width() - 32, fly.y() + 12, 20, "X", b -> {
            commandEditor.cancel();
            commandEditor = null;
            rebuild();
        });
    }

    /**
     * Replaces the whole draft, unlike the token buttons, which insert at the cursor.
     */
    private void setCommandText(String value) {
        invoke(commandBox, "setValue", "setValue", new Class<?>[]{String.class}, value);
        invoke(commandBox, "setFocused", "setFocused", new Class<?>[]{boolean.class}, true);
    }

    /**
     * Adds a trailing space when the suggestion lacks one, so "give" becomes "give " and the next
     * argument can be typed at once.
     */
    private void acceptCommandSuggestion(int index) {
        String suggestion = commandEditor.suggestions.get(index);
        setCommandText(suggestion.endsWith(" ") ? suggestion : suggestion + " ");
    }

    /**
     * Draws the command flyout panel, title and suggestion list, and shows a wrapped hint in place
     * of the list while there are no suggestions.
     */
    private void renderCommandEditor(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        EditorFlyoutUi.drawPanel(g, fly.x(), fly.y(), fly.width(), fly.height());
        BattleworkEditorUi.text(g, font, t("fx.command_edit"), fly.titleX(), fly.titleY(),
                BattleworkEditorUi.primary(), BattleworkEditorUi.shadow());
        // The labels are laid out again every frame, so the list follows suggestions that change
        // as the draft is typed.
        layoutCommandLabels();
        commandLabels.draw(g, font, commandEditor.selected, mouseX, mouseY);
        if (commandEditor.suggestions.isEmpty()) {
            BattleworkEditorUi.text(g, font, t("fx.command_hint"), fly.listX() + 8,
                    fly.listY() + 8, fly.listWidth() - 16, BattleworkEditorUi.height(font,
                            t("fx.command_hint"), fly.listWidth() - 16), BattleworkEditorUi.secondary(), false);
        }
    }

    private void layoutCommandLabels() {
        EditorFlyoutUi.LoadLayout fly = EditorFlyoutUi.jsonLoadLayout(editorWidth(), editorHeight());
        commandLabels.entries(commandEditor.suggestions.stream()
                .map(value -> List.<Component>of(Component.literal(value))).toList());
        commandLabels.bounds(font, fly.listX(), fly.listY(), fly.listWidth(), fly.listHeight());
    }

    private void chooseMovement(List<String> types, Consumer<String> selected) {
        openPicker(t("field.movement"), types.stream()
                .map(type -> new BattleworkChoicePicker.Choice(type, t("movement." + type))).toList(), selected);
    }

    /**
     * Copies the action's motion spec into a temporary Movement, so the form shared with stage
     * movement can edit it. Each change turns the Movement back into a spec and writes it into the
     * action.
     */
    private void buildMovementAction(BattleworkEditorLayout l, BattleworkDocument.Action a, int x, int y, int w) {
        BattleworkMotion.Spec spec = BattleworkMotion.Spec.action(a);
        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("movement." + spec.type()),
                b -> chooseMovement(BattleworkMotion.TYPES, type -> a.params.put("movementType", type)));
        BattleworkDocument.Movement m = new BattleworkDocument.Movement();
        m.type = spec.type(); m.direction = spec.direction(); m.speed = spec.speed();
        m.distance = spec.distance(); m.verticalPower = spec.vertical(); m.durationTicks = spec.duration();
        buildMovementFields(l, m, x, y + 24, w, () -> BattleworkMotion.Spec.stage(m).write(a));
    }

    /**
     * Shows fields by movement type. Teleport shows direction and distance. impulse_dash shows
     * direction, speed, vertical power and duration. Any other type shows direction, speed,
     * distance and duration.
     */
    private void buildMovementFields(BattleworkEditorLayout l, BattleworkDocument.Movement m,
            int x, int y, int w, Runnable changed) {
        addButton(l.inspector.x() + 12, y, l.inspector.width() - 24,
                t("field.direction") + ": " + t("movement.direction." + m.direction),
                b -> openPicker(t("field.direction"), BattleworkMotion.DIRECTIONS.stream()
                        .map(dir -> new BattleworkChoicePicker.Choice(dir, t("movement.direction." + dir)))
                        .toList(), dir -> { m.direction = dir; changed.run(); }));
        y += 24;
        if (!"teleport".equals(m.type)) y = numberField("motion_speed", t("movement.speed." + m.type), x, y, w, m.speed, v -> { m.speed = v; changed.run(); });
        if (!"impulse_dash".equals(m.type)) y = numberField("motion_distance", t("movement.distance"), x, y, w, m.distance, v -> { m.distance = v; changed.run(); });
        else y = numberField("motion_vertical", t("movement.vertical"), x, y, w, m.verticalPower, v -> { m.verticalPower = v; changed.run(); });
        // This is the last field, so the y it returns is not needed.
        if (!"teleport".equals(m.type)) intField("motion_duration", t("movement.duration." + m.type), x, y, w, m.durationTicks, v -> { m.durationTicks = v; changed.run(); });
    }

    /**
     * Pull and relative-move actions get their own fields, and every other type falls through to
     * the absolute x, y and z fields.
     */
    private void buildTargetMovementAction(BattleworkEditorLayout l, BattleworkDocument.Action action,
            int x, int y, int w) {
        if ("lorvifen_battleworks:pull_target".equals(action.type)) {
            BattleworkTargetMovement.PullSpec spec = BattleworkTargetMovement.PullSpec.action(action);
            y = numberField("target_pull_strength", t("target_pull.strength"), x, y, w,
                    spec.strength(), value -> action.params.put("strength", value));
            intField("target_pull_duration", t("target_pull.duration"), x, y, w,
                    spec.durationTicks(), value -> action.params.put("durationTicks", value));
            return;
        }
        if ("lorvifen_battleworks:move_target_relative".equals(action.type)) {
            BattleworkTargetMovement.RelativeSpec spec = BattleworkTargetMovement.RelativeSpec.action(action);
            y = numberField("target_relative_x", t("target_move.relative_x"), x, y, w,
                    spec.offsetX(), value -> action.params.put("offsetX", value));
            y = numberField("target_relative_y", t("target_move.relative_y"), x, y, w,
                    spec.offsetY(), value -> action.params.put("offsetY", value));
            numberField("target_relative_z", t("target_move.relative_z"), x, y, w,
                    spec.offsetZ(), value -> action.params.put("offsetZ", value));
            return;
        }
        BattleworkTargetMovement.AbsoluteSpec spec = BattleworkTargetMovement.AbsoluteSpec.action(action);
        y = numberField("target_absolute_x", t("target_move.absolute_x"), x, y, w,
                spec.x(), value -> action.params.put("x", value));
        y = numberField("target_absolute_y", t("target_move.absolute_y"), x, y, w,
                spec.y(), value -> action.params.put("y", value));
        numberField("target_absolute_z", t("target_move.absolute_z"), x, y, w,
                spec.z(), value -> action.params.put("z", value));
    }

    private void chooseActionType(boolean sameEvent) {
        openActionTypePicker(t("workbench.add_action"), type -> addAction(type, sameEvent));
    }

    /**
     * Shows the catalog's choices as a tree grouped by category name.
     */
    private void openActionTypePicker(String title, Consumer<String> selected) {
        picker = new BattleworkChoicePicker(title, BattleworkActionCatalog::choices, selected);
        picker.hierarchy = true;
        picker.groupName = BattleworkActionCatalog::categoryName;
        rebuild();
    }

    /**
     * A movement action is appended only after a movement type is picked; the spec read back from
     * the action then writes the rest of its motion fields. A skill action is likewise appended
     * only after a skill is picked. Target movement actions are appended at once and filled with
     * spec defaults.
     */
    private void addAction(String type, boolean sameEvent) {
        if ("lorvifen_battleworks:movement".equals(type)) {
            chooseMovement(BattleworkMotion.TYPES, movementType -> {
                BattleworkDocument.Action added = appendAction(type, sameEvent);
                if (added != null) {
                    added.params.put("movementType", movementType);
                    BattleworkMotion.Spec.action(added).write(added);
                }
            });
            return;
        }
        if (targetMovementAction(type)) {
            BattleworkDocument.Action added = appendAction(type, sameEvent);
            if (added != null) {
                initializeTargetMovementAction(added, type);
                rebuild();
            }
            return;
        }
        if ("lorvifen_battleworks:skill".equals(type)) {
            openSkillPicker(id -> {
                BattleworkDocument.Action added = appendAction(type, sameEvent);
                if (added != null) BattleworkSkillSelection.assign(added, id);
                stopHitboxAnimation();
                rebuild();
            });
            return;
        }
        BattleworkDocument.Action action = appendAction(type, sameEvent);
        BattleworkActionCatalog.initialize(action);
        // FX actions are clamped into range right after they are created.
        if (action != null && BattleworkFx.TYPES.contains(type)) {
            BattleworkFx.clamp(action);
            rebuild();
        }
        if (action != null && "lorvifen_battleworks:animation".equals(type)) {
            // A new animation action waits for a clip choice and is set to play once.
            openNpcAnimationPicker((provider, clip) -> {
                action.params.put("provider", provider);
                action.params.put("animation", clip);
                action.params.put("playback", "once");
            });
        }
    }

    private static boolean targetMovementAction(String type) {
        return "lorvifen_battleworks:pull_target".equals(type)
                || "lorvifen_battleworks:move_target_relative".equals(type)
                || "lorvifen_battleworks:move_target_absolute".equals(type);
    }

    /**
     * Reads each spec back from the action and writes it again, which fills in any motion
     * parameters the action lacks.
     */
    private static void initializeTargetMovementAction(BattleworkDocument.Action action, String type) {
        if (action == null) return;
        if ("lorvifen_battleworks:pull_target".equals(type)) BattleworkTargetMovement.PullSpec.action(action).write(action);
        if ("lorvifen_battleworks:move_target_relative".equals(type)) BattleworkTargetMovement.RelativeSpec.action(action).write(action);
        if ("lorvifen_battleworks:move_target_absolute".equals(type)) BattleworkTargetMovement.AbsoluteSpec.action(action).write(action);
    }

    /**
     * Returns null when there are no patterns. It reuses the selected event only when asked to and
     * the index is valid; otherwise it creates an event in the selected stage at the playhead.
     */
    private BattleworkDocument.Action appendAction(String type, boolean sameEvent) {
        if (document.patterns.isEmpty()) return null;
        BattleworkDocument.Pattern pattern = document.patterns.get(selectedPattern);
        BattleworkDocument.Stage stage = stage(pattern);
        BattleworkDocument.TimelineEvent event;
        if (sameEvent && selectedEvent >= 0 && selectedEvent < stage.events.size()) event = stage.events.get(selectedEvent);
        else {
            event = new BattleworkDocument.TimelineEvent();
            // Takes the smallest free event_N with N of 1 or more: with event_1 and event_2 taken
            // it gives event_3, and with only event_2 taken it gives event_1.
            String base = "event_"; int next = 1; Set<String> ids = new HashSet<>();
            for (BattleworkDocument.TimelineEvent existing : stage.events) ids.add(existing.id);
            while (ids.contains(base + next)) next++; event.id = base + next;
            // Turns the global playhead into stage time. With windup 10, action 20 and playhead
            // 35, recovery has offset 30, so the event lands at 5, clamped to 0 through
            // stage.ticks.
            int offset = selectedStage == 0 ? 0 : pattern.windup.ticks + (selectedStage == 2 ? pattern.action.ticks : 0);
            event.at = clamp((int) hitboxPatternPlayback.current(pattern.totalTicks()) - offset, 0, stage.ticks);
            stage.events.add(event); selectedEvent = stage.events.size() - 1;
        }
        BattleworkDocument.Action action = new BattleworkDocument.Action(); action.type = type;
        // A hitbox action needs a hitbox to point at, so one is created when the list is empty.
        // The selected index is clamped into range, and the stage animation is bound to the
        // preview entity's provider if none is configured.
        if ("lorvifen_battleworks:hitbox".equals(type) || "lorvifen_battleworks:hitbox_at_position".equals(type)) {
            if (document.hitboxes.isEmpty()) { BattleworkDocument.Hitbox h = new BattleworkDocument.Hitbox(); h.id = "hitbox_1"; h.name = t("defaults.hitbox"); document.hitboxes.add(h); }
            action.params.put("hitboxId", document.hitboxes.get(clamp(selectedHitbox, 0, document.hitboxes.size() - 1)).id);
            if (!BattleworkAnimationPolicy.isConfigured(stage.animation)) BattleworkAnimationCatalog.bind(stage.animation, BattleworkAnimationCatalog.sourceProvider(previewEntity()), "");
        } else if ("lorvifen_battleworks:skill".equals(type)) action.params.put("skillId", "");
        else if ("lorvifen_battleworks:animation".equals(type)) { action.params.put("provider", BattleworkAnimationCatalog.sourceProvider(previewEntity())); action.params.put("animation", ""); }
        BattleworkActionCatalog.initialize(action);
        // Selects the new action, leaves simple editing, opens the event page, stops preview
        // playback and shows its track.
        event.actions.add(action); selectedAction = event.actions.size() - 1; simpleEditing = false; patternInspectorPage = 3; patternEventSection = 1; patternHitboxInspector = false; stopHitboxAnimation(); revealTrack(); rebuild();
        return action;
    }

    /**
     * Any value other than 0 or 1 gives recovery.
     */
    private BattleworkDocument.Stage stage(BattleworkDocument.Pattern pattern) { return selectedStage == 0 ? pattern.windup : selectedStage == 1 ? pattern.action : pattern.recovery; }

    private void requestFileList() {
        if (particleMode) BattleworkNetwork.requestParticles(); else BattleworkNetwork.requestJsonList();
    }

    private void openLoad() {
        loadOpen = true; loadFolder = ""; loadSearch = ""; loadAncestors = false; loadRequested = true; loadSelected = ""; loadScroll = 0; loadLabels.reset(); loadScrollbarDragging = false;
        requestFileList(); rebuild();
    }

    /**
     * With no file loaded, the default name is the effect id (particle mode) or the document id,
     * plus ".json"; otherwise the current path is kept.
     */
    private void openSaveAs() { saveAsOpen = true; saveAsPath = loadedPath.isBlank() ? ((particleMode ? particles.effect(document).id : document.id) + ".json") : loadedPath; rebuild(); }

    /**
     * Particle mode saves without document validation. In document mode, errors stop the save and
     * set a status beginning with "!". A bound entity receives the document even when the path is
     * blank. In file mode with no path, save-as opens and no saved status is shown.
     */
    private void save() {
        if (particleMode) {
            if (loadedPath.isBlank()) openSaveAs();
            else saveParticle(loadedPath);
            return;
        }
        document.clamp(); BattleworkValidation validation = document.validate();
        if (validation.hasErrors()) { status = "!" + t("status.validation", validation.errorCount()); return; }
        if (entityId >= 0) BattleworkNetwork.saveDocument(entityId, loadedPath, document);
        else if (!loadedPath.isBlank()) BattleworkNetwork.saveJson(entityId, loadedPath, document);
        if (entityId < 0 && loadedPath.isBlank()) { openSaveAs(); return; }
        status = t("status.saved", validation.warningCount());
    }

    /**
     * Trims the path and rejects it when blank. ".json" is added unless it is already there in any
     * case: "boss" becomes "boss.json", while "Boss.JSON" stays as it is.
     */
    private void saveAsCommit() {
        String path = saveAsPath == null ? "" : saveAsPath.trim();
        if (path.isBlank()) { status = "!" + t("status.path_required"); return; }
        if (!path.toLowerCase(Locale.ROOT).endsWith(".json")) path += ".json";
        if (particleMode) { saveParticle(path); saveAsOpen = false; rebuild(); return; }
        document.clamp();
        BattleworkValidation validation = document.validate();
        if (validation.hasErrors()) { status = "!" + t("status.validation", validation.errorCount()); return; }
        // The path is updated only after validation passes, so a failed save-as keeps the old
        // path.
        loadedPath = path;
        BattleworkNetwork.saveJson(entityId, loadedPath, document);
        saveAsOpen = false; status = t("status.saved", validation.warningCount()); rebuild();
    }
}
