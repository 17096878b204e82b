/* Stand-in for Minecraft's ListTag: an ordered list of tags. */
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    @Override public Tag get(int index) { return items.get(index); }
    @Override public int size() { return items.size(); }
    @Override public Tag set(int index, Tag tag) { return items.set(index, tag); }
    @Override public void add(int index, Tag tag) { items.add(index, tag); }
    @Override public Tag remove(int index) { return items.remove(index); }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) { return getCompound(index).orElseGet(CompoundTag::new); }


    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : items) copy.add(tag.copy());
        return copy;
    }

    /**
     * The items' own toString results are joined in square brackets, where Minecraft's ListTag
     * prints the list as SNBT.
     */
    @Override public String toString() { return items.toString(); }
}
