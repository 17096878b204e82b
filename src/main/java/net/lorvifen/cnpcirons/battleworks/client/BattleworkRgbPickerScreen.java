/*
 * Modal RGB colour picker drawn over its parent screen, where four text fields (R, G, B, HEX) and
 * a clickable palette all edit one 24-bit rgb value. After each change, sync rewrites the other
 * fields from rgb, and the syncing flag keeps their responders from feeding back into edited. The
 * panel is laid out in a fixed 480-wide local space that render scales and centres in the window,
 * so every mouse event is mapped through localX/localY before hit tests or before going to
 * widgets. Apply passes the colour with full alpha to the callback and returns to the parent;
 * cancel, Escape and onClose return without calling it.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.foundation.api.client.EditorControlUi;
import net.lorvifen.cnpcirons.foundation.api.client.EditorFlyoutUi;
import net.lorvifen.cnpcirons.foundation.client.EditorTextField;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;

import org.joml.Matrix3x2fStack;

final class BattleworkRgbPickerScreen extends DrmScreen {
    private final Screen parent;
    private final IntConsumer apply;
    private final String heading;
    private final Preview preview;
    private final List<EditorTextField> fields = new ArrayList<>();
    private Button applyButton;
    private Button cancelButton;
    private int rgb;
    /**
     * valid records whether the last field edit parsed: it gates the apply button and picks the
     * status text. dragging is set by a left press on the palette and cleared on left release.
     */
    private boolean syncing, dragging, valid = true;

    @FunctionalInterface
    interface Preview {
        void draw(GuiGraphicsExtractor guiGraphics, int x, int y, int rgb);
    }

    BattleworkRgbPickerScreen(Screen parent, int rgb, String heading,
            Preview preview, IntConsumer apply) {
        super(CnpcIronsText.literal(heading));
        this.parent = parent;
        // Only the low 24 bits are kept; alpha is added back only when the colour is handed to the
        // callback or drawn.
        this.rgb = rgb & 0xFFFFFF;
        this.apply = apply;
        this.heading = heading;
        this.preview = preview;
    }

    private static final int WIDTH = 480;

    /**
     * Panel heights depend on text wrapped to WIDTH - 32. The status slot takes the taller of the
     * two status messages, so the panel does not change size when valid toggles.
     */
    private BattleworkRgbPickerLayout layout() {
        int description = Math.max(textHeight(tr("config.rgb_apply_help")),
                textHeight(tr("config.rgb_invalid")));
        return BattleworkRgbPickerLayout.of(textHeight(heading),
                textHeight(tr("config.rgb_help")), description,
                font.width(tr("config.rgb_apply")),
                font.width(tr("config.rgb_cancel")));
    }

    private int textHeight(String value) {
        return BattleworkEditorUi.height(font, value, WIDTH - 32);
    }

    @Override
    protected void init() {
        clearWidgets();
        fields.clear();
        // syncing stays true while the fields are built, so any responder firing during setup is
        // ignored; sync(-1) then fills all four fields and clears the flag.
        syncing = true;
        dragging = false;
        var bounds = layout();
        for (int i = 0; i < 4; i++) {
            final int index = i;
            // R sits at x 16, G at 90 and B at 164, each 60 wide; HEX sits at 250 and is 100 wide.
            // render repeats these numbers for the labels, so both places must change together.
            int x = i < 3 ? 16 + i * 74 : 250;
            int width = i < 3 ? 60 : 100;
            EditorTextField field = new EditorTextField(font, x,
                    bounds.fieldsY(), width, 20,
                    CnpcIronsText.literal(i < 3 ? new String[]{"R", "G", "B"}[i] : "HEX"));
            // Three digits for a channel, seven for "#" plus six hex digits.
            field.limit(i < 3 ? 3 : 7);
            field.responder(value -> edited(index, value));
            fields.add(addRenderableWidget(field));
        }
        valid = true;
        sync(-1);

        var apply = bounds.apply();
        var cancel = bounds.cancel();
        applyButton = addRenderableWidget(EditorControlUi.actionButton(apply.x(),
                apply.y(), apply.width(),
                CnpcIronsText.literal(tr("config.rgb_apply")), button -> {
                    if (valid) {
                        // The alpha bits are set before the value is handed on, e.g. rgb 0x3366CC
                        // is passed as 0xFF3366CC.
                        this.apply.accept(rgb | 0xFF000000);
                        close();
                    }
                }));
        cancelButton = addRenderableWidget(EditorControlUi.actionButton(cancel.x(),
                cancel.y(), cancel.width(),
                CnpcIronsText.literal(tr("config.rgb_cancel")), button -> close()));
        // The first sync runs before applyButton exists, so its state is applied here.
        applyButton.active = valid;
    }

    /**
     * Parses one field into rgb, then rewrites every other field but leaves the one being typed
     * in, so the user's text is not replaced mid-edit. Bad input leaves rgb unchanged and only
     * clears valid, which disables apply.
     */
    private void edited(int index, String value) {
        if (syncing) return;
        try {
            if (index == 3) {
                // The leading "#" is optional, so "#ff8000" and "ff8000" both parse to 0xFF8000;
                // anything but exactly six hex digits is rejected.
                String hex = value.startsWith("#") ? value.substring(1) : value;
                if (!hex.matches("[0-9a-fA-F]{6}"))
                    throw new IllegalArgumentException();
                rgb = Integer.parseInt(hex, 16);
            } else {
                if (!value.matches("[0-9]{1,3}"))
                    throw new IllegalArgumentException();
                int channel = Integer.parseInt(value);
                if (channel > 255) throw new IllegalArgumentException();
                // The shift is 16 for R, 8 for G and 0 for B. For example, G = 200 on 0x112233
                // clears bits 8–15 to give 0x110033, then ORs in 0xC800 to give 0x11C833.
                int shift = 16 - index * 8;
                rgb = (rgb & ~(0xFF << shift)) | (channel << shift);
            }
            valid = true;
            sync(index);
        } catch (IllegalArgumentException ignored) {
            valid = false;
        }
        // Responders can fire before init has created the button, hence the null check.
        if (applyButton != null) applyButton.active = valid;
    }

    /**
     * keep is the index of the field to leave untouched, and -1 rewrites all four. syncing is
     * raised so the value() calls, which may fire responders, do not re-enter edited.
     */
    private void sync(int keep) {
        syncing = true;
        for (int i = 0; i < fields.size(); i++) {
            if (i != keep) {
                fields.get(i).value(i == 3
                        ? hex()
                        : Integer.toString((rgb >> (16 - i * 8)) & 0xFF));
            }
        }
        syncing = false;
    }

    /**
     * Fits the panel into the window with an 8-pixel margin on each side, never enlarges past 1
     * and never goes below 0.1. For a 400×300 window with a 300-high layout, the result is
     * min(384/480 = 0.8, 284/300 ≈ 0.95) = 0.8.
     */
    private double scale() {
        return Math.max(0.1, Math.min(1.0,
                Math.min((width - 16.0) / WIDTH, (height - 16.0) /
                        layout().height())));
    }

    private double left() {
        return (width - WIDTH * scale()) / 2.0;
    }

    private double top() {
        return (height - layout().height() * scale()) / 2.0;
    }

    /**
     * These invert the translate-then-scale in render, turning window coordinates into panel-local
     * ones.
     */
    private double localX(double screenX) {
        return (screenX - left()) / scale();
    }

    private double localY(double screenY) {
        return (screenY - top()) / scale();
    }

    private static boolean inside(double x, double y, int left, int top,
                                  int width, int height) {
        return x >= left && x < left + width && y >= top && y < top + height;
    }

    private void palette(double x, double y) {
        // The palette is 300×122 at local x 16 and paletteY, and colorAt receives offsets from its
        // top-left corner. A pick always yields a valid colour and rewrites all four fields.
        rgb = DrmRgbPaletteBridge.colorAt((int) x - 16, (int) y -
                layout().paletteY(), 300, 122);
        valid = true;
        sync(-1);
        applyButton.active = true;
    }

    @Override
    public void render(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        // The parent is drawn with the mouse at -1, -1, so none of its widgets show hover.
        if (parent != null) parent.extractRenderState(g, -1, -1, partialTick);
        EditorFlyoutUi.begin(g, width, height);
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Translating before scaling puts local (0, 0) at the window point left(), top().
        pose.translate((float) left(), (float) top());
        pose.scale((float) scale(), (float) scale());
        try {
            // Widgets get local mouse coordinates so their hover matches the transformed drawing.
            int x = (int) localX(mx);
            int y = (int) localY(my);
            var bounds = layout();
            EditorFlyoutUi.drawPanel(g, 0, 0, WIDTH, bounds.height());
            label(g, heading, 16, 14, WIDTH - 32, textHeight(heading));
            label(g, tr("config.rgb_help"), 16, 22 + textHeight(heading),
                    WIDTH - 32, textHeight(tr("config.rgb_help")));
            for (int i = 0; i < 4; i++) {
                int fieldX = i < 3 ? 16 + i * 74 : 250;
                int width = i < 3 ? 60 : 100;
                label(g, i < 3 ? new String[]{"R", "G", "B"}[i] : "HEX",
                        fieldX, bounds.fieldsY() - 14, width, 10);
                fields.get(i).extractRenderState(g, x, y, partialTick);
            }
            EditorControlUi.drawSwatch(g, 366, bounds.fieldsY(), 98, 20,
                    rgb | 0xFF000000, true, false);
            DrmRgbPaletteBridge.draw(g, 16, bounds.paletteY(), 300, 122);
            EditorFlyoutUi.drawInnerPanel(g, 336, bounds.paletteY(), 128, 122);
            preview.draw(g, 400, bounds.paletteY() + 59, rgb | 0xFF000000);
            label(g, hex(), 348, bounds.paletteY() + 106, 104, 12);
            label(g, tr(valid ? "config.rgb_apply_help"
                            : "config.rgb_invalid"), 16, bounds.statusY(),
                    WIDTH - 32, Math.max(textHeight(tr("config.rgb_apply_help")),
                            textHeight(tr("config.rgb_invalid"))));
            applyButton.extractRenderState(g, x, y, partialTick);
            cancelButton.extractRenderState(g, x, y, partialTick);
        } finally {
            pose.popMatrix();
            EditorFlyoutUi.end(g);
        }
    }

    private void label(GuiGraphicsExtractor graphics, String value, int x, int y,
                       int width, int height) {
        BattleworkEditorUi.text(graphics, font, value, x, y, width,
                height, BattleworkEditorUi.primary(), false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        double x = localX(mx), y = localY(my);
        // A left press on the palette clears focus so keystrokes stop going to a field, then
        // starts the drag and picks at once.
        if (button == 0 && inside(x, y, 16, layout().paletteY(), 300, 122)) {
            setFocused(null);
            dragging = true;
            palette(x, y);
            return true;
        }
        // Other clicks go to the widgets in local coordinates. The method always reports the click
        // as handled, so nothing behind the picker receives it.
        super.mouseClicked(x, y, button);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx,
                                double dy) {
        if (button == 0 && dragging) {
            palette(localX(mx), localY(my));
            return true;
        }
        // Drag deltas are divided by scale so widgets get them in local units.
        return super.mouseDragged(localX(mx), localY(my), button, dx / scale(),
                dy / scale());
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        if (button == 0) dragging = false;
        super.mouseReleased(localX(mx), localY(my), button);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // 256 is GLFW's Escape key, which closes the picker without applying.
        if (key == 256) {
            close();
            return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        close();
    }

    private void close() {
        // Restores the parent screen, which may be null.
        Minecraft.getInstance().gui.setScreen(parent);
    }

    private String hex() {
        // Locale.ROOT keeps the format independent of the user's locale, giving upper-case,
        // zero-padded six digits; 0x0A0B0C becomes "#0A0B0C".
        return String.format(Locale.ROOT, "#%06X", rgb);
    }

    private static String tr(String key) {
        return I18n.get("editor.lorvifen_battleworks." + key);
    }
}
