/*
 * Copies an NPC's binding keys between its persistent data and its own saved entity tag, so a
 * clone made from that tag (which carries no persistent data) keeps the same file reference. The
 * keys go to entityTag[root][child] as strings; several stores share one root compound, each under
 * its own child. The inline JSON key travels only while the data still holds one. restore replaces
 * the keys and the inline JSON in the data with the saved ones, and leaves the data alone when the
 * tag has no such child.
 */
package net.lorvifen.cnpcirons;

import java.util.List;

import net.minecraft.nbt.CompoundTag;

public final class NpcReferenceNbt {
    private NpcReferenceNbt() {
    }

    public static void write(CompoundTag data, CompoundTag entityTag, String root, String child,
            List<String> keys, String jsonKey) {
        CompoundTag saved = new CompoundTag();
        for (String key : keys) {
            data.getString(key).ifPresent(value -> saved.putString(key, value));
        }
        data.getString(jsonKey).ifPresent(value -> saved.putString(jsonKey, value));
        CompoundTag rootTag = entityTag.getCompoundOrEmpty(root);
        if (saved.isEmpty()) {
            rootTag.remove(child);
        } else {
            rootTag.put(child, saved);
        }
        if (rootTag.isEmpty()) {
            entityTag.remove(root);
        } else {
            entityTag.put(root, rootTag);
        }
    }

    public static void restore(CompoundTag data, CompoundTag entityTag, String root, String child,
            List<String> keys, String jsonKey) {
        CompoundTag saved = entityTag.getCompoundOrEmpty(root).getCompound(child).orElse(null);
        if (saved == null) {
            return;
        }
        for (String key : keys) {
            data.remove(key);
            saved.getString(key).ifPresent(value -> data.putString(key, value));
        }
        data.remove(jsonKey);
        saved.getString(jsonKey).ifPresent(value -> data.putString(jsonKey, value));
    }
}
