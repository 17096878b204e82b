/*
 * Turns legacy key and mouse calls, with their integer codes and modifier bits, into the event
 * objects that GUI listeners now take. Thread-local fields hold the current key event, mouse event
 * and double-click flag, so the shim can reuse real event details when they match. Conversion
 * tables map native key codes and legacy key codes both ways.
 */
package net.lorvifen.cnpcirons.foundation.client.compat;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** State-backed event shim translating legacy key and mouse calls into event objects. */
public final class DrmInput
{
    /**
     * When set, these current events are preferred over polling the keyboard or creating fresh
     * modifiers.
     */
    static final ThreadLocal<KeyEvent> KEY = new ThreadLocal<>();
    static final ThreadLocal<MouseButtonEvent> MOUSE = new ThreadLocal<>();
    static final ThreadLocal<Boolean> DOUBLE = ThreadLocal.withInitial(() -> false);

    private DrmInput() {}

    /** Native and legacy key code pairs outside the letter, digit and function key ranges. */
    private static final int[][] SPECIAL = {{41,256},{40,257},{43,258},{42,259},{73,260},
            {76,261},{88,335},{79,262},{80,263},{81,264},{82,265},{75,266},{78,267},{74,268},{77,269},
            {44,32},{45,45},{46,61},{47,91},{48,93},{49,92},{51,59},{52,39},{54,44},{55,46},{56,47},{53,96}};

    /**
     * Maps native codes by range: 4 to 29 become 'A' to 'Z', 30 to 38 become '1' to '9', 39
     * becomes '0', and 58 to 69 become 290 to 301. Any other code is looked up in the table, and
     * -1 is returned when nothing matches.
     */
    static int legacyKey(int key)
    {
        if (key >= 4 && key <= 29) return 'A' + key - 4;
        if (key >= 30 && key <= 38) return '1' + key - 30;
        if (key == 39) return '0';
        if (key >= 58 && key <= 69) return 290 + key - 58;
        for (int[] pair : SPECIAL) if (pair[0] == key) return pair[1];
        return -1;
    }

    /**
     * Reverses legacyKey using the same ranges and table, so the two methods are inverses for
     * every code they cover.
     */
    public static int nativeKey(int key)
    {
        if (key >= 'A' && key <= 'Z') return 4 + key - 'A';
        if (key >= '1' && key <= '9') return 30 + key - '1';
        if (key == '0') return 39;
        if (key >= 290 && key <= 301) return 58 + key - 290;
        for (int[] pair : SPECIAL) if (pair[1] == key) return pair[0];
        return -1;
    }

    static int legacyButton(int button)
    {
        // Legacy 0, 1 and 2 correspond to native 1, 3 and 2; other values are shifted down by one.
        return button == 1 ? 0 : button == 3 ? 1 : button == 2 ? 2 : button - 1;
    }

    static int nativeButton(int button)
    {
        return button == 0 ? 1 : button == 1 ? 3 : button == 2 ? 2 : button + 1;
    }

    public static boolean hasControlDown()
    {
        KeyEvent event = KEY.get();
        // Without a current key event, it falls back to polling two native key codes directly.
        return event != null ? event.hasControlDownWithQuirk()
            : InputConstants.isKeyDown(224) || InputConstants.isKeyDown(228);
    }

    public static boolean hasShiftDown()
    {
        KeyEvent event = KEY.get();
        return event != null ? event.hasShiftDown()
            : InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
    }

    public static boolean hasAltDown()
    {
        KeyEvent event = KEY.get();
        return event != null ? event.hasAltDown()
            : InputConstants.isKeyDown(226) || InputConstants.isKeyDown(230);
    }

    static int legacyModifiers()
    {
        // Packs the three modifier flags into legacy bits 1, 2 and 4.
        return (hasShiftDown() ? 1 : 0) | (hasControlDown() ? 2 : 0) | (hasAltDown() ? 4 : 0);
    }

    static KeyEvent key(int key, int scan, int mods)
    {
        KeyEvent event = KEY.get();
        // Reuses the current event when it is for the same key, so its modifiers and scan code are
        // kept; otherwise it builds a new event from the legacy values.
        return event != null && legacyKey(event.key()) == key ? event
            : new KeyEvent(nativeKey(key), scan, nativeModifiers(mods));
    }

    static int nativeModifiers(int mods)
    {
        // Maps legacy modifier bits 1, 2, 4 and 8 to native bits 1, 64, 256 and 1024; legacy 3
        // becomes 65.
        return ((mods & 1) != 0 ? 1 : 0)
            | ((mods & 2) != 0 ? 64 : 0)
            | ((mods & 4) != 0 ? 256 : 0)
            | ((mods & 8) != 0 ? 1024 : 0);
    }

    static MouseButtonEvent mouse(double x, double y, int button)
    {
        MouseButtonEvent current = MOUSE.get();
        // Copies the modifiers from the current mouse event if there is one and uses 0 otherwise.
        return new MouseButtonEvent(x, y, new MouseButtonInfo(nativeButton(button),
            current == null ? 0 : current.modifiers()));
    }

    public static boolean keyPressed(GuiEventListener target, int key, int scan, int mods)
    {
        return target.keyPressed(key(key, scan, mods));
    }

    public static boolean keyReleased(GuiEventListener target, int key, int scan, int mods)
    {
        return target.keyReleased(key(key, scan, mods));
    }

    public static boolean charTyped(GuiEventListener target, char codepoint, int mods)
    {
        return target.charTyped(new CharacterEvent(codepoint));
    }

    public static boolean mouseClicked(GuiEventListener target, double x, double y, int button)
    {
        // The double-click flag comes from the thread-local, which starts as false.
        return target.mouseClicked(mouse(x, y, button), DOUBLE.get());
    }

    public static boolean mouseReleased(GuiEventListener target, double x, double y, int button)
    {
        return target.mouseReleased(mouse(x, y, button));
    }

    public static boolean mouseDragged(GuiEventListener target, double x, double y, int button,
            double dx, double dy)
    {
        return target.mouseDragged(mouse(x, y, button), dx, dy);
    }
}
