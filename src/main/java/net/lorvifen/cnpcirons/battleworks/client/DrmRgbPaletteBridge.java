/*
 * Calls the static draw and colorAt methods of an editor RGB palette class through reflection, so
 * this package needs no compile-time link to that class. Both methods are looked up once, when
 * this class loads.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.lang.reflect.Method;

import net.lorvifen.cnpcirons.platform.ReflectionAccess;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class DrmRgbPaletteBridge {
	/**
	 * A lookup failure is thrown during class initialization, so the first use of either method
	 * fails rather than falling back to a default.
	 */
	private static final Method DRAW = method("draw", GuiGraphicsExtractor.class, int.class, int.class, int.class, int.class);
	private static final Method COLOR = method("colorAt", int.class, int.class, int.class, int.class);
	private DrmRgbPaletteBridge() {}

	static void draw(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		invoke(DRAW, graphics, x, y, width, height);
	}

	static int colorAt(int x, int y, int width, int height) {
		return (Integer) invoke(COLOR, x, y, width, height);
	}

	private static Method method(String name, Class<?>... args) {
		try {
			var type = ReflectionAccess.forName("net.lorvifen.cnpcirons.foundation.client.EditorRgbPalette");
			var method = ReflectionAccess.getDeclaredMethod(type, name, args);
			method.setAccessible(true);
			return method;
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException("DRM dialogue RGB palette unavailable", error);
		}
	}

	private static Object invoke(Method method, Object... args) {
		try {
			return method.invoke(null, args);
		} catch (ReflectiveOperationException error) {
			throw new IllegalStateException("DRM dialogue RGB palette failed", error);
		}
	}
}
