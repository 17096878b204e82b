/* Stand-in for Minecraft's CommandSourceStack: who runs a command, and where. */
package net.minecraft.commands;

public class CommandSourceStack {
}
