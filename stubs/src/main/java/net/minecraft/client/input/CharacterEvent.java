/* Stand-in for Minecraft's CharacterEvent: one typed code point. */
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
    public String codepointAsString() { return Character.toString(codepoint); }
}
