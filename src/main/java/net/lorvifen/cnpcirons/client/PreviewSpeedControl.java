/*
 * Draws a speed editor made of a small text box with up and down arrow buttons, and routes clicks,
 * keys and typed characters to it. The speed lives elsewhere: the getter and setter passed to
 * render are stored and used by every later input call, so render must run before input is
 * handled. The text box's methods are called reflectively through call. Typed text is applied only
 * when the box loses focus or an arrow is used, and the text then shows the value read back from
 * the getter.
 */
package net.lorvifen.cnpcirons.client;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.lorvifen.cnpcirons.CnpcIronsText;
import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.DrmUiTextColors;
import net.lorvifen.cnpcirons.foundation.client.EditorTextField;
import net.lorvifen.cnpcirons.foundation.client.compat.EditBox;
import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

public final class PreviewSpeedControl {
	public static final int WIDTH = 90;
	public static final int ARROW_SIZE = 20;
	private EditBox box;
	private int x;
	private int y;
	private DoubleSupplier speed;
	private DoubleConsumer setSpeed;

	public void render(GuiGraphicsExtractor graphics, Font font, int x, int y, int mouseX, int mouseY,
					   DoubleSupplier speed, DoubleConsumer setSpeed) {
		this.speed = speed;
		this.setSpeed = setSpeed;
		// The box is rebuilt when the position changes. The current text and focus are read before
		// the rebuild, so an edit in progress survives a move.
		if (box == null || this.x != x || this.y != y) {
			var value = focused() ? value() : format(speed.getAsDouble());
			var focused = focused();
			this.x = x;
			this.y = y;
			box = new EditorTextField(font, x, y, 44, 20, CnpcIronsText.literal(I18n.get("editor.lorvifen_battleworks.preview.speed")));
			call("setBordered", "setBordered", new Class[]{boolean.class}, false);
			call("setMaxLength", "setMaxLength", new Class[]{int.class}, 5);
			value(value);
			box.setFocused(focused);
		}
		// While unfocused, the text follows the external speed every frame; while focused, the
		// user's text is left alone.
		if (!focused()) value(format(speed.getAsDouble()));
		box.extractRenderState(graphics, mouseX, mouseY, 0.0F);
		for (int i = 0; i < 2; i++) {
			// The buttons sit at x+48 and x+70 and are 20 wide each, so with the 44-wide box the
			// whole row spans WIDTH = 90.
			var bx = x + 48 + i * 22;
			if (!DrmUiSkinRenderer.drawClientArrowButton(graphics, bx, y, ARROW_SIZE, ARROW_SIZE,
					i == 0 ? DrmUiSkinRenderer.ArrowDirection.UP : DrmUiSkinRenderer.ArrowDirection.DOWN, true)) {
				// Fallback arrow drawn row by row when the skin has no arrow button
				DrmUiSkinRenderer.drawClientButton(graphics, bx, y, ARROW_SIZE, ARROW_SIZE, true,
						inside(mouseX, mouseY, bx, y, ARROW_SIZE, ARROW_SIZE));
				// Five rows widen from 1 to 9 pixels. For the up arrow they run downward from y+7,
				// giving a tip on top; for the down arrow they run upward from y+11.
				for (int row = 0; row <= 4; row++) {
					var py = y + (i == 0 ? 7 + row : 11 - row);
					graphics.fill(bx + 10 - row, py, bx + 11 + row, py + 1, DrmUiTextColors.primary());
				}
			}
		}
	}

	public boolean click(double mouseX, double mouseY, int button) {
		if (box == null) return false;
		// Left clicks anywhere in the row are consumed, including the gaps between its parts. Any
		// other click blurs the box, which commits the text, and returns false so other widgets
		// can take it.
		if (button == 0 && inside(mouseX, mouseY, x, y, WIDTH, ARROW_SIZE)) {
			if (inside(mouseX, mouseY, x + 48, y, ARROW_SIZE, ARROW_SIZE)) {
				// The typed text is committed first so that the step starts from it and not from a
				// stale value.
				commit();
				step(0.1);
			} else if (inside(mouseX, mouseY, x + 70, y, ARROW_SIZE, ARROW_SIZE)) {
				commit();
				step(-0.1);
			} else if (mouseX < x + 44) {
				box.setFocused(true);
				call("mouseClicked", "mouseClicked", new Class[]{double.class, double.class, int.class}, mouseX, mouseY, button);
			}
			return true;
		}
		blur();
		return false;
	}

	public boolean focused() {
		return box != null && box.isFocused();
	}

	public void blur() {
		if (focused()) {
			commit();
			box.setFocused(false);
		}
	}

	public boolean key(int key, int scan, int modifiers) {
		if (!focused()) return false;
		// While focused, every key is consumed. The first four codes blur and commit, the next two
		// step by 0.1 either way, and the rest go to the box.
		if (key == 257 || key == 335 || key == 256 || key == 258) blur();
		else if (key == 265 || key == 264) {
			commit();
			step(key == 265 ? 0.1 : -0.1);
		} else call("keyPressed", "keyPressed", new Class[]{int.class, int.class, int.class}, key, scan, modifiers);
		return true;
	}

	public boolean character(char character, int modifiers) {
		if (!focused()) return false;
		// Only digits and '.' reach the box; other characters are swallowed, and the box keeps at
		// most 5 characters.
		if ((character >= '0' && character <= '9') || character == '.')
			call("charTyped", "charTyped", new Class[]{char.class, int.class}, character, modifiers);
		return true;
	}

	private void commit() {
		try {
			// Text that does not parse, including the empty string from a failed reflective read,
			// leaves the speed unchanged; the text is reset either way.
			setSpeed.accept(Double.parseDouble(value()));
		} catch (NumberFormatException ignored) {
		}
		value(format(speed.getAsDouble()));
	}

	private void step(double delta) {
		DrmUiFeedback.click();
		// Adding through BigDecimal gives 0.2 + 0.1 = 0.3 exactly, where plain double addition
		// would give 0.30000000000000004.
		setSpeed.accept(BigDecimal.valueOf(speed.getAsDouble())
				.add(BigDecimal.valueOf(delta)).doubleValue());
		value(format(speed.getAsDouble()));
	}

	private String value() {
		var value = call("getValue", "getValue", new Class[0]);
		return value == null ? "" : value.toString();
	}

	private void value(String text) {
		call("setValue", "setValue", new Class[]{String.class}, text);
	}

	// Invokes a method on the text box reflectively, trying each name in turn
	private Object call(String mapped, String named, Class<?>[] types, Object... args) {
		for (var name : new String[]{mapped, named}) {
			try {
				Method method = ReflectionAccess.getMethod(box.getClass(), name, types);
				return method.invoke(box, args);
			} catch (ReflectiveOperationException ignored) {
			}
		}
		return null;
	}

	private static String format(double value) {
		// Trailing zeros are removed without scientific notation, so 2.0 gives "2", 1.50 gives
		// "1.5" and 10.0 gives "10".
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private static boolean inside(double px, double py, int x, int y, int w, int h) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}
}
