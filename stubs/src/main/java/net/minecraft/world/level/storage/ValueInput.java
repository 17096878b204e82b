/* Stand-in for Minecraft's ValueInput: where an entity reads its saved data from. */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    String getStringOr(String key, String fallback);

    int getIntOr(String key, int fallback);

    double getDoubleOr(String key, double fallback);

    float getFloatOr(String key, float fallback);

    boolean getBooleanOr(String key, boolean fallback);
}
