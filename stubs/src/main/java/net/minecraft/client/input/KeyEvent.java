/* Stand-in for Minecraft's KeyEvent: a key press with its native key code, key code and modifier bits. */
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {
    /* Native modifier bits: left/right shift, control, alt and the system key. */
    public static final int SHIFT = 0x0001 | 0x0002;
    public static final int CONTROL = 0x0040 | 0x0080;
    public static final int ALT = 0x0100 | 0x0200;
    public static final int SUPER = 0x0400 | 0x0800;

    public boolean hasShiftDown() { return (modifiers & SHIFT) != 0; }
    public boolean hasAltDown() { return (modifiers & ALT) != 0; }

    /** Control, or the command key where the system uses it for shortcuts. */
    public boolean hasControlDownWithQuirk() {
        return (modifiers & CONTROL) != 0
                || System.getProperty("os.name", "").toLowerCase().contains("mac") && (modifiers & SUPER) != 0;
    }
}
