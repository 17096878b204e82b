/* Stand-in for Minecraft's MouseButtonInfo: a native mouse button number (1 left, 2 middle, 3 right) and modifier bits. */
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
