/* Stand-in for Minecraft's NumericTag: one number of a fixed NBT type. */
package net.minecraft.nbt;

import java.util.Optional;

/**
 * One class here holds all six number types, told apart by id, where Minecraft has a separate tag
 * class for each.
 */
public final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    private NumericTag(byte id, Number value) {
        this.id = id;
        this.value = value;
    }

    public static NumericTag ofByte(byte value) { return new NumericTag(TAG_BYTE, value); }
    public static NumericTag ofShort(short value) { return new NumericTag(TAG_SHORT, value); }
    public static NumericTag ofInt(int value) { return new NumericTag(TAG_INT, value); }
    public static NumericTag ofLong(long value) { return new NumericTag(TAG_LONG, value); }
    public static NumericTag ofFloat(float value) { return new NumericTag(TAG_FLOAT, value); }
    public static NumericTag ofDouble(double value) { return new NumericTag(TAG_DOUBLE, value); }

    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    @Override public Optional<Number> asNumber() { return Optional.of(value); }
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode() * 31 + id; }
    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            default -> String.valueOf(value);
        };
    }
}
