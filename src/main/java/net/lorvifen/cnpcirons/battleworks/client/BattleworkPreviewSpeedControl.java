/*
 * Draws and drives a speed entry for a preview playback: a 44-pixel text field beside up and down
 * arrow buttons. render runs each frame and must run before the input handlers, since click
 * returns false while the box is null and the key and character handlers see no focus. click, key
 * and character route input to the field or the arrows. Stepping, or leaving the field, writes the
 * speed back to the playback. Every EditBox call goes through call().
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.Locale;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import org.lwjgl.glfw.GLFW;

final class BattleworkPreviewSpeedControl {
    static final int ARROW_SIZE = 20;
    static final int WIDTH = 90;
    private BattleworkPreviewPlayback playback;
    private EditBox box;
    private int x;
    private int y;

    void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int mouseX, int mouseY, BattleworkPreviewPlayback playback) {
        this.playback = playback;
        // The box is rebuilt only on first use or when the position moves; the old text and focus
        // are read before replacement so half-typed input survives a move.
        if (box == null || this.x != x || this.y != y) {
            String previous = focused() ? value() : format(playback.speed());
            boolean focused = focused();
            this.x = x;
            this.y = y;
            box = new EditBox(font, x + 4, y + 5, 36, 10, CnpcIronsText.literal(I18n.get("editor.lorvifen_battleworks.preview.speed")));
            call("m_94182_", "setBordered", new Class<?>[]{boolean.class}, false);
            call("m_94199_", "setMaxLength", new Class<?>[]{int.class}, 5);
            value(previous);
            box.setFocused(focused);
        }
        // While unfocused, the text mirrors the playback each frame, so speed changes from
        // elsewhere show up; while focused, the user's text is left alone.
        if (!focused()) value(format(playback.speed()));

        DrmUiSkinRenderer.drawClientTextField(graphics, x, y, 44, ARROW_SIZE, focused());
        box.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        // i = 0 puts the up arrow at x + 48, and i = 1 puts the down arrow at x + 70 (48 + 20 +
        // 2), ending at x + 90, the WIDTH.
        for (int i = 0; i < 2; i++) {
            int ax = x + 48 + i * (ARROW_SIZE + 2);
            DrmUiSkinRenderer.ArrowDirection direction = i == 0 ? DrmUiSkinRenderer.ArrowDirection.UP : DrmUiSkinRenderer.ArrowDirection.DOWN;
            if (!DrmUiSkinRenderer.drawClientArrowButton(graphics, ax, y, ARROW_SIZE, ARROW_SIZE, direction, true)) {
                DrmUiSkinRenderer.drawClientButton(graphics, ax, y, ARROW_SIZE, ARROW_SIZE, true, inside(mouseX, mouseY, ax, y, ARROW_SIZE, ARROW_SIZE));
                // Fallback glyph when the skin draws no arrow: five one-pixel rows whose widths
                // grow from 1 to 9 pixels (1 + 2j), widening downward for up and upward for down.
                for (int j = 0; j <= 4; j++) {
                    int lineY = y + (i == 0 ? 8 + j : 12 - j);
                    graphics.fill(ax + 10 - j, lineY, ax + 11 + j, lineY + 1, BattleworkEditorUi.primary());
                }
            }
        }
    }

    boolean click(double mouseX, double mouseY, int button) {
        if (box == null) return false;
        // A non-left click or one outside the 90 by 20 strip commits and unfocuses, then returns
        // false so other widgets can take it.
        if (button != 0 || !inside(mouseX, mouseY, x, y, WIDTH, ARROW_SIZE)) {
            blur();
            return false;
        }
        if (inside(mouseX, mouseY, x + 48, y, ARROW_SIZE, ARROW_SIZE)) {
            commit();
            step(0.1);
        } else if (inside(mouseX, mouseY, x + 48 + ARROW_SIZE + 2, y, ARROW_SIZE, ARROW_SIZE)) {
            commit();
            step(-0.1);
        } else if (mouseX < x + 44) {
            box.setFocused(true);
            call("m_6375_", "mouseClicked", new Class<?>[]{double.class, double.class, int.class}, mouseX, mouseY, button);
        }
        return true;
    }

    boolean focused() {
        return box != null && box.isFocused();
    }

    void blur() {
        if (!focused()) return;
        commit();
        box.setFocused(false);
    }

    boolean key(int keyCode, int scanCode, int modifiers) {
        if (!focused()) return false;
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER
                || keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_TAB) {
            blur();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_UP) {
            commit();
            step(0.1);
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_DOWN) {
            commit();
            step(-0.1);
            return true;
        }
        call("m_7933_", "keyPressed", new Class<?>[]{int.class, int.class, int.class}, keyCode, scanCode, modifiers);
        return true;
    }

    boolean character(char chr, int modifiers) {
        if (!focused()) return false;
        // Only digits and dots reach the box, and any other character is swallowed; the box also
        // caps input at 5 characters.
        if ((chr >= '0' && chr <= '9') || chr == '.') {
            call("m_5534_", "charTyped", new Class<?>[]{char.class, int.class}, chr, modifiers);
        }
        return true;
    }

    /**
     * Unparsable text such as "." leaves the speed unchanged; either way the text is rewritten
     * from the playback, so "2" shows as "2.0".
     */
    private void commit() {
        try {
            playback.speed(Double.parseDouble(value()));
        } catch (NumberFormatException ignored) {
        }
        value(format(playback.speed()));
    }

    private void step(double delta) {
        // Rounding to tenths keeps float drift from building up: 0.3 + 0.1 gives
        // 0.4000000000000001, times 10 rounds to 4, so 0.4 is stored.
        playback.speed(Math.round((playback.speed() + delta) * 10.0) / 10.0);
        value(format(playback.speed()));
    }

    private String value() {
        Object value = call("m_94155_", "getValue", new Class<?>[0]);
        return value == null ? "" : value.toString();
    }

    private void value(String value) {
        call("m_94144_", "setValue", new Class<?>[]{String.class}, value);
    }

    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static boolean inside(double pointX, double pointY, int left, int top, int width, int height) {
        return pointX >= left && pointY >= top && pointX < left + width && pointY < top + height;
    }

    // Invokes an EditBox method reflectively, trying the obfuscated name first and then the mapped name.
    private Object call(String first, String second, Class<?>[] types, Object... args) {
        // If no name resolves or the invoked method throws, null comes back, which value() turns
        // into an empty string.
        for (String name : new String[]{first, second}) {
            try {
                return box.getClass().getMethod(name, types).invoke(box, args);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }
}
