/*
 * Editor controls that several screens share: the skinned action button, colour swatches, small
 * icon buttons and find actions. Find actions carry the search mark of EditorControlStyle in
 * their label and are drawn as a control with a magnifier, followed by their description when the
 * button is wide enough for it.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.DrmUiTextColors;
import net.lorvifen.cnpcirons.foundation.client.compat.DrmTextColor;
import net.lorvifen.cnpcirons.foundation.layout.EditorControlStyle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/** Shared editor buttons and control faces. */
public final class EditorControlUi {
    public static final int BUTTON_HEIGHT = 20;
    private static final int SWATCH_BORDER = 0xFF3A3F4A;
    private static final int SWATCH_SELECTED = 0xFFA7FF70;

    private EditorControlUi() {}

    /**
     * A 20-pixel-high button drawn in the editor skin with its label centred, clicking with the
     * editor UI sound.
     */
    public static Button actionButton(int x, int y, int width, Component label, Button.OnPress press) {
        return new ActionButton(x, y, width, label, press);
    }

    /**
     * A colour sample framed like a field. opaque shows the RGB at full alpha, so colours stored
     * with no alpha still show; selected frames it in the accent colour.
     */
    public static void drawSwatch(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color,
            boolean opaque, boolean selected) {
        if (width <= 0 || height <= 0) return;
        graphics.fill(x, y, x + width, y + height, 0xFF101318);
        graphics.fill(x + 2, y + 2, x + width - 2, y + height - 2, opaque ? color | 0xFF000000 : color);
        graphics.outline(x, y, width, height, selected ? SWATCH_SELECTED : SWATCH_BORDER);
    }

    /**
     * A small button face with a glyph centred on it; an empty glyph draws the face only, for a
     * caller that puts an item or icon on it.
     */
    public static void drawIconAction(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
            String glyph, boolean enabled, boolean highlighted) {
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, enabled, highlighted);
        if (glyph == null || glyph.isEmpty() || font == null) return;
        int color = enabled ? DrmUiTextColors.primary() : DrmUiTextColors.secondary();
        graphics.text(font, glyph, x + (width - font.width(glyph) + 1) / 2, y + (height - 8) / 2,
                DrmTextColor.legacy(color), DrmUiTextColors.shadowEnabled());
    }

    /**
     * Draws a find action: the control face, a magnifier, and the description beside it when at
     * least 24 pixels remain for it. A label without the find mark is left to the caller.
     *
     * @return whether the label was a find action and was drawn
     */
    public static boolean drawFindAction(GuiGraphicsExtractor graphics, Font font, int x, int y, int width, int height,
            String label, boolean enabled, boolean hovered, boolean shadow) {
        if (!EditorControlStyle.isFind(label)) return false;
        DrmUiSkinRenderer.drawClientControl(graphics, x, y, width, height, enabled, hovered);
        int color = enabled ? DrmUiTextColors.primary() : DrmUiTextColors.secondary();
        String text = EditorControlStyle.description(label);
        boolean withText = font != null && !text.isBlank() && width - EditorControlStyle.FIND_ICON_WIDTH >= 24;
        // The magnifier is centred on an icon-only button and sits at the left otherwise.
        int iconX = withText ? x + 6 : x + (width - 10) / 2;
        magnifier(graphics, iconX, y + (height - 10) / 2, color);
        if (withText) {
            EditorLabelUi.drawControl(graphics, font, Component.literal(text), x + 18, y, width - 22, height, 0,
                    false, color, shadow);
        }
        return true;
    }

    /** A 7-pixel ring with a handle down to the right, 10 pixels square overall. */
    private static void magnifier(GuiGraphicsExtractor graphics, int x, int y, int color) {
        graphics.fill(x + 2, y, x + 5, y + 1, color);
        graphics.fill(x + 2, y + 6, x + 5, y + 7, color);
        graphics.fill(x, y + 2, x + 1, y + 5, color);
        graphics.fill(x + 6, y + 2, x + 7, y + 5, color);
        graphics.fill(x + 1, y + 1, x + 2, y + 2, color);
        graphics.fill(x + 5, y + 1, x + 6, y + 2, color);
        graphics.fill(x + 1, y + 5, x + 2, y + 6, color);
        graphics.fill(x + 5, y + 5, x + 6, y + 6, color);
        for (int step = 0; step < 3; step++) graphics.fill(x + 6 + step, y + 6 + step, x + 8 + step, y + 8 + step, color);
    }

    /**
     * Draws only its own contents: the buttons of this mod skip the platform surface, so the face
     * comes from the editor skin.
     */
    private static final class ActionButton extends Button {
        ActionButton(int x, int y, int width, Component label, Button.OnPress press) {
            super(x, y, Math.max(1, width), BUTTON_HEIGHT, label, press, DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            DrmUiSkinRenderer.drawClientControl(graphics, getX(), getY(), getWidth(), getHeight(), active, isHoveredOrFocused());
            EditorLabelUi.drawControl(graphics, Minecraft.getInstance().font, getMessage(), getX(), getY(), getWidth(), getHeight(), 5,
                    true, active ? DrmUiTextColors.primary() : DrmUiTextColors.secondary(), DrmUiTextColors.shadowEnabled());
        }

        @Override
        public void playDownSound(SoundManager manager) {
            DrmUiSkinRenderer.playClientButtonClick(manager);
        }
    }
}
