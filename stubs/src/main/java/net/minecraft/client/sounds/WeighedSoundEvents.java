/* Stand-in for Minecraft's WeighedSoundEvents: a sound event named in a sounds.json, with its sound files. */
package net.minecraft.client.sounds;

import java.util.List;
import net.minecraft.resources.Identifier;

public record WeighedSoundEvents(Identifier location, List<String> sounds) {
}
