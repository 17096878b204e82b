/*
 * Draws a lock marker at a screen point by running the style's line segments twice: first as wide
 * backing lines, then as one-pixel lines in the chosen color on top.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import net.lorvifen.cnpcirons.battleworks.LockMarkerStyle;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class LockMarkerRenderer {
	private LockMarkerRenderer() {
	}

	public static void draw(
		GuiGraphicsExtractor graphics,
		int x,
		int y,
		String style,
		int color,
		double scale,
		boolean animate,
		double seconds
	) {
		LockMarkerStyle.draw(style, scale, seconds, animate, (x1, y1, x2, y2) -> line(graphics, x + x1, y + y1, x + x2, y + y2, 3, 0xA0101014));
		LockMarkerStyle.draw(style, scale, seconds, animate, (x1, y1, x2, y2) -> line(graphics, x + x1, y + y1, x + x2, y + y2, 1, color));
	}

	private static void line(GuiGraphicsExtractor g, double ax, double ay, double bx, double by, int width, int color) {
		var x1 = (int) Math.round(ax);
		var y1 = (int) Math.round(ay);
		var x2 = (int) Math.round(bx);
		var y2 = (int) Math.round(by);
		var pad = width / 2;
		// An axis-aligned line takes one fill. Width 3 gives pad 1, and the +1 covers the last
		// pixel row or column.
		if (x1 == x2 || y1 == y2) {
			g.fill(Math.min(x1, x2) - pad, Math.min(y1, y2) - pad, Math.max(x1, x2) + pad + 1, Math.max(y1, y2) + pad + 1, color);
			return;
		}
		// A diagonal stamps a square at each step. From (0,0) to (4,2) there are 4 steps, landing
		// on (1,1), (2,1), (3,2) and (4,2) after the start.
		var steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		for (var i = 0; i <= steps; i++) {
			var x = (int) Math.round(x1 + (x2 - x1) * (double) i / steps);
			var y = (int) Math.round(y1 + (y2 - y1) * (double) i / steps);
			g.fill(x - pad, y - pad, x + pad + 1, y + pad + 1, color);
		}
	}
}
