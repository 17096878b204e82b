/*
 * Builds an editor screen for one entity's battlework document and its particle effects. Every
 * control is an invisible button or text field, and its position, size and visual kind are
 * recorded in lists because the buttons draw nothing themselves. Builder helpers each register a
 * widget together with its record and return the next free y, so callers can stack rows. Network
 * replies arrive through receiveBoundPath and receiveTransferResult, which update loadedPath and
 * status and then call rebuild. In particle mode, a save reply is matched against the pending path
 * before the commit callback runs.
 */
package net.lorvifen.cnpcirons.battleworks.client;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.battleworks.BattleworkAnimationPolicy;
import net.lorvifen.cnpcirons.battleworks.BattleworkDocument;
import net.lorvifen.cnpcirons.battleworks.BattleworkNetwork;
import net.lorvifen.cnpcirons.battleworks.ParticleDocument;
import net.lorvifen.cnpcirons.battleworks.ParticleFiles;
import net.lorvifen.cnpcirons.battleworks.ParticleTypes;
import net.lorvifen.cnpcirons.client.EditorChoiceMenu;
import net.lorvifen.cnpcirons.foundation.LorvifenGameEditorText;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.EditorAccess;
import net.lorvifen.cnpcirons.foundation.client.EditorTextField;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;

public final class BattleworkEditorScreen extends DrmScreen {
    /**
     * Source of the effect that saveParticle builds from the current document.
     */
    private final BattleworkParticleWorkspace particles = new BattleworkParticleWorkspace();

    /**
     * Replies carrying a different non-negative targetId are ignored.
     */
    private final int entityId;
    /**
     * Decides whether receiveTransferResult handles document replies or particle replies.
     */
    private boolean particleMode;
    /**
     * Receives the saved particle path after a matching save succeeds; it may be null.
     */
    private Consumer<String> particleCommit;
    /**
     * Non-blank while a particle load is outstanding; saveParticle refuses to save in that state.
     * A failed particle_data reply for this same path clears it.
     */
    private String requestedParticlePath = "";
    /**
     * Reference of the last particle save that was sent. Save replies for any other path are
     * ignored, and a matching reply resets it to empty.
     */
    private String pendingParticleSave = "";
    private BattleworkDocument document;
    private String loadedPath;
    /**
     * In completeLabelFlow, 0 selects the pattern editor view, 2 selects the manager view, and any
     * other value uses the full layout.
     */
    private int tab;
    private String status = "";
    /**
     * Set by activateForm; field falls back to the inspector form while this is null.
     */
    private BattleworkEditorLayout.Form activeForm;
    /**
     * Each record holds the geometry and visual state of a widget added through addStyled, kept
     * apart from the Button itself.
     */
    private final List<StyledButton> buttons = new ArrayList<>();
    private final List<FieldStyle> fields = new ArrayList<>();
    private final List<CommandFieldStyle> commandFields = new ArrayList<>();
    private final List<Label> labels = new ArrayList<>();
    private final List<SectionRule> sectionRules = new ArrayList<>();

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

    private record StyledButton(Button button, int x, int y, int width, int height, String label, ButtonVisual visual, boolean active, DrmUiSkinRenderer.ToolbarIcon icon) {
    }

    private record FieldStyle(EditBox box, int x, int y, int width, int height) {
    }

    private record CommandFieldStyle(BattleworkCommandTextBox box, int x, int y, int width, int height) {
    }

    /**
     * The short constructor fills key with an empty string.
     */
    private record Label(int x, int y, int maxWidth, String text, int color, String key) {

        Label(int x, int y, int maxWidth, String text, int color) {
            this(x, y, maxWidth, text, color, "");
        }
    }

    private record SectionRule(int x, int y, int width) {
    }

    /**
     * Clickable area that draws nothing, because extractContents is empty; it still plays the
     * shared click sound.
     */
    private static final class InvisibleButton extends Button {

        private final int x;

        private final int y;

        private final int width;

        private final int height;

        InvisibleButton(int x, int y, int width, int height, Button.OnPress press) {
            super(x, y, width, height, CnpcIronsText.literal(""), press, Button.DEFAULT_NARRATION);
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        }

        public void playDownSound(SoundManager soundManager) {
            BattleworkEditorScreen.playDrmButtonClick(soundManager);
        }

        /**
         * Built from the current getters, so the rectangle follows the widget if it is moved after
         * construction.
         */
        public ScreenRectangle getRectangle() {
            return new ScreenRectangle(getX(), getY(), getWidth(), getHeight());
        }
    }

    /**
     * Status is set to the loading text instead of saving while a particle load is pending. Any
     * RuntimeException becomes an error status, which carries a leading "!".
     */
    private void saveParticle(String path) {
        try {
            if (!requestedParticlePath.isBlank()) {
                status = t("status.loading");
                return;
            }
            // Recorded before sending, so that the reply can be matched against it in
            // receiveTransferResult.
            pendingParticleSave = ParticleFiles.reference(path);
            BattleworkNetwork.saveParticle(pendingParticleSave, ParticleDocument.of(particles.effect(document)));
            status = t("particle_maker.saving");
        } catch (RuntimeException e) {
            status = "!" + e.getMessage();
        }
    }

    /**
     * A null path is stored as an empty string; calls for other entities are ignored.
     */
    public void receiveBoundPath(int targetId, String path) {
        if (this.entityId == targetId)
            this.loadedPath = path == null ? "" : path;
    }

    public void receiveTransferResult(String operation, int targetId, String path, boolean success, String message) {
        // Operations that neither start with particle_ nor equal save_particle are treated as
        // document operations.
        if (!operation.startsWith("particle_") && !"save_particle".equals(operation)) {
            // A tools_request only reports failure and returns without calling rebuild.
            if ("tools_request".equals(operation)) {
                if (!success)
                    this.status = "!" + t("tools.request_failed") + ": " + message;
                return;
            }
            if (particleMode)
                return;
            // A negative targetId is accepted whatever this screen's entityId is.
            if (targetId >= 0 && this.entityId != targetId)
                return;
            if (success) {
                // On success, loadedPath changes only when the reply names a non-blank path. The
                // status shows the warning count from validating the current document.
                if (path != null && !path.isBlank())
                    this.loadedPath = path;
                this.status = t("status.saved", this.document.validate().warningCount());
            } else {
                // A failure without a message falls back to the generic load-failed text.
                String detail = (message == null || message.isBlank()) ? t("status.load_failed") : message;
                this.status = "!" + detail;
            }
            rebuild();
            return;
        }
        // Outside particle mode, particle replies only surface failures and never call rebuild.
        if (!particleMode) {
            if (!success)
                this.status = "!" + message;
            return;
        }
        // Save replies for a path other than the pending one are dropped, so an older save cannot
        // overwrite state.
        if ("save_particle".equals(operation) && !path.equals(pendingParticleSave))
            return;
        if ("save_particle".equals(operation))
            pendingParticleSave = "";
        // A failed load of the requested path clears both paths, which lets saving go ahead again.
        if (!success && "particle_data".equals(operation) && path.equals(requestedParticlePath)) {
            requestedParticlePath = "";
            loadedPath = "";
        }
        if (success && "save_particle".equals(operation)) {
            loadedPath = path;
            if (particleCommit != null)
                particleCommit.accept(path);
        }
        status = success ? t("particle_maker.saved") : "!" + message;
        rebuild();
    }

    private void openEditors() {
        EditorAccess.openSelector(this, this.entityId);
    }

    /**
     * Tab width is shared evenly and clamped to 34..112. For example, an inspector 300 wide gives
     * 280 available; three pages give (280 - 6) / 3 = 91. Each tab calls setter and then rebuild.
     */
    private void pageButtons(BattleworkEditorLayout l, String[] pages, int selected, Consumer<Integer> setter) {
        int gap = 3;
        int available = l.inspector.width() - 20;
        int width = Math.max(34, Math.min(112, (available - gap * (pages.length - 1)) / pages.length));
        int x = l.inspector.x() + 10;
        for (int i = 0; i < pages.length; i++) {
            int index = i;
            addTab(x, l.inspector.y() + 30, width, t("page." + pages[i]), selected == i, b -> {
                setter.accept(Integer.valueOf(index));
                rebuild();
            });
            x += width + gap;
        }
    }

    /**
     * Same as pageButtons with wider margins and a minimum of 42. For example, an inspector 300
     * wide with two pages gives (276 - 4) / 2 = 138, which is clamped to 112. The next row starts
     * 26 below y.
     */
    private int subPageButtons(BattleworkEditorLayout l, int y, String[] pages, int selected, Consumer<Integer> setter) {
        int gap = 4;
        int available = l.inspector.width() - 24;
        int width = Math.max(42, Math.min(112, (available - gap * (pages.length - 1)) / pages.length));
        int x = l.inspector.x() + 12;
        for (int i = 0; i < pages.length; i++) {
            int index = i;
            addTab(x, y, width, t("subpage." + pages[i]), selected == i, b -> {
                setter.accept(Integer.valueOf(index));
                rebuild();
            });
            x += width + gap;
        }
        return y + 26;
    }

    /**
     * The heading sits at y + 2, the rule at y + 16, and the following row starts at y + 22.
     */
    private int section(BattleworkEditorLayout l, int y, String key) {
        labelLimited(l.inspector.x() + 12, y + 2, l.inspector.width() - 24, t("section." + key), BattleworkEditorUi.secondary());
        sectionRules.add(new SectionRule(l.inspector.x() + 12, y + 16, l.inspector.width() - 24));
        return y + 22;
    }

    private BattleworkEditorLayout.Form activateForm(BattleworkEditorLayout.Rect bounds) {
        this.activeForm = BattleworkEditorLayout.formFor(bounds);
        return this.activeForm;
    }

    /**
     * Same spacing as section, but placed within the given column bounds rather than the
     * inspector.
     */
    private int columnSection(BattleworkEditorLayout.Rect bounds, int y, String key) {
        labelLimited(bounds.x(), y + 2, bounds.width(), t("section." + key), BattleworkEditorUi.secondary());
        sectionRules.add(new SectionRule(bounds.x(), y + 16, bounds.width()));
        return y + 22;
    }

    /**
     * The styled record keeps an empty label, so the switch shows no text. The button message
     * carries the label instead. The returned y advances by 24.
     */
    private int compactSwitch(BattleworkEditorLayout.Rect bounds, int y, String label, boolean active, Button.OnPress press) {
        BattleworkEditorLayout.Form form = BattleworkEditorLayout.formFor(bounds);
        labelLimited(form.labelX(), y + 5, form.labelTextWidth(), label, BattleworkEditorUi.primary());
        addStyled(form.controlX() - 2, y, 34, "", ButtonVisual.SWITCH, active, null, press)
                .setMessage(LorvifenGameEditorText.literal(label));
        return y + 24;
    }

    /**
     * Returns an empty list for ids without suggested options. Block-based ids offer every block
     * registry key that is valid for the id, and minecraft:item offers item keys; both are sorted
     * by their string form.
     */
    private List<BattleworkChoicePicker.Choice> particleOptionChoices(String particleId, String current) {
        String id = particleId == null ? "" : particleId.trim();
        List<BattleworkChoicePicker.Choice> choices = new ArrayList<>();
        if (!ParticleTypes.hasSuggestedOptions(id))
            return choices;
        if (id.equals("minecraft:block") || id.equals("minecraft:block_marker") || id.equals("minecraft:falling_dust")) {
            BuiltInRegistries.BLOCK.keySet().stream()
                    .filter(block -> ParticleTypes.isValid(id, block.toString()))
                    .sorted(Comparator.comparing(Object::toString))
                    .forEach(block -> choices.add(new BattleworkChoicePicker.Choice(
                            block.toString(), block.getPath(), block.getNamespace(),
                            t("particle_maker.option_help.block", block.toString()))));
        } else if (id.equals("minecraft:item")) {
            BuiltInRegistries.ITEM.keySet().stream()
                    .filter(item -> ParticleTypes.isValid(id, item.toString()))
                    .sorted(Comparator.comparing(Object::toString))
                    .forEach(item -> choices.add(new BattleworkChoicePicker.Choice(
                            item.toString(), item.getPath(), item.getNamespace(),
                            t("particle_maker.option_help.item", item.toString()))));
        } else {
            // Other ids use fixed candidate strings. Each candidate is kept only if
            // ParticleTypes.isValid accepts it.
            List<String> candidates = id.equals("minecraft:dust") ? List.of("1 1 1 1", "1 0.2 0.1 1",
                    "0.2 0.5 1 1", "0.2 1 0.35 1", "0.7 0.2 1 1")
                    : id.equals("minecraft:dust_color_transition") ? List.of("1 0.2 0.1 1 0.1 0.3 1",
                    "0.2 0.5 1 1 1 1 1", "0.7 0.2 1 1 1 0.7 0.1")
                    : id.equals("minecraft:sculk_charge") || id.equals("minecraft:shriek") ? List.of("0", "5", "10", "20")
                    : List.of();
            // A current value that is not among the candidates goes first. List.of is immutable,
            // so the list is copied before the insert.
            if (current != null && !current.isBlank() && !candidates.contains(current)) {
                candidates = new ArrayList<>(candidates);
                candidates.add(0, current);
            }
            for (String value : candidates)
                if (ParticleTypes.isValid(id, value)) {
                    // A blank value is shown with the no-options label instead of an empty entry.
                    String label = value.isBlank() ? t("particle_maker.no_options") : value;
                    choices.add(new BattleworkChoicePicker.Choice(
                            value, label, "", t("particle_maker.option_help.value", id, label)));
                }
        }
        return choices;
    }

    /**
     * Row width is capped at 280, and the centre index is at least 52 wide. For example, bounds
     * 200 wide give 200 - 64 - 8 = 128, while bounds 100 wide clamp to 52. The centre button does
     * nothing when pressed.
     */
    private int columnNavigationRow(BattleworkEditorLayout.Rect bounds, int y, String text,
                                    Button.OnPress previous, Button.OnPress next) {
        int width = Math.min(280, bounds.width());
        int arrow = 32;
        int gap = 4;
        int centerWidth = Math.max(52, width - arrow * 2 - gap * 2);
        addButton(bounds.x(), y, arrow, "<", previous);
        addIndex(bounds.x() + arrow + gap, y, centerWidth, text, b -> {
        });
        addButton(bounds.x() + arrow + gap + centerWidth + gap, y, arrow, ">", next);
        return y + 24;
    }

    /**
     * The centre width is the inspector width minus 112. For example, a width of 300 gives 188,
     * which places the right arrow at x + 236. addButton may still narrow the arrows to fit their
     * labels.
     */
    private int navigationRow(BattleworkEditorLayout l, int y, String text, Button.OnPress previous, Button.OnPress next) {
        int x = l.inspector.x() + 12;
        int centerWidth = l.inspector.width() - 112;
        addButton(x, y, 40, "<", previous);
        addIndex(x + 44, y, centerWidth, text, b -> {
        });
        addButton(x + 48 + centerWidth, y, 40, ">", next);
        return y + 24;
    }

    /**
     * Drops everything up to and including the first colon, so "mod:slash" becomes "slash". Null
     * becomes an empty string, and a value without a colon is returned as is.
     */
    private static String shortAction(String value) {
        String clean = value == null ? "" : value;
        int colon = clean.indexOf(':');
        return colon >= 0 ? clean.substring(colon + 1) : clean;
    }

    private static String animationProviderLabel(String provider) {
        return t("animation.provider." + BattleworkAnimationPolicy.normalizeProvider(provider));
    }

    /**
     * An unconfigured animation shows the none label. The animation id is appended after " · "
     * only for providers that require one.
     */
    private static String animationSummary(BattleworkDocument.Animation animation) {
        if (!BattleworkAnimationPolicy.isConfigured(animation))
            return t("animation.provider.none");
        String provider = animationProviderLabel(animation.provider);
        return BattleworkAnimationPolicy.requiresAnimationId(animation.provider)
                ? provider + " · " + animation.id
                : provider;
    }

    /**
     * Expands each hitbox action's repeats into ticks, at + repeat * interval. Expansion stops
     * past the stage length or after the first repeat when interval is not positive. For example,
     * at=5, interval=10, count=3, ticks=20 yields 5t and 15t, then 25 exceeds 20. The list is
     * capped at six entries.
     */
    private static String mappedHitboxSummary(BattleworkDocument.Stage stage) {
        List<String> mappings = new ArrayList<>();
        if (stage != null && stage.events != null) {
            for (BattleworkDocument.TimelineEvent event : stage.events) {
                if (event == null || event.actions == null)
                    continue;
                for (BattleworkDocument.Action action : event.actions) {
                    if (action == null || !"lorvifen_battleworks:hitbox".equals(action.type))
                        continue;
                    // count is raised to at least 1, and interval and at are clamped at 0, so bad
                    // event values still produce a sensible tick.
                    int count = Math.max(1, event.count);
                    int interval = Math.max(0, event.interval);
                    for (int repeat = 0; repeat < count; repeat++) {
                        if (repeat > 0 && interval <= 0)
                            break;
                        int tick = Math.max(0, event.at) + repeat * interval;
                        if (tick > Math.max(0, stage.ticks))
                            break;
                        mappings.add(action.text("hitboxId", "?") + " @" + tick + "t");
                        if (mappings.size() >= 6)
                            break;
                    }
                    if (mappings.size() >= 6)
                        break;
                }
                if (mappings.size() >= 6)
                    break;
            }
        }
        return mappings.isEmpty() ? t("animation.hitbox_mapping_none")
                : t("animation.hitbox_mapping", String.join(", ", mappings));
    }

    /**
     * The label width is limited by the gap before the field. For example, labelX 10, x 70 and a
     * form label width of 80 give min(80, 70 - 10 - 8) = 52. The next y adds the form's row
     * height.
     */
    private int field(String key, String label, int x, int y, int width, String value, int max, Consumer<String> responder) {
        BattleworkEditorLayout.Form form = this.activeForm == null ? layout().inspectorForm() : this.activeForm;
        int labelWidth = Math.max(1, Math.min(form.labelTextWidth(), x - form.labelX() - 8));
        labelLimited(form.labelX(), y + 6, labelWidth, label, BattleworkEditorUi.primary());
        addField(key, x, y, BattleworkEditorLayout.boundedFieldWidth(width, max), value, max, responder);
        return y + form.rowHeight();
    }

    /**
     * Text that does not parse is silently skipped, so the responder keeps its last accepted
     * value; input is limited to 24 characters.
     */
    private int numberField(String key, String label, int x, int y, int width, double value, Consumer<Double> responder) {
        return field(key, label, x, y, width, compact(value), 24, text -> {
            try {
                responder.accept(Double.valueOf(Double.parseDouble(text.trim())));
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Same pattern as numberField, with integer parsing and a limit of 16 characters.
     */
    private int intField(String key, String label, int x, int y, int width, int value, Consumer<Integer> responder) {
        return field(key, label, x, y, width, Integer.toString(value), 16, text -> {
            try {
                responder.accept(Integer.valueOf(Integer.parseInt(text.trim())));
            } catch (RuntimeException ignored) {
            }
        });
    }

    /**
     * Every field is at least 24 wide and 20 high. The max length is at least 1, and a null value
     * is shown as empty. Each setter is applied through invoke by name and parameter types.
     */
    private EditBox addField(String key, int x, int y, int width, String value, int max, Consumer<String> responder) {
        EditBox box = new EditorTextField(this.font, x, y, Math.max(24, width), 20, CnpcIronsText.literal(key));
        invoke(box, "setBordered", "setBordered", new Class[]{boolean.class}, Boolean.valueOf(false));
        invoke(box, "setMaxLength", "setMaxLength", new Class[]{int.class}, Integer.valueOf(Math.max(1, max)));
        invoke(box, "setValue", "setValue", new Class[]{String.class}, (value == null) ? "" : value);
        invoke(box, "setResponder", "setResponder", new Class[]{Consumer.class}, responder);
        this.fields.add(new FieldStyle(box, x, y, Math.max(24, width), 20));
        return (EditBox) addRenderableWidget(box);
    }

    /**
     * The text box sits 2 pixels inside the recorded rectangle on every side, and its value is
     * limited to 2048 characters.
     */
    private void addCommandField(int x, int y, int width, int height, String value, Consumer<String> responder) {
        BattleworkCommandTextBox box = new BattleworkCommandTextBox(this.font, x + 2, y + 2, width - 4, height - 4);
        invoke(box, "setCharacterLimit", "setCharacterLimit", new Class[]{int.class}, Integer.valueOf(2048));
        invoke(box, "setValue", "setValue", new Class[]{String.class}, value);
        invoke(box, "setValueListener", "setValueListener", new Class[]{Consumer.class}, responder);
        this.commandFields.add(new CommandFieldStyle(box, x, y, width, height));
        addRenderableWidget(box);
    }

    /**
     * Toolbar buttons are fixed at y 16 with width 20, and only they carry an icon.
     */
    private Button addToolbar(int x, DrmUiSkinRenderer.ToolbarIcon icon, String label, Button.OnPress press) {
        return addStyled(x, 16, 20, label, ButtonVisual.TOPBAR, false, icon, press);
    }

    /**
     * The width passes through EditorControlStyle.actionWidth and compactButtonWidth here, and
     * then through actionWidth again inside addStyled.
     */
    private Button addButton(int x, int y, int width, String label, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        return addStyled(x, y, compactButtonWidth(width, label), label, ButtonVisual.NORMAL, false, null, press);
    }

    /**
     * Aims for text width plus 20, held between 48 and 260, but never more than the available
     * width and never less than 1. For example, text 30 wide in 40 available gives min(40, 50) =
     * 40.
     */
    private int compactButtonWidth(int availableWidth, String label) {
        return Math.max(1, Math.min(availableWidth, Math.min(260, Math.max(48, this.font.width(label) + 20))));
    }

    private Button addTab(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        return addStyled(x, y, width, label, ButtonVisual.TAB, active, null, press);
    }

    private Button addListAction(int x, int y, int width, String label, Button.OnPress press) {
        return addStyled(x, y, width, label, ButtonVisual.LIST_ACTION, false, null, press);
    }

    private Button addListChoice(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        return addStyled(x, y, width, label, ButtonVisual.LIST, active, null, press);
    }

    /**
     * Same as compactSwitch, but it always uses the inspector form and returns the button.
     */
    private Button addSwitch(int x, int y, int width, String label, boolean active, Button.OnPress press) {
        BattleworkEditorLayout.Form form = layout().inspectorForm();
        labelLimited(form.labelX(), y + 5, form.labelTextWidth(), label, BattleworkEditorUi.primary());
        Button control = addStyled(form.controlX() - 2, y, 34, "", ButtonVisual.SWITCH, active, null, press);
        control.setMessage(LorvifenGameEditorText.literal(label));
        return control;
    }

    /**
     * Index buttons are always recorded as active.
     */
    private Button addIndex(int x, int y, int width, String label, Button.OnPress press) {
        return addStyled(x, y, width, label, ButtonVisual.INDEX, true, null, press);
    }

    /**
     * Width is at least 20, and height is always 20. The press action is wrapped by
     * EditorChoiceMenu.action. The message is first set from the label's description, then
     * replaced by the plain label unless EditorControlStyle.isFind matches it.
     */
    private Button addStyled(int x, int y, int width, String label, ButtonVisual visual, boolean active, DrmUiSkinRenderer.ToolbarIcon icon, Button.OnPress press) {
        width = EditorControlStyle.actionWidth(label, width);
        int safeWidth = Math.max(20, width);
        int height = 20;
        Button button = addRenderableWidget(new InvisibleButton(x, y, safeWidth, height,
                EditorChoiceMenu.action(press)));
        button.setMessage(LorvifenGameEditorText.literal(EditorControlStyle.description(label)));
        if (!EditorControlStyle.isFind(label))
            button.setMessage(CnpcIronsText.literal(label));
        this.buttons.add(new StyledButton(button, x, y, safeWidth, height, label, visual, active, icon));
        return button;
    }

    /**
     * Has no bottom bound, so any point below the region's top that lies within its columns
     * counts.
     */
    private boolean inLabelRegion(int x, int y, BattleworkEditorLayout.Rect r) {
        return x >= r.x() && x < r.right() && y >= r.y();
    }

    /**
     * For each panel that is not collapsed, the region is inset 4 on each side and starts 26 below
     * the panel top. Its height is reduced by 34, and both dimensions are kept at least 1. It is
     * passed on with the header height measured for that panel.
     */
    private void completeLabelFlow(BattleworkEditorLayout original) {
        BattleworkEditorLayout l = tab == 0 ? original.patternEditorView()
                : tab == 2 ? original.managerEditorView() : original;
        if (!l.listCollapsed)
            flowLabelRegion("list", new BattleworkEditorLayout.Rect(l.list.x() + 4, l.list.y() + 26,
                    Math.max(1, l.list.width() - 8), Math.max(1, l.list.height() - 34)), measureLabelHeader(l.list));
        if (!l.inspectorCollapsed)
            flowLabelRegion("inspector", new BattleworkEditorLayout.Rect(l.inspector.x() + 4, l.inspector.y() + 26,
                    Math.max(1, l.inspector.width() - 8), Math.max(1, l.inspector.height() - 34)), measureLabelHeader(l.inspector));
    }

    /**
     * Labels in the panel's top 26 pixels are narrowed to leave 28 pixels on the right. The result
     * is how far the tallest such label reaches beyond 26. For example, a label at y + 4 that is 9
     * high ends at 4 - 3 + 9 + 8 = 18, giving 0; at 27 high it gives 36 - 26 = 10.
     */
    private int measureLabelHeader(BattleworkEditorLayout.Rect panel) {
        int end = 26;
        for (int i = 0; i < this.labels.size(); i++) {
            Label label = this.labels.get(i);
            if (label.x >= panel.x() && label.x < panel.right() && label.y >= panel.y() && label.y < panel.y() + 26) {
                int width = Math.max(1, Math.min(label.maxWidth, panel.right() - label.x - 28));
                this.labels.set(i, new Label(label.x, label.y, width, label.text, label.color, label.key));
                end = Math.max(end, label.y - panel.y() - 3 + BattleworkEditorUi.height(this.font, label.text, width) + 8);
            }
        }
        return Math.max(0, end - 26);
    }

    /**
     * Ids starting with assist_ also exclude the row at the footer y of a build-assist layout
     * sized to the editor.
     */
    private boolean inFlowRegion(int x, int y, BattleworkEditorLayout.Rect r, String id) {
        return inLabelRegion(x, y, r) && (!id.startsWith("assist_") || y != new BattleworkBuildAssistLayout(editorWidth(), editorHeight()).footerY);
    }
}
