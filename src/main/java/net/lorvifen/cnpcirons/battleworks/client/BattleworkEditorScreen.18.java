/*
 * Drives an in-game editor for a combat-pattern document bound to one entity: it lays out form
 * controls for the selected pattern and the arena rules, and it handles replies that arrive
 * asynchronously from the tools network channel. Every control writes straight into the live
 * document through its responder lambda, and any change that alters the layout calls rebuild to
 * regenerate the widgets. Template, library and preview replies are matched to outstanding
 * requests through one-shot fields, so late or unrequested replies are dropped. Mouse input is
 * routed by hand: clip regions limit clicks, and a pointer-capture field routes drag and release
 * events. The layout works in a logical space of at least 960 by 540, scaled to the window.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.battleworks.BattleworkArenaRules;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.BattleworkPatternBundle;
import net.lorvifen.cnpcirons.client.DrmUiFeedback;
import net.lorvifen.cnpcirons.client.EditorChoiceMenu;
import net.lorvifen.cnpcirons.foundation.api.client.EditorHoverTextController;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmInput;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.lorvifen.cnpcirons.foundation.layout.EditorViewport;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;

public final class BattleworkEditorScreen extends DrmScreen {
    private final int entityId;
    /**
     * One-shot callback for the next "templates" reply. When it is null, no request is waiting, so
     * a reply that arrives is ignored.
     */
    private Consumer<String> pendingTemplateSelection;
    private BattleworkChoicePicker templatePicker;
    private BattleworkDocument templatePreviewDocument;
    /**
     * Reference of the template whose preview is wanted. A preview reply is stored only when its
     * "reference" matches this value. It is reset to "" whenever the template picker opens.
     */
    private String templatePreviewReference = "";
    private boolean particleMode;
    private BattleworkDocument document;
    private int tab;
    private final BattleworkPanelState panels = BattleworksClientConfig.editorPanels();
    /**
     * Index into document.patterns. Callers that read it first check that the list is not empty.
     */
    private int selectedPattern;

    /**
     * Clip rectangle for a widget or label inside a scrolled area. dispatchClick ignores clicks on
     * a registered widget that fall outside this rectangle.
     */
    private static final class LabelRegion {
        final String id;
        final BattleworkEditorLayout.Rect clip;
        int total;
        int scroll;

        LabelRegion(String id, BattleworkEditorLayout.Rect clip) {
            this.id = id;
            this.clip = clip;
        }
    }

    /**
     * Identity keys are used because Label is a record. Two labels with equal fields would be
     * equal under equals, but each instance still needs its own clip entry, and timeField moves an
     * entry from the replaced label to the new one.
     */
    private final Map<Object, LabelRegion> labelClips = new IdentityHashMap<>();
    private final EditorHoverTextController controlHelp = new EditorHoverTextController();
    private String status = "";
    /**
     * Text drawn beside controls. Entries that carry a non-empty key can be rewritten in place by
     * timeField after an edit.
     */
    private final List<Label> labels = new ArrayList<>();
    private BattleworkChoicePicker picker;
    /**
     * Flags for the first-attack tutorial. practice limits the simple inspector to a damage-first
     * flow, and previewed reveals the next-lesson button.
     */
    private boolean firstAttackPractice;
    private boolean firstAttackPreviewed;

    /**
     * Handles replies for this screen's entity only. The JSON is parsed as an object, and the
     * reply is dispatched on the operation name. A malformed body, a missing member or a wrong
     * member type throws a RuntimeException, which is turned into a failure status.
     */
    public void receiveTools(int requestedId, String operation, String json) {
        if (requestedId != entityId) return;
        try {
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            if ("templates".equals(operation)) {
                // Each template row becomes a choice labelled "label [id]", with the id as its
                // description. For example, label Slash with id slash shows as "Slash [slash]".
                java.util.ArrayList<BattleworkChoicePicker.Choice> choices = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement item : data.getAsJsonArray("templates")) {
                    JsonObject row = item.getAsJsonObject();
                    choices.add(new BattleworkChoicePicker.Choice(row.get("id").getAsString(),
                            row.get("label").getAsString() + " [" + row.get("id").getAsString() + "]", "",
                            row.get("id").getAsString()));
                }
                // The list is built before this check, but without a pending callback nothing
                // opens.
                if (pendingTemplateSelection == null) return;
                Consumer<String> callback = pendingTemplateSelection;
                // The callback is cleared before the picker opens, so a duplicate reply cannot
                // open a second picker.
                pendingTemplateSelection = null;
                openPicker(t("template.choose"), choices, callback);
                // These lines configure the picker field after openPicker, so the empty hint and
                // the hidden descriptions apply to the template chooser.
                picker.emptyHint = () -> t("template.empty");
                templatePicker = picker;
                picker.showDescriptions = false;
                templatePreviewReference = "";
                // Any preview from an earlier template choice is dropped so it cannot show under
                // the new picker.
                templatePreviewDocument = null;
                rebuild();
                status = "";
                return;
            }
            if ("library_list".equals(operation)) {
                // Only a list requested by openPatternLibrary is accepted. Clearing the flag makes
                // a repeated reply a no-op.
                if (!libraryPending) return;
                libraryPending = false;
                java.util.ArrayList<BattleworkChoicePicker.Choice> choices = new java.util.ArrayList<>();
                for (com.google.gson.JsonElement item : data.getAsJsonArray("entries")) {
                    JsonObject row = item.getAsJsonObject();
                    choices.add(new BattleworkChoicePicker.Choice(row.get("id").getAsString(),
                            row.get("name").getAsString(), "",
                            t("library.entry", row.get("patterns").getAsInt())));
                }
                // Picking an entry sends a library_load request carrying {"id": id}. The loaded
                // bundle comes back as a separate library_load reply.
                openPicker(t("library.title"), choices, id -> {
                    JsonObject request = new JsonObject();
                    request.addProperty("id", id);
                    BattleworkNetwork.requestTools(entityId, "library_load", request.toString());
                });
                libraryPicker = picker;
                librarySelected = "";
                picker.context = () -> t("library.pick_help");
                picker.emptyHint = () -> t("library.empty");
                rebuild();
                status = "";
                return;
            }
            if ("library_load".equals(operation)) {
                // The document is compared by reference with the one captured when the list was
                // requested. If the editor now holds a different document, the bundle is refused
                // instead of being appended to the wrong target.
                if (document != libraryDestination) {
                    status = "!" + t("library.document_changed");
                    return;
                }
                appendPatternBundle(BattleworkDocument.fromJson(data.get("document").toString()));
                rebuild();
                return;
            }
            if ("library_save".equals(operation)) {
                status = t("library.saved");
                return;
            }
            // Because of the && short-circuit, the reference member is read only for preview
            // replies. A stale reference from an earlier hover leaves the current preview
            // untouched.
            if ("preview_template".equals(operation)
                    && templatePreviewReference.equals(data.get("reference").getAsString())) {
                templatePreviewDocument = BattleworkDocument.fromJson(data.get("document").toString());
            }
        } catch (RuntimeException failure) {
            status = "!" + t("tools.request_failed");
        }
    }

    private boolean simpleEditing = true;
    /**
     * Id of the hitbox edited in the simple inspector. An empty string means no hitbox has been
     * chosen yet.
     */
    private String quickHitbox = "";

    private boolean libraryPending;
    private BattleworkDocument libraryDestination;
    private BattleworkChoicePicker libraryPicker;
    private String librarySelected = "";

    /**
     * Stacks simple controls top to bottom, and each field helper returns the y for the next
     * control. The hitbox is taken from the pattern's own hitbox set. If the remembered id is not
     * in that set, the first id the set yields is used, or "" when the set is empty. The
     * shape-specific fields depend on the hitbox that is found.
     */
    private void buildSimplePattern(BattleworkEditorLayout l, BattleworkDocument.Pattern p, int y) {
        BattleworkEditorLayout.Form form = l.inspectorForm();
        int x = form.controlX();
        int w = form.controlWidth();
        Set<String> ids = BattleworkPatternBundle.hitboxes(p);
        if (!ids.contains(quickHitbox)) quickHitbox = ids.stream().findFirst().orElse("");
        BattleworkDocument.Hitbox h = document.findHitbox(quickHitbox);
        // Practice mode applies only while the tutorial flag is set and the pattern owns exactly
        // one resolvable hitbox.
        boolean practiceDamageFirst = firstAttackPractice && h != null && ids.size() == 1;
        if (practiceDamageFirst) {
            int left = l.inspector.x() + 12;
            int width = l.inspector.width() - 24;
            String instruction = t("first_attack.edit_damage");
            labelLimited(left, y + 3, width, instruction, BattleworkEditorUi.secondary());
            // Advances past the wrapped instruction text, plus an 8-pixel gap.
            y += BattleworkEditorUi.height(font, instruction, width) + 8;
            y = numberField("quick_damage", t("field.damage"), x, y, w, h.damage, value -> h.damage = value);
            addButton(left, y, width, t("first_attack.preview"), b -> {
                // The first press sets the flag and rebuilds so the "next" button appears, then
                // opens the simulation as later presses do.
                if (!firstAttackPreviewed) {
                    firstAttackPreviewed = true;
                    rebuild();
                }
                openSimulation();
            });
            y += 24;
            if (firstAttackPreviewed) {
                addButton(left, y, width, t("first_attack.next"),
                        b -> BattleworkTutorials.openLesson(this, "hitbox_timing"));
                y += 24;
            }
        }
        y = field("pattern_name", t("field.name"), x, y, w, p.name, 96, value -> p.name = value);
        // Switches toggle the model and then rebuild, because the switch is drawn from the state
        // captured at build time.
        y = compactSwitch(l.inspector, y, t("field.enabled"), p.enabled, b -> {
            p.enabled = !p.enabled;
            rebuild();
        });
        y = numberField("min_range", t("field.min_range"), x, y, w, p.minDistance, value -> p.minDistance = value);
        y = numberField("max_range", t("field.max_range"), x, y, w, p.maxDistance, value -> p.maxDistance = value);
        y = timeField("quick_windup", t("stage.windup"), x, y, w, p.windup.ticks, value -> p.windup.ticks = value);
        y = timeField("quick_action", t("stage.action"), x, y, w, p.action.ticks, value -> p.action.ticks = value);
        y = timeField("quick_recovery", t("stage.recovery"), x, y, w, p.recovery.ticks,
                value -> p.recovery.ticks = value);
        y = timeField("cooldown", t("field.cooldown"), x, y, w, p.cooldownTicks, value -> p.cooldownTicks = value);
        if (h != null) {
            // The hitbox chooser appears only when there is more than one hitbox. Ids that no
            // longer resolve are filtered out so that .name is never read from null.
            if (ids.size() > 1) {
                addChoice(l.inspector.x() + 12, y, l.inspector.width() - 24, t("simple.hitbox", h.name),
                        b -> openPicker(t("simple.choose_hitbox"),
                                ids.stream().filter(id -> document.findHitbox(id) != null)
                                        .map(id -> new BattleworkChoicePicker.Choice(id, document.findHitbox(id).name))
                                        .toList(),
                                id -> quickHitbox = id));
                y += 24;
            }
            int users = BattleworkPatternBundle.users(document, h.id);
            // A hitbox referenced by several patterns shows a warning and a detach button. After a
            // detach, quickHitbox is cleared so the next build picks again from the pattern's
            // updated set.
            if (users > 1) {
                labelLimited(l.inspector.x() + 12, y + 3, l.inspector.width() - 24, t("simple.shared", users),
                        BattleworkEditorUi.secondary());
                y += 34;
                addButton(l.inspector.x() + 12, y, l.inspector.width() - 24, t("simple.detach"), b -> {
                    try {
                        BattleworkPatternBundle.detachHitbox(document, p, h.id);
                        quickHitbox = "";
                        rebuild();
                    } catch (IllegalArgumentException failure) {
                        // The exception message "bundle_model" maps to the model-mismatch text,
                        // and any other message maps to the generic failure text.
                        // appendPatternBundle uses the same mapping.
                        status = "!" + ("bundle_model".equals(failure.getMessage())
                                ? t("library.model_mismatch") : t("library.failed"));
                    }
                });
                y += 24;
            }
            // In practice mode the damage field is already at the top, so it is skipped here to
            // avoid a second "quick_damage" control.
            if (!practiceDamageFirst)
                y = numberField("quick_damage", t("field.damage"), x, y, w, h.damage, value -> h.damage = value);
            // Box shapes edit width and depth, polygons get no size fields, and every other shape
            // edits a radius.
            if ("box".equals(h.shape)) {
                y = numberField("quick_width", t("field.width"), x, y, w, h.width, value -> h.width = value);
                y = numberField("quick_depth", t("field.depth"), x, y, w, h.depth, value -> h.depth = value);
            } else if (!"polygon".equals(h.shape)) {
                y = numberField("quick_radius", t("field.radius"), x, y, w, h.radius, value -> h.radius = value);
            }
        } else {
            labelLimited(l.inspector.x() + 12, y + 3, l.inspector.width() - 24, t("simple.no_hitbox"),
                    BattleworkEditorUi.secondary());
            y += 38;
        }
    }

    /**
     * An integer tick field followed by a secondary label that shows the value as formatted time.
     * current[0] tracks the latest edit so the hover help shows it without a rebuild. On each
     * update, every label with this key is replaced by a new record with reformatted text, and its
     * clip entry is moved to the new instance. The method returns next + 20 to leave room for the
     * label placed at next + 1.
     */
    private int timeField(String key, String title, int x, int y, int w, int value, Consumer<Integer> responder) {
        int[] current = {value};
        int next = intField(key, t("time.field", title), x, y, w, value, updated -> {
            current[0] = updated;
            responder.accept(updated);
            for (int i = 0; i < labels.size(); i++) {
                Label old = labels.get(i);
                if (old.key.equals(key)) {
                    Label nextLabel = new Label(old.x, old.y, old.maxWidth, BattleworkTime.format(updated), old.color, key);
                    LabelRegion clip = labelClips.remove(old);
                    labels.set(i, nextLabel);
                    if (clip != null) labelClips.put(nextLabel, clip);
                }
            }
        });
        controlHelp.addRegion(x, y, w, 20, () -> title,
                () -> t("time.help", BattleworkTime.format(current[0])));
        labels.add(new Label(x, next + 1, w, BattleworkTime.format(value), BattleworkEditorUi.secondary(), key));
        return next + 20;
    }

    /**
     * "shared" uses clonePattern. The independent mode captures the selected pattern as a bundle
     * and appends it, and does nothing when there are no patterns.
     */
    private void choosePatternCopy() {
        openDropdownPicker(t("library.copy"), java.util.List.of(
                new BattleworkChoicePicker.Choice("independent", t("library.copy_independent"), "", t("library.copy_independent_help")),
                new BattleworkChoicePicker.Choice("shared", t("library.copy_shared"), "", t("library.copy_shared_help"))), mode -> {
            if ("shared".equals(mode)) {
                clonePattern();
            } else {
                if (document.patterns.isEmpty()) return;
                appendPatternBundle(BattleworkPatternBundle.capture(document, document.patterns.get(selectedPattern).id));
            }
        });
    }

    /**
     * Appends the bundle, then selects the pattern whose id append returned. If no pattern has
     * that id, the selection stays as it was. Model mismatches and other argument errors become
     * failure statuses.
     */
    private void appendPatternBundle(BattleworkDocument bundle) {
        try {
            String id = BattleworkPatternBundle.append(document, bundle);
            simpleEditing = true;
            for (int i = 0; i < document.patterns.size(); i++) if (document.patterns.get(i).id.equals(id)) { selectPattern(i); break; }
            status = t("library.added");
        } catch (IllegalArgumentException failure) {
            status = "!" + ("bundle_model".equals(failure.getMessage()) ? t("library.model_mismatch")
                    : t("library.failed"));
        }
    }

    /**
     * Offers one choice per recipe id, with the label from "recipe.<id>" and the help from
     * "recipe.<id>_help". The chosen recipe is built with its translated name and appended like
     * any other bundle.
     */
    private void openRecipes() {
        openPicker(t("recipe.title"), BattleworkPatternRecipes.IDS.stream()
                .map(id -> new BattleworkChoicePicker.Choice(id, t("recipe." + id), "", t("recipe." + id + "_help"))).toList(),
                id -> appendPatternBundle(BattleworkPatternRecipes.create(id, t("recipe." + id), document)));
    }

    /**
     * Records the target document and the pending flag before sending the request. The reply is
     * handled by receiveTools under "library_list".
     */
    private void openPatternLibrary() {
        libraryDestination = document;
        libraryPending = true;
        status = t("library.loading");
        BattleworkNetwork.requestTools(entityId, "library_list", "{}");
    }

    /**
     * Sends the whole document as JSON, plus the selected pattern id. The empty check keeps
     * get(selectedPattern) from failing on an empty list.
     */
    private void savePatternLibrary() {
        if (document.patterns.isEmpty()) return;
        JsonObject request = new JsonObject();
        request.add("document", JsonParser.parseString(document.toJson()));
        request.addProperty("pattern", document.patterns.get(selectedPattern).id);
        BattleworkNetwork.requestTools(entityId, "library_save", request.toString());
    }

    /**
     * The left column holds the arena centre and its enable switch. The right column holds the
     * size and the reset behaviour. Numeric fields write straight into document.combat.arena.
     */
    private void buildArenaPage(BattleworkEditorLayout.ManagerColumns columns) {
        BattleworkArenaRules a = document.combat.arena;
        BattleworkEditorLayout.Form left = activateForm(columns.left());
        int y = columnSection(columns.left(), columns.left().y(), "arena_bounds");
        y = compactSwitch(columns.left(), y, t("arena.enabled"), a.enabled, b -> {
            a.enabled = !a.enabled;
            rebuild();
        });
        y = numberField("arena_x", t("arena.x"), left.controlX(), y, left.controlWidth(), a.x, v -> a.x = v);
        y = numberField("arena_y", t("arena.y"), left.controlX(), y, left.controlWidth(), a.y, v -> a.y = v);
        y = numberField("arena_z", t("arena.z"), left.controlX(), y, left.controlWidth(), a.z, v -> a.z = v);
        addButton(columns.left().x(), y, 260, t("arena.capture"), b -> {
            Minecraft mc = Minecraft.getInstance();
            // The centre is captured from the edited entity when the client level has it,
            // otherwise from the local player. When neither exists, nothing changes.
            Entity actor = mc.level == null ? null : mc.level.getEntity(entityId);
            if (actor == null) actor = mc.player;
            if (actor != null) {
                a.x = actor.getX();
                a.y = actor.getY();
                a.z = actor.getZ();
                rebuild();
            }
        });
        BattleworkEditorLayout.Form right = activateForm(columns.right());
        y = columnSection(columns.right(), columns.right().y(), "arena_reset");
        y = numberField("arena_radius", t("arena.radius"), right.controlX(), y, right.controlWidth(), a.radius, v -> a.radius = v);
        y = numberField("arena_height", t("arena.height"), right.controlX(), y, right.controlWidth(), a.halfHeight, v -> a.halfHeight = v);
        y = compactSwitch(columns.right(), y, t("arena.restore_health"), a.restoreHealth, b -> {
            a.restoreHealth = !a.restoreHealth;
            rebuild();
        });
        y = compactSwitch(columns.right(), y, t("arena.target_leaves"), a.resetWhenTargetLeaves, b -> {
            a.resetWhenTargetLeaves = !a.resetWhenTargetLeaves;
            rebuild();
        });
        labelLimited(columns.right().x(), y + 8, columns.right().width(), t("arena.help"),
                BattleworkEditorUi.secondary());
    }

    /**
     * Re-runs the screen's init so that every control is recreated from the current document and
     * editor state.
     */
    private void rebuild() {
        init();
    }

    /**
     * Capture and focus are cleared before removal so that no removed widget keeps receiving drag,
     * release or key input. The copy avoids changing children while iterating over it.
     */
    private void clearEditorWidgets() {
        pointerCapture = null;
        invoke(this, "setFocused", "setFocused", new Class<?>[]{GuiEventListener.class}, new Object[]{null});
        for (GuiEventListener child : List.copyOf(super.children())) removeWidget(child);
    }

    private GuiEventListener pointerCapture;

    /**
     * Offers the click to each child in order until one accepts it. Widgets with a clip region
     * accept clicks only inside the clip. A click handler may rebuild the screen, so focus and
     * left-button capture are set only when the widget is still a child afterwards.
     */
    private boolean dispatchClick(double x, double y, int button) {
        pointerCapture = null;
        for (GuiEventListener child : List.copyOf(super.children())) {
            LabelRegion region = labelClips.get(child);
            if (region != null && !region.clip.contains(x, y)) continue;
            if (!DrmInput.mouseClicked(child, x, y, button)) continue;
            if ((child instanceof EditBox || child instanceof BattleworkCommandTextBox)
                    && super.children().contains(child)) invoke(this, "setFocused", "setFocused", new Class<?>[]{GuiEventListener.class}, child);
            if (button == 0 && super.children().contains(child)) pointerCapture = child;
            return true;
        }
        return false;
    }

    /**
     * Release goes only to the widget captured by the last left click. Releasing another button
     * leaves the capture in place.
     */
    private boolean dispatchRelease(double x, double y, int button) {
        GuiEventListener child = pointerCapture;
        if (button == 0) pointerCapture = null;
        return child != null && DrmInput.mouseReleased(child, x, y, button);
    }

    private boolean dispatchMouseDragged(double x, double y, int button, double dragX, double dragY) {
        return pointerCapture != null && DrmInput.mouseDragged(pointerCapture, x, y, button, dragX, dragY);
    }

    /**
     * Tries each name in turn through reflection and returns the first successful result. It
     * returns null when every lookup or call throws a ReflectiveOperationException.
     */
    private static Object invoke(Object target, String mapped, String named, Class<?>[] types, Object... args) {
        for (String name : new String[]{mapped, named}) try {
            return ReflectionAccess.getMethod(target.getClass(), name, types).invoke(target, args);
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    private static boolean invokeBoolean(Object target, String mapped, String named, Class<?>[] types, Object... args) {
        Object result = invoke(target, mapped, named, types, args);
        // Returns true only when the call returned Boolean.TRUE. A null result or any non-Boolean
        // result counts as false.
        return result instanceof Boolean value && value;
    }

    private static void playDrmButtonClick(SoundManager soundManager) {
        DrmUiFeedback.click();
    }

    private BattleworkEditorLayout layout() {
        BattleworkEditorLayout bounds = new BattleworkEditorLayout(editorWidth(), editorHeight(), panels,
                particleMode, trackControlWidths());
        // Tab 0 uses the layout's pattern-editor view, and every other tab uses the full layout.
        return tab == 0 ? bounds.patternEditorView() : bounds;
    }

    private double renderScale() {
        // Scale is computed against a 960 by 540 reference. A minimum of 1 keeps a zero-sized
        // window from feeding zero dimensions.
        return EditorViewport.scale(Math.max(1, width), Math.max(1, height), 960, 540,
                Minecraft.getInstance().getWindow().getGuiScale());
    }

    private int editorWidth() {
        // Logical width is the screen width divided by the scale, floored at 960. For example, a
        // width of 2400 at a scale of 2 gives 1200, while 1600 at 2 gives 800, which is raised to
        // 960.
        return Math.max(960, (int) Math.round(Math.max(1, width) / renderScale()));
    }

    private int editorHeight() {
        return Math.max(540, (int) Math.round(Math.max(1, height) / renderScale()));
    }

    private static boolean inside(double x, double y, int rx, int ry, int rw, int rh) {
        // The rectangle is half-open: the left and top edges count as inside, and the right and
        // bottom edges do not.
        return x >= rx && y >= ry && x < rx + rw && y < ry + rh;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String cycle(String[] values, String current) {
        // Returns the value after current, wrapping to the start, and returns the first value when
        // current is not found. With {"a","b","c"}, "c" gives "a". An empty array throws.
        for (int i = 0; i < values.length; i++) if (values[i].equals(current)) return values[(i + 1) % values.length];
        return values[0];
    }

    private static String compact(double value) {
        // Whole numbers print as integers. Other values are formatted to three decimals, with
        // trailing zeros and a bare dot trimmed: 1.5 becomes "1.500" and then "1.5", and 0.0004
        // becomes "0.000", then "0.", then "0".
        return Math.rint(value) == value ? Integer.toString((int) value)
                : String.format(java.util.Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String t(String suffix, Object... args) {
        // All editor text keys share the "editor.lorvifen_battleworks." prefix, and args fill the
        // translation's placeholders.
        return I18n.get("editor.lorvifen_battleworks." + suffix, args);
    }

    private enum ButtonVisual {
        ARROW, TOPBAR, NORMAL, CHOICE, TAB, LIST, LIST_ACTION, SWITCH, INDEX
    }

    private record StyledButton(Button button, int x, int y, int width, int height, String label,
            ButtonVisual visual, boolean active, DrmUiSkinRenderer.ToolbarIcon icon) {
    }

    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    private record CommandFieldStyle(BattleworkCommandTextBox box, int x, int y, int width, int height) {
    }

    private record FieldSnapshot(int x, int y, int width, int height, String value) {
    }

    /**
     * The five-argument constructor gives an empty key, so timeField never rewrites that label.
     */
    private record Label(int x, int y, int maxWidth, String text, int color, String key) {
        Label(int x, int y, int maxWidth, String text, int color) {
            this(x, y, maxWidth, text, color, "");
        }
    }

    private record SectionRule(int x, int y, int width) {
    }

    /**
     * A clickable area that draws nothing and plays the editor's click feedback instead of the
     * vanilla sound. getRectangle reports its current position and size.
     */
    private static final class InvisibleButton extends Button {
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        InvisibleButton(int x, int y, int width, int height, OnPress press) {
            super(x, y, width, height, CnpcIronsText.literal(""), press, Button.DEFAULT_NARRATION);
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override protected void extractContents(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
        @Override public void playDownSound(net.minecraft.client.sounds.SoundManager soundManager) { playDrmButtonClick(soundManager); }
        public net.minecraft.client.gui.navigation.ScreenRectangle getRectangle() {
            return new net.minecraft.client.gui.navigation.ScreenRectangle(getX(), getY(), getWidth(), getHeight());
        }
    }

    private void openDropdownPicker(String title, List<BattleworkChoicePicker.Choice> choices, Consumer<String> selected) {
        openDropdownPicker(title, choices, "", selected);
    }

    /**
     * First tries the compact choice menu. That path rebuilds after each selection. When
     * EditorChoiceMenu.open returns false, the full picker opens instead, and selected is passed
     * to it unchanged.
     */
    private void openDropdownPicker(String title, List<BattleworkChoicePicker.Choice> choices, String current,
            Consumer<String> selected) {
        if (!EditorChoiceMenu.open(this, font, choices.stream()
                .map(choice -> new EditorChoiceMenu.Option(choice.id(), choice.label())).toList(),
                current, editorWidth(), editorHeight(), renderScale(), id -> {
                    selected.accept(id);
                    rebuild();
                }))
            openPicker(title, choices, selected);
    }

    private void chooseCycle(String[] values, String current, String prefix, Consumer<String> chosen) {
        // Labels are translated as prefix + id unless the prefix is empty, in which case the raw
        // id is shown. The open result is ignored, so there is no fallback picker, and chosen runs
        // without a rebuild.
        EditorChoiceMenu.open(this, font, java.util.Arrays.stream(values)
                .map(id -> new EditorChoiceMenu.Option(id, prefix.isEmpty() ? id : t(prefix + id))).toList(),
                current, editorWidth(), editorHeight(), renderScale(), chosen);
    }

    private Button addChoice(int x, int y, int w, String label, Button.OnPress press) {
        // Choice buttons use the CHOICE visual, with the active flag off and no icon.
        return addStyled(x, y, w, label, ButtonVisual.CHOICE, false, null, press);
    }
}
