/* Stand-in for Minecraft's InputConstants: input kinds and whether a native key is held in the client's window. */
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public final class InputConstants {
    private InputConstants() {}

    public enum Type { KEYBOARD, MOUSE }

    public static boolean isKeyDown(int key) {
        return Minecraft.getInstance().getWindow().isKeyDown(key);
    }
}
