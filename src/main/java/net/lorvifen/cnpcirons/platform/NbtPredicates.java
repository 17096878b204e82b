/*
 * Tests whether a compound tag holds a given key with a matching tag type id, returning false when
 * the key is absent.
 */
package net.lorvifen.cnpcirons.platform;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

/** NBT predicate helpers. */
public final class NbtPredicates {
  private NbtPredicates() {}

  /** Type id 99 matches any numeric tag. */
  public static boolean contains(CompoundTag tag, String key, int id) {
    Tag value = tag.get(key);
    if (value == null) return false;
    return id == 99 ? value instanceof NumericTag : value.getId() == id;
  }
}
