// Stand-in for Minecraft 1.20.1 net.minecraft.network.FriendlyByteBuf: only what the symbioses mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.SwappedByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Reads and writes through to the wrapped buffer (same bytes, same indices): a swapped view of a swapped view is the buffer itself. */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source.order(ByteOrder.LITTLE_ENDIAN)); }
    public FriendlyByteBuf m_130130_(int v) { while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; } writeByte(v); return this; }
    public int m_130242_() {
        int v = 0, shift = 0; byte b;
        do { b = readByte(); v |= (b & 0x7F) << shift; shift += 7; if (shift > 35) throw new RuntimeException("VarInt too big"); } while ((b & 0x80) != 0);
        return v;
    }
    public FriendlyByteBuf m_130072_(String s, int max) {
        // Checks only the character count and throws IllegalArgumentException; Minecraft throws
        // EncoderException and also checks UTF-8 byte length.
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8); m_130130_(b.length); writeBytes(b); return this;
    }
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }
    public String m_130136_(int max) {
        int len = m_130242_(); if (len > max * 3) throw new IllegalArgumentException("String too long: " + len + " bytes, max " + max);
        String s = toString(readerIndex(), len, StandardCharsets.UTF_8); skipBytes(len);
        if (s.length() > max) throw new IllegalArgumentException("String too long: " + s.length() + ", max " + max);
        return s;
    }
    public String m_130277_() { return m_130136_(32767); }
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }
    /**
     * Twelve bytes as three ints; Minecraft packs the position into one long.
     */
    public FriendlyByteBuf m_130064_(BlockPos p) { writeInt(p.m_123341_()); writeInt(p.m_123342_()); writeInt(p.m_123343_()); return this; }
    public BlockPos m_130135_() { return new BlockPos(readInt(), readInt(), readInt()); }
    public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { writeByte(Tag.TAG_END); return this; }
        try { writeByte(Tag.TAG_COMPOUND); writeShort(0); tag.write(new ByteBufOutputStream(this)); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }
    public CompoundTag m_130260_() {
        if (readByte() == Tag.TAG_END) return null;
        // No size limit is applied; Minecraft's readNbt caps the read through an NbtAccounter.
        try { readShort(); return (CompoundTag) Tag.read(Tag.TAG_COMPOUND, new ByteBufInputStream(this)); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        writeBoolean(!stack.m_41619_());
        // The item is named by its id text; Minecraft writes the numeric registry id.
        if (!stack.m_41619_()) { m_130085_(stack.registryId()); writeByte(stack.m_41613_()); m_130079_(stack.m_41783_()); }
        return this;
    }
    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        ItemStack stack = ItemStack.byId(m_130281_(), readByte()); stack.m_41751_(m_130260_()); return stack;
    }
}
