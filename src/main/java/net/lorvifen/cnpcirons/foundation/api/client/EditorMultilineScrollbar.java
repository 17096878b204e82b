/*
 * Adds a draggable scrollbar beside a MultiLineEditBox by reading and setting the box's scroll
 * amount through reflection. Callers pass the widget to static draw, clicked, dragged and released
 * calls. A weak map of active captures, keyed by widget and holding the grab offset, links a click
 * to the later drags and release, and lets discarded widgets drop out. Geometry is recomputed from
 * the widget on every call, so the bar follows text changes.
 */
package net.lorvifen.cnpcirons.foundation.api.client;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.cnpcirons.foundation.client.DrmUiSkinRenderer;
import net.lorvifen.cnpcirons.foundation.client.compat.MultiLineEditBox;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Draws and drags a native scrollbar attached to a client-editor multiline field. */
public final class EditorMultilineScrollbar {
    /**
     * Presence of an entry means a thumb drag is active for that box; the value is the grab offset
     * in pixels.
     */
    private static final Map<MultiLineEditBox, Integer> CAPTURES = new WeakHashMap<>();
    /**
     * Resolved once when the class loads; if no name matches, method throws IllegalStateException
     * and class initialisation fails.
     */
    private static final Method MAX = method("getMaxScrollAmount", "m_239509_", "method_44390");
    private static final Method SCROLL = method("scrollAmount", "m_239030_", "method_44387");
    private static final Method SET = method("setScrollAmount", "m_240206_", "method_44382", double.class);

    private EditorMultilineScrollbar() {}

    /** draws the scrollbar two pixels right of the field; nothing is drawn while the field cannot scroll */
    public static void draw(GuiGraphicsExtractor graphics, MultiLineEditBox box) {
        if (graphics == null || box == null) return;
        var bar = geometry(box);
        // A field that cannot scroll also drops any active capture.
        if (!bar.visible()) { CAPTURES.remove(box); return; }
        // The skin reports whether it drew the bar, and false falls back to a flat track and
        // thumb.
        if (!DrmUiSkinRenderer.drawClientScrollbar(graphics, bar.x, bar.y, bar.width, bar.height, bar.thumbY, bar.thumbHeight, true, CAPTURES.containsKey(box))) {
            graphics.fill(bar.x, bar.y, bar.x + bar.width, bar.y + bar.height, 0xFF26323C);
            graphics.fill(bar.x, bar.thumbY, bar.x + bar.width, bar.thumbY + bar.thumbHeight, CAPTURES.containsKey(box) ? 0xFFA7FF70 : 0xFF9DCAC3);
        }
    }

    /** @param box native multiline widget; @param x mouse x; @param y mouse y; @param button primary mouse button; @return whether the scrollbar captured the event */
    public static boolean clicked(MultiLineEditBox box, double x, double y, int button) {
        if (box == null || button != 0) return false;
        // Every primary click clears the previous capture, so a click elsewhere ends a stale drag.
        CAPTURES.remove(box);
        var bar = geometry(box);
        // The hit area extends 2 pixels beyond the bar on each side horizontally.
        if (!bar.visible() || x < bar.x - 2.0 || x >= bar.x + bar.width + 2.0 || y < bar.y || y >= bar.y + bar.height) return false;
        // A click on the thumb keeps its offset so the thumb stays under the pointer; a click on
        // the track centres the thumb on the pointer.
        int grab = y >= bar.thumbY && y < bar.thumbY + bar.thumbHeight ? clamp((int) Math.round(y - bar.thumbY), 0, bar.thumbHeight) : bar.thumbHeight / 2;
        CAPTURES.put(box, grab);
        setFromMouse(box, bar, y, grab);
        return true;
    }

    /** @param box native multiline widget; @param x mouse x; @param y mouse y; @param button primary mouse button; @return whether an active scrollbar drag was consumed */
    public static boolean dragged(MultiLineEditBox box, double x, double y, int button) {
        Integer grab = CAPTURES.get(box);
        if (button != 0 || grab == null) return false;
        setFromMouse(box, geometry(box), y, grab);
        return true;
    }

    /** @param box native multiline widget; @param button primary mouse button; @return whether an active scrollbar capture was released */
    public static boolean released(MultiLineEditBox box, int button) { return button == 0 && CAPTURES.remove(box) != null; }

    private static Geometry geometry(MultiLineEditBox box) {
        int height = Math.max(1, box.getHeight());
        int max = Math.max(0, ((Number) invoke(MAX, box)).intValue());
        // Thumb height is height squared over height plus max, then at least 12 and less than the
        // height, e.g. height 60 and max 240 give 3600 / 300 = 12.
        int thumb = max == 0 ? height : clamp((int) Math.round((double) height * height / (height + max)), 1, Math.max(1, height - 1));
        if (max > 0) thumb = Math.min(Math.max(12, thumb), Math.max(1, height - 1));
        int travel = Math.max(1, height - thumb);
        // The scroll read back is clamped to 0..max so the thumb stays on the track.
        double scroll = Math.max(0, Math.min(max, ((Number) invoke(SCROLL, box)).doubleValue()));
        int thumbY = box.getY() + (max == 0 ? 0 : (int) Math.round(travel * scroll / max));
        // The bar is 6 pixels wide and starts 2 pixels right of the field.
        return new Geometry(box.getX() + box.getWidth() + 2, box.getY(), 6, height, thumbY, thumb, max, travel);
    }

    private static void setFromMouse(MultiLineEditBox box, Geometry bar, double mouseY, int grab) {
        // Converts the thumb top to a 0..1 fraction of the travel, e.g. travel 48 with the pointer
        // 24 below the top and grab 0 gives 0.5, half of max.
        double fraction = Math.max(0.0, Math.min(1.0, (mouseY - bar.y - grab) / bar.travel));
        invoke(SET, box, fraction * bar.max);
    }

    /**
     * Walks from MultiLineEditBox up through its superclasses, trying the three names on each
     * class, and makes the first match accessible.
     */
    private static Method method(String mapped, String srg, String intermediary, Class<?>... parameters) {
        for (Class<?> type = MultiLineEditBox.class; type != null; type = type.getSuperclass())
            for (String name : new String[] {mapped, srg, intermediary})
                try { Method method = type.getDeclaredMethod(name, parameters); method.setAccessible(true); return method; }
                catch (NoSuchMethodException ignored) {}
        throw new IllegalStateException("Native multiline scroll API unavailable");
    }
    private static Object invoke(Method method, Object target, Object... args) {
        // Reflective failures are rethrown unchecked, so a failing call surfaces as
        // IllegalStateException.
        try { return method.invoke(target, args); }
        catch (ReflectiveOperationException failure) { throw new IllegalStateException("Native multiline scroll API", failure); }
    }
    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private record Geometry(int x, int y, int width, int height, int thumbY, int thumbHeight, int max, int travel) {
        boolean visible() { return max > 0; }
    }
}
