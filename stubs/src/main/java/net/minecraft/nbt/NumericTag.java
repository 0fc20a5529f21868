// Stand-in for Minecraft 1.20.1 net.minecraft.nbt numeric tags (ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag) in one class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class NumericTag implements Tag {
    private final byte type; private final Number value;
    public NumericTag(byte type, Number value) { this.type = type; this.value = value; }
    public Number getAsNumber() { return value; }
    @Override public byte m_7060_() { return type; }
    @Override public Tag m_6426_() { return this; }
    @Override public void write(DataOutput out) throws IOException {
        switch (type) {
            case TAG_BYTE -> out.writeByte(value.byteValue()); case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue()); case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue()); default -> out.writeDouble(value.doubleValue());
        }
    }
    /**
     * Number.equals makes NaN equal NaN and 0.0 differ from -0.0, unlike the game's float and
     * double tags, which compare with ==.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.type == type && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return value + switch (type) { case TAG_BYTE -> "b"; case TAG_SHORT -> "s"; case TAG_LONG -> "L"; case TAG_FLOAT -> "f"; case TAG_DOUBLE -> "d"; default -> ""; }; }
}
