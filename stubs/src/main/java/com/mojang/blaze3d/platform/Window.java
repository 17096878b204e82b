/* Stand-in for Minecraft's Window: a window of a fixed pixel size with a GUI scale and the keys held down. */
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final int screenWidth;
    private final int screenHeight;
    private final int guiScale;
    private final Set<Integer> keysDown = new HashSet<>();

    public Window(int screenWidth, int screenHeight, int guiScale) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.guiScale = Math.max(1, guiScale);
    }

    public int getScreenWidth() { return screenWidth; }
    public int getScreenHeight() { return screenHeight; }
    public double getGuiScale() { return guiScale; }

    /** GUI units: the pixel size divided by the scale, rounded up. */
    public int getGuiScaledWidth() { return (screenWidth + guiScale - 1) / guiScale; }
    public int getGuiScaledHeight() { return (screenHeight + guiScale - 1) / guiScale; }

    /** Marks a native key code as held or released. */
    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key); else keysDown.remove(key);
    }

    public boolean isKeyDown(int key) { return keysDown.contains(key); }
}
