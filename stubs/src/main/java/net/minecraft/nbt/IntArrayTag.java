// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.IntArrayTag: holds UUIDs as CompoundTag.putUUID stores them.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Unlike the game's class, which extends CollectionTag, this stub only implements Tag and has no
 * list methods.
 */
public class IntArrayTag implements Tag {
    private final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public int[] m_128648_() { return data; }
    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public Tag m_6426_() { return new IntArrayTag(data.clone()); }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(data.length); for (int i : data) out.writeInt(i); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    @Override public String toString() { return "[I;" + String.join(",", Arrays.stream(data).mapToObj(String::valueOf).toList()) + "]"; }
}
