/*
 * Stand-in for Minecraft's DimensionDataStorage: saved data kept per id and stored as NBT in
 * <world>/data/<namespace>/<path>.snbt (the NBT written as text) when the server saves.
 */
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) {
        this.folder = folder;
    }

    private Path file(SavedDataType<?> type) {
        return folder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".snbt");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, key -> {
            Path file = file(type);
            if (folder != null && Files.isRegularFile(file)) {
                try {
                    // The stored tag is decoded as it stands and the type's dataFixType is never
                    // used; the game's DimensionDataStorage first upgrades older saved data with
                    // its data fixer before decoding.
                    Tag stored = TagParser.parseCompoundFully(Files.readString(file, StandardCharsets.UTF_8));
                    T loaded = type.codec().decode(stored);
                    if (loaded != null) return loaded;
                } catch (IOException | RuntimeException e) {
                    System.err.println("Failed to read saved data " + file + ": " + e);
                }
            }
            return type.constructor().get();
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void saveAll() {
        if (folder == null) return;
        for (Map.Entry<SavedDataType<?>, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            Object stored = ((SavedDataType) entry.getKey()).codec().encode(entry.getValue());
            if (!(stored instanceof CompoundTag tag)) continue;
            try {
                Path file = file(entry.getKey());
                Files.createDirectories(file.getParent());
                Files.writeString(file, tag.toString(), StandardCharsets.UTF_8);
                entry.getValue().setDirty(false);
            } catch (IOException e) {
                System.err.println("Failed to save data " + entry.getKey().id() + ": " + e);
            }
        }
    }
}
