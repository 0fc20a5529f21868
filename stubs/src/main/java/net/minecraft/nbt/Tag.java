// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.Tag: only what the symbioses mod calls, plus binary write/read for FriendlyByteBuf.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_ANY_NUMERIC = 99;
    byte m_7060_();
    Tag m_6426_();
    default String m_7916_() { return toString(); }
    void write(DataOutput out) throws IOException;
    /**
     * Reads without size or depth limits, unlike Minecraft's NbtAccounter-guarded reading.
     */
    static Tag read(byte type, DataInput in) throws IOException {
        switch (type) {
            case TAG_BYTE: return new NumericTag(type, in.readByte());
            case TAG_SHORT: return new NumericTag(type, in.readShort());
            case TAG_INT: return new NumericTag(type, in.readInt());
            case TAG_LONG: return new NumericTag(type, in.readLong());
            case TAG_FLOAT: return new NumericTag(type, in.readFloat());
            case TAG_DOUBLE: return new NumericTag(type, in.readDouble());
            case TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case TAG_LIST: { ListTag l = new ListTag(); byte t = in.readByte(); for (int i = in.readInt(); i > 0; i--) l.add(read(t, in)); return l; }
            case TAG_COMPOUND: { CompoundTag c = new CompoundTag(); for (byte t; (t = in.readByte()) != TAG_END; ) { String k = in.readUTF(); c.m_128365_(k, read(t, in)); } return c; }
            // Byte arrays, long arrays and end tags throw here; Minecraft reads all of them.
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
