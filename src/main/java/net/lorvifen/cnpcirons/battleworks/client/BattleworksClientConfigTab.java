/*
 * Builds a four-page settings tab that edits a draft copy of the client's Battleworks config plus
 * two global rule switches, magic parry and lock-on, held in the parry and lock fields. Each init
 * lays out the page tabs and the current page's controls, recording label text as Paint entries
 * that render draws later. Text fields keep the raw strings the user typed, and apply parses them
 * into the draft. apply then saves the client config and either writes the two rules locally when
 * there is no server connection or sends them to the server. After a send, render watches for the
 * server's values to match before it reports success.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import net.lorvifen.cnpcirons.CnpcIronsNetwork;
import net.lorvifen.cnpcirons.CnpcIronsSpellBridgeMod;
import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.MobEditorGlobalRules;
import net.lorvifen.cnpcirons.battleworks.LockMarkerStyle;
import net.lorvifen.cnpcirons.foundation.api.client.LorvifenConfigTab;
import net.lorvifen.cnpcirons.foundation.api.client.LorvifenConfigTabContext;
import net.lorvifen.cnpcirons.foundation.api.client.LorvifenRpgMakerClientApi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorLabelUi;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.StandaloneConfigScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * Registered with the client API through register() and also usable as a standalone screen through
 * openScreen(); the factory create() supplies fresh instances for both.
 */
public final class BattleworksClientConfigTab implements LorvifenConfigTab {
    /**
     * Guards register() so the tab is added to the client API only once.
     */
    private static boolean registered;
    private static final String[] PAGES = {"combat", "marker", "trails", "audio"};
    /**
     * Starts on the marker page when built by the registry factory; openScreen switches to the
     * combat page instead.
     */
    private int page = 1;

/**
 * Mutable working copy of the client config; controls write into it directly, and discard swaps in
 * a fresh copy.
 */
private BattleworksClientConfig.Draft draft = BattleworksClientConfig.draft();
/**
 * Snapshot of the global rules taken at construction; apply compares these with the live rule
 * values to decide whether anything needs saving or sending.
 */
private boolean parry = MobEditorGlobalRules.isMagicParryEnabled();
private boolean lock = MobEditorGlobalRules.isLockOnEnabled();
/**
 * Set after rules are sent to the server; render clears it once the live rules match parry and
 * lock.
 */
private boolean awaitingServer;
    /**
     * Numeric settings are kept as the exact text typed and parsed only in apply, so partial input
     * such as an empty field can sit in the box without error.
     */
    private String range = number(draft.lockRange);
    private String cone = number(draft.lockConeDegrees);
    private String duration = Integer.toString(draft.trailDurationMs);
    private String width = Integer.toString(draft.trailWidth);
    /**
     * The marker scale is edited as a whole percentage, so a scale of 1.25 shows as "125".
     */
    private String markerSize = Integer.toString((int) Math.round(draft.lockMarkerScale * 100.0D));
    /**
     * Only created on the trails page; render updates their active state every frame from the
     * typed width.
     */
    private Button widthUp;
    private Button widthDown;
    private final List<Paint> paints = new ArrayList<>();
    /**
     * Screen rectangle for the trail preview; a width of 0 means the current page has no preview
     * to draw.
     */
    private int previewX;
    private int previewY;
    private int previewW;
    private int previewH;

    BattleworksClientConfigTab() {
    }

    /**
     * Opens the tab as its own screen, starting on the combat page, with parent as the screen to
     * return to.
     */
    public static Screen openScreen(Screen parent) {
        BattleworksClientConfigTab tab = create();
        tab.page = 0;
        return new StandaloneConfigScreen(parent, tab);
    }

    /**
     * Reloads the offline rule file before construction so the parry and lock field initializers
     * read current values.
     */
    private static BattleworksClientConfigTab create() {
        if (editingLocalRules()) {
            MobEditorGlobalRules.load();
        }
        return new BattleworksClientConfigTab();
    }

    /**
     * No network connection means single-player or menu use, so the rules are edited locally
     * rather than on a server.
     */
    private static boolean editingLocalRules() {
        return Minecraft.getInstance().getConnection() == null;
    }

    /**
     * Synchronized together with the registered flag, so concurrent or repeated calls register the
     * tab exactly once.
     */
    static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        LorvifenRpgMakerClientApi.registerConfigTab("lorvifen_battleworks:combat", "Battleworks", 430, BattleworksClientConfigTab::create);
    }

    @Override
    public boolean hasApplyButton() {
        return true;
    }

    @Override
    public void init(LorvifenConfigTabContext c) {
        paints.clear();
        widthUp = widthDown = null;
        previewW = previewH = 0;
        int x = c.contentX(), y = c.contentY(), right = x + c.contentWidth();
        int row = 20, cursor = x;
        // Tab buttons flow left to right and wrap; each is at least 64 wide and at most the
        // content width. With a content width of 300 and three 100-wide captions, the third would
        // start at 212 and end at 312, so it moves to a new row 26 below.
        for (int i = 0; i < PAGES.length; i++) {
            int next = i;
            String caption = tr("section." + PAGES[i]);
            int w = Math.min(c.contentWidth(), Math.max(64, c.font().width(caption) + 20));
            // The cursor > x check keeps a button that is wider than the row from being wrapped
            // onto an empty row.
            if (cursor > x && cursor + w > right) {
                cursor = x;
                y += row + 6;
                row = 20;
            }
            // Uses the copy next because the loop counter i cannot be captured by the lambda.
            Button tab = c.addButton(cursor, y, w, caption, b -> { page = next; c.rebuild(); });
            row = Math.max(row, tab.getHeight());
            cursor += w + 6;
        }
        y += row + 12;
        // Each page builder returns the y just below its last control, which sets the scrollable
        // content height with an 8-pixel margin.
        int bottom = switch (page) {
            case 0 -> combat(c, x, y);
            case 1 -> marker(c, x, y);
            case 2 -> trails(c, x, y);
            default -> audio(c, x, y);
        };
        c.setContentHeight(bottom - c.contentY() + 8);
    }

/**
 * Measures wrapped text to reserve its height, at least 9 pixels even for empty text, and queues
 * it for render to draw with the same wrap width; returns the next row's y after an 8-pixel gap.
 */
private int prose(LorvifenConfigTabContext c, String value, int x, int y, int w, boolean heading) {
        int h = Math.max(9, c.font().split(Component.literal(value), Math.max(1, w)).size() * c.font().lineHeight);
        paints.add(new Paint(value, x, y, w, h, heading));
        return y + h + 8;
    }

    private int action(LorvifenConfigTabContext c, int x, int y, String value, Runnable click) {
        int w = Math.min(c.contentWidth(), Math.max(56, c.font().width(value) + 20));
        return y + c.addButton(x, y, w, value, b -> click.run()).getHeight() + 8;
    }

/**
 * Flipping the switch runs change to update the backing field, marks the tab unsaved, and rebuilds
 * so every control reads the new value.
 */
private int toggle(LorvifenConfigTabContext c, int x, int y, String key, boolean on, Runnable change) {
        return y + c.addSwitch(x, y, c.contentWidth(), tr(key), on, b -> {
            change.run();
            changed(c);
c.rebuild();
        }).getHeight() + 8;
    }

/**
 * Label on the left, 60 to 240 wide, with the field after an 8-pixel gap and sized 36 to 104 wide.
 * Edits only store the raw string and mark the tab unsaved; nothing is parsed here.
 */
private int input(LorvifenConfigTabContext c, int x, int y, String key, String value, int digits, Consumer<String> change) {
        int labelWidth = Math.min(240, Math.max(60, c.contentWidth() - 120));
        int h = Math.max(20, c.font().split(Component.literal(tr(key)), labelWidth).size() * c.font().lineHeight + 6);
        paints.add(new Paint(tr(key), x, y + 3, labelWidth, h, false));
        c.addTextField(x + labelWidth + 8, y, Math.min(104, Math.max(36, c.contentWidth() - labelWidth - 8)), value, digits, v -> { change.accept(v);
            changed(c); });
        return y + h + 8;
    }

    private int combat(LorvifenConfigTabContext c, int x, int y) {
        boolean localRules = editingLocalRules();
        // The heading and help text say whether the two toggles below change offline rules or
        // server rules.
        y = prose(c, tr(localRules ? "offline_rules_heading" : "server_heading"), x, y, c.contentWidth(), true);
        y = toggle(c, x, y, "magic_parry", parry, () -> parry = !parry);
        y = toggle(c, x, y, "lock_on", lock, () -> lock = !lock);
        y = prose(c, tr(localRules ? "offline_rules_help" : "server_help"), x, y, c.contentWidth(), false);
        y = prose(c, tr("local_heading"), x, y, c.contentWidth(), true);
        y = input(c, x, y, "range_label", range, 6, v -> range = v);
        y = input(c, x, y, "cone_label", cone, 6, v -> cone = v);
        return prose(c, tr("targeting_help"), x, y, c.contentWidth(), false);
    }

    private int marker(LorvifenConfigTabContext c, int x, int y) {
        y = prose(c, tr("choose_style"), x, y, c.contentWidth(), true);
        // Fits as many 104-pixel columns as the width allows, from 1 to 5, and splits the width
        // evenly with 6-pixel gaps. For a width of 430 that gives 4 columns of (430 - 18) / 4 =
        // 103 pixels.
        int columns = Math.max(1, Math.min(5, c.contentWidth() / 104));
        int tile = (c.contentWidth() - 6 * (columns - 1)) / columns;
        for (int start = 0; start < LockMarkerStyle.IDS.size(); start += columns) {
            int h = 54;
            for (int i = start; i < Math.min(start + columns, LockMarkerStyle.IDS.size()); i++) {
                int size = c.font().split(Component.literal(tr("style." + LockMarkerStyle.IDS.get(i))), Math.max(1, tile - 12)).size();
                // Rows are at least 54 tall and grow so that the style name, wrapped under the
                // 38-pixel preview area, still fits.
                h = Math.max(h, 38 + size * c.font().lineHeight + 6);
            }
            int rowY = y, rowH = h;
            for (int i = start; i < Math.min(start + columns, LockMarkerStyle.IDS.size()); i++) {
                String id = LockMarkerStyle.IDS.get(i);
                int tx = x + (i - start) * (tile + 6);
                c.addFrameChoice(tx, rowY, tile, rowH, tr("style." + id), () -> id.equals(draft.lockMarkerStyle), g -> {
                    var pose = g.pose();
                    pose.pushMatrix();
                    try {
                        // Draws a marker preview centred horizontally in the tile, 20 pixels down,
                        // at 0.32 scale; the try/finally restores the pose even if drawing throws.
                        pose.translate((float) (tx + tile / 2.0D), rowY + 20);
                        pose.scale(.32F, .32F);
                        LockMarkerRenderer.draw(g, 0, 0, id, draft.lockMarkerColor, previewMarkerScale(), draft.lockMarkerAnimated, seconds());
                    } finally {
                        pose.popMatrix();
                    }
                }, b -> { draft.lockMarkerStyle = id;
                    changed(c); });
            }
            y += h + 6;
        }
        y = colorRow(c, x, y, "color_label", () -> draft.lockMarkerColor, 0);
        y = toggle(c, x, y, "animation", draft.lockMarkerAnimated, () -> draft.lockMarkerAnimated = !draft.lockMarkerAnimated);
        y = input(c, x, y, "marker_size_input", markerSize, 3, v -> markerSize = v);
        // Resets the markerSize text along with the draft scale, because apply re-parses that text
        // and would otherwise overwrite the reset scale.
        return action(c, x, y, tr("reset_marker"), () -> { draft.lockMarkerStyle = "brackets";
            draft.lockMarkerScale = 1.0D;
            markerSize = "100";
            draft.lockMarkerColor = 0xFFE4D25F;
            draft.lockMarkerAnimated = false;
            changed(c); c.rebuild(); });
    }

    private int trails(LorvifenConfigTabContext c, int x, int y) {
        y = prose(c, tr("trails_heading"), x, y, c.contentWidth(), true);
        y = toggle(c, x, y, "trail", draft.trailEnabled, () -> draft.trailEnabled = !draft.trailEnabled);
        y = colorRow(c, x, y, "trail_start_label", () -> draft.trailPrimaryColor, 1);
        y = colorRow(c, x, y, "trail_end_label", () -> draft.trailSecondaryColor, 2);
        y = input(c, x, y, "duration_label", duration, 4, v -> duration = v);
        int labelWidth = Math.min(240, Math.max(60, c.contentWidth() - 120));
        // The row is at least 44 tall because the up and down arrows are stacked at y and y + 24,
        // each 20 high.
        int h = Math.max(44, c.font().split(Component.literal(tr("width_label")), labelWidth).size() * c.font().lineHeight + 6);
        paints.add(new Paint(tr("width_label"), x, y + 3, labelWidth, h, false));
        int fieldX = x + labelWidth + 8;
        c.addTextField(fieldX, y, 54, width, 2, v -> { width = v;
            changed(c); });
        widthUp = widthArrow(c, fieldX + 62, y, 1);
        widthDown = widthArrow(c, fieldX + 62, y + 24, -1);
        y += h + 8;
        y = prose(c, tr("palette_preview"), x, y, c.contentWidth(), true);
        // Only records the preview area here; render draws the gradient into it each frame.
        previewX = x;
        previewY = y;
        previewW = Math.min(360, c.contentWidth());
        previewH = 96;
        y += previewH + 8;
        // Shows both trail colours as RGB hex, with alpha dropped.
        y = prose(c, hex(draft.trailPrimaryColor) + " / " + hex(draft.trailSecondaryColor), x, y, c.contentWidth(), false);
        return prose(c, tr("trails_help"), x, y, c.contentWidth(), false);
    }

    /**
     * Draws a skinned arrow, or a text arrow when the skin draw reports false. Clicks are ignored
     * at the limits of 1 and 12; otherwise the width text changes and the page rebuilds so the
     * field shows the new number.
     */
    private Button widthArrow(LorvifenConfigTabContext c, int x, int y, int delta) {
        return c.addFrameChoice(x, y, 20, 20, "", () -> false, g -> {
            boolean enabled = delta > 0 ? previewWidth() < 12 : previewWidth() > 1;
            if (!DrmUiSkinRenderer.drawClientArrowButton(g, x, y, 20, 20, delta > 0 ? DrmUiSkinRenderer.ArrowDirection.UP : DrmUiSkinRenderer.ArrowDirection.DOWN, enabled)) {
                BattleworkEditorUi.text(g, c.font(), delta > 0 ? "↑" : "↓", x, y, 20, 20, BattleworkEditorUi.primary(), true);
            }
        }, b -> {
            if (delta > 0 ? previewWidth() >= 12 : previewWidth() <= 1) {
                return;
            }
            stepWidth(delta);
            changed(c); c.rebuild();
        });
    }

    void stepWidth(int delta) {
        // Starts from previewWidth, so unparsable text falls back to the draft width. For example,
        // "12" plus 1 stays "12".
        width = Integer.toString(Math.max(1, Math.min(12, previewWidth() + delta)));
    }

    private int audio(LorvifenConfigTabContext c, int x, int y) {
        return toggle(c, x, y, "disable_vanilla_music", draft.disableVanillaMusic, () -> draft.disableVanillaMusic = !draft.disableVanillaMusic);
    }

    private int colorRow(LorvifenConfigTabContext c, int x, int y, String key, IntSupplier value, int target) {
        String label = tr(key);
        int labelWidth = Math.min(240, Math.max(60, c.contentWidth() - 40));
        int h = Math.max(20, EditorLabelUi.height(c.font(), CnpcIronsText.literal(label), labelWidth) + 6);
        paints.add(new Paint(label, x, y + 3, labelWidth, h, false));
        int controlX = x + labelWidth + 8;
        // A 24 by 20 swatch button that opens the picker for target; the swatch is drawn, but the
        // label is also set as the button's message.
        Button control = c.addFrameChoice(controlX, y, 24, 20, "", () -> false, g -> EditorControlUi.drawSwatch(g, controlX, y, 24, 20, value.getAsInt(), true, false), b -> color(c, target));
        control.setMessage(CnpcIronsText.literal(label));
        return y + h + 8;
    }

    private void color(LorvifenConfigTabContext c, int target) {
        Minecraft mc = Minecraft.getInstance();
        // Target 0 is the marker colour, 1 the trail start, and any other value the trail end.
        int current = target == 0 ? draft.lockMarkerColor : target == 1 ? draft.trailPrimaryColor : draft.trailSecondaryColor;
        mc.gui.setScreen(new BattleworkRgbPickerScreen(mc.gui.screen(), current, tr(target == 0 ? "rgb_title" : target == 1 ? "rgb_trail_start" : "rgb_trail_end"), (g, x, y, color) -> {
            if (target == 0) {
                LockMarkerRenderer.draw(g, x, y, draft.lockMarkerStyle, color, previewMarkerScale(), draft.lockMarkerAnimated, seconds());
            } else {
                // For trails, previews the gradient with the colour being picked in place of one
                // end and the current colour at the other end.
                trailPreview(g, x - 52, y - 22, 104, 44, target == 1 ? color : draft.trailPrimaryColor, target == 2 ? color : draft.trailSecondaryColor, previewWidth());
            }
        }, color -> {
            if (target == 0) {
                draft.lockMarkerColor = color;
            } else if (target == 1) {
                // Trail colours keep their existing alpha byte and take only RGB from the picker.
                // For example, 0x80112233 with a pick of 0xFFAABBCC becomes 0x80AABBCC. The marker
                // colour is replaced whole.
                draft.trailPrimaryColor = draft.trailPrimaryColor & 0xFF000000 | color & 0xFFFFFF;
            } else {
                draft.trailSecondaryColor = draft.trailSecondaryColor & 0xFF000000 | color & 0xFFFFFF;
            }
            changed(c);
        }));
    }

    @Override
    public void apply(LorvifenConfigTabContext c) {
        try {
            if (!duration.matches("[0-9]{1,4}") || !width.matches("[0-9]{1,2}")) {
                throw new IllegalArgumentException();
            }
            draft.trailDurationMs = Integer.parseInt(duration);
            draft.trailWidth = Integer.parseInt(width);
            draft.lockRange = Double.parseDouble(range);
            draft.lockConeDegrees = Double.parseDouble(cone);
            if (!markerSize.matches("[0-9]{1,3}")) {
                throw new IllegalArgumentException();
            }
            draft.lockMarkerScale = Integer.parseInt(markerSize) / 100.0D;
            if (!draft.valid()) {
                throw new IllegalArgumentException();
            }
        } catch (IllegalArgumentException error) {
            c.setStatus(tr("invalid_values"));
            return;
        }
        // The rules count as changed only when the toggled values differ from the live global
        // rules.
        boolean serverChanged = parry != MobEditorGlobalRules.isMagicParryEnabled() || lock != MobEditorGlobalRules.isLockOnEnabled();
        Minecraft mc = Minecraft.getInstance();
        boolean localRules = editingLocalRules();
        // Changing rules on a server needs configurator permission; offline rule changes and
        // client-only settings do not.
        if (serverChanged && !localRules && !CnpcIronsSpellBridgeMod.canUseConfigurator(mc.player)) {
            c.setStatus(tr("server_permission"));
            return;
        }
        // The client config is saved first, and a failure here stops before any rule change is
        // saved or sent.
        if (!BattleworksClientConfig.apply(draft)) {
            c.setStatus(tr("apply_failed"));
            return;
        }
        // Refreshes music playback so the vanilla-music setting takes effect right away.
        BattleworkBgmClient.refreshVanillaMusic();
        if (serverChanged && localRules) {
            boolean saved = MobEditorGlobalRules.applyLocalRules(parry, lock);
            c.setStatus(tr(saved ? "applied" : "offline_rules_save_failed"));
        } else if (serverChanged) {
            // Sends the current hitbox-debug flag unchanged alongside the two edited rules.
            CnpcIronsNetwork.saveGlobalRules(parry, lock, MobEditorGlobalRules.isHitboxDebugEnabled());
            awaitingServer = true;
            c.setStatus(tr("server_pending"));
        } else {
            c.setStatus(tr("applied"));
        }
    }

    @Override
    public void discard() {
        draft = BattleworksClientConfig.draft();
        parry = MobEditorGlobalRules.isMagicParryEnabled();
        lock = MobEditorGlobalRules.isLockOnEnabled();
        range = number(draft.lockRange);
        cone = number(draft.lockConeDegrees);
        duration = Integer.toString(draft.trailDurationMs);
        width = Integer.toString(draft.trailWidth);
        markerSize = Integer.toString((int) Math.round(draft.lockMarkerScale * 100.0D));
    }

/**
 * Every edit calls this to mark the tab as having unapplied changes.
 */
private static void changed(LorvifenConfigTabContext c) {
        c.setStatus(tr("unsaved"));
    }

    @Override
    public void render(LorvifenConfigTabContext c, GuiGraphicsExtractor g, int mx, int my, float partial) {
        // Once the live rules match the values sent, the server has taken them, so the pending
        // status becomes applied.
        if (awaitingServer && parry == MobEditorGlobalRules.isMagicParryEnabled() && lock == MobEditorGlobalRules.isLockOnEnabled()) {
            awaitingServer = false;
            c.setStatus(tr("applied"));
        }
        for (Paint paint : paints) {
            int y = paint.y;
            // Wraps each queued label at the width used when it was measured, so it fills the
            // height reserved in init.
            for (var line : c.font().split(Component.literal(paint.text), Math.max(1, paint.width))) {
                g.text(c.font(), line, paint.x, y, paint.heading ? BattleworkEditorUi.primary() : BattleworkEditorUi.secondary(), BattleworkEditorUi.shadow());
                y += c.font().lineHeight;
            }
        }
        if (previewW > 0) {
            BattleworkEditorUi.innerPanel(g, new BattleworkEditorLayout.Rect(previewX, previewY, previewW, previewH));
            trailPreview(g, previewX + 12, previewY + 8, previewW - 24, previewH - 16, draft.trailPrimaryColor, draft.trailSecondaryColor, previewWidth());
        }
        // Updated each frame so the arrows reflect typed width text as well as clicks.
        if (widthUp != null) {
            widthUp.active = previewWidth() < 12;
        }
        if (widthDown != null) {
            widthDown.active = previewWidth() > 1;
        }
    }

/**
 * Typed width clamped to 1 to 12; empty or unparsable text falls back to the draft's saved width,
 * which this method does not clamp.
 */
private int previewWidth() {
        try {
            return Math.max(1, Math.min(12, Integer.parseInt(width)));
        } catch (NumberFormatException ignored) {
            return draft.trailWidth;
        }
    }

    /**
     * Uses the typed percentage for live previews, falling back to the saved scale when the text
     * is not a number.
     */
    private double previewMarkerScale() {
        try {
            return LockMarkerStyle.scale(Integer.parseInt(markerSize) / 100.0D);
        } catch (NumberFormatException ignored) {
            return LockMarkerStyle.scale(draft.lockMarkerScale);
        }
    }

    /**
     * Draws one-pixel columns blending linearly, channel by channel, from start to end with full
     * alpha, lifted on a sine arc up to 0.3 of the height at the centre. At w = 104 and h = 44,
     * column 0 is pure start, column 103 pure end, and the middle rises about 13 pixels.
     * Math.max(1, w - 1) keeps w = 1 from dividing by zero.
     */
    private static void trailPreview(GuiGraphicsExtractor g, int x, int y, int w, int h, int start, int end, int thickness) {
        for (int i = 0; i < w; i++) {
            double t = i / (double) Math.max(1, w - 1);
            int color = 0xFF000000;
            for (int shift : new int[] {0, 8, 16}) {
                color |= (int) ((start >> shift & 255) * (1 - t) + (end >> shift & 255) * t) << shift;
            }
            int yy = y + h / 2 - (int) (Math.sin(t * Math.PI) * h * .3D);
            g.fill(x + i, yy, x + i + 1, yy + thickness, color);
        }
    }

/**
 * Formats a label with its on or off word, as "label: on".
 */
private static String state(String key, boolean value) {
        return tr(key) + ": " + tr(value ? "on" : "off");
    }

    private static String number(double value) {
        // Whole values print without a decimal, so 32.0 becomes "32", while 32.5 stays "32.5".
        return value == Math.rint(value) ? Integer.toString((int) value) : Double.toString(value);
    }

    private static double seconds() {
        // Monotonic time in seconds, used to drive animated marker previews.
        return System.nanoTime() / 1_000_000_000D;
    }

    private static String hex(int color) {
        // Six uppercase hex digits of RGB with alpha masked off, using Locale.ROOT so the output
        // does not depend on the user's locale.
        return String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF);
    }

    private static String tr(String suffix, Object... args) {
        return I18n.get("editor.lorvifen_battleworks.config." + suffix, args);
    }

    /**
     * Text queued during init and drawn by render; render draws it using the stored width but not
     * the stored height.
     */
    private record Paint(String text, int x, int y, int width, int height, boolean heading) {
    }
}
