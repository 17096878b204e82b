/* Stand-in for Minecraft's NBT Tag: the common face of the tag types below. */
package net.minecraft.nbt;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    default java.util.Optional<String> asString() {
        return java.util.Optional.empty();
    }

    default java.util.Optional<Number> asNumber() {
        return java.util.Optional.empty();
    }
}
