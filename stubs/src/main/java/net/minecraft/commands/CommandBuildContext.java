/* Stand-in for Minecraft's CommandBuildContext: what commands are built against (the stand-in's commands need nothing from it). */
package net.minecraft.commands;

public record CommandBuildContext() {
}
