/* Stand-in for Minecraft's TagValueInput: a ValueInput that reads a CompoundTag. */
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public final class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public static ValueInput create(CompoundTag tag) {
        return new TagValueInput(tag);
    }

    /** The stand-in reads the same data with or without registries and has nothing to report. */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return create(tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag stored = tag.get(key);
        // A null decode result simply reads as empty and nothing is reported; the game's
        // TagValueInput reports a decoding failure to the ProblemReporter it was created with.
        return stored == null ? Optional.empty() : Optional.ofNullable(codec.decode(stored));
    }

    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
}
