// Stand-in for Minecraft 1.20.1 net.minecraft.core.BlockPos: only what the symbioses mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    public BlockPos(int x, int y, int z) { super(x, y, z); }
    public static BlockPos m_274561_(double x, double y, double z) { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public static BlockPos m_274446_(Vec3 v) { return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_); }
    public BlockPos m_7918_(int dx, int dy, int dz) { return new BlockPos(x + dx, y + dy, z + dz); }
    public BlockPos m_121945_(Direction d) { return m_7918_(d.m_122429_(), d.m_122430_(), d.m_122431_()); }
    public BlockPos m_7494_() { return m_7918_(0, 1, 0); }
    public BlockPos m_7495_() { return m_7918_(0, -1, 0); }
    public BlockPos m_7949_() { return this; }
    /** Every position of the box, x fastest, then z, then y; made as iterated. */
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.x, b.x), y0 = Math.min(a.y, b.y), z0 = Math.min(a.z, b.z), dx = Math.abs(a.x - b.x) + 1, dz = Math.abs(a.z - b.z) + 1;
        long n = (long) dx * dz * (Math.abs(a.y - b.y) + 1);
        return () -> new Iterator<>() {
            long i;
            public boolean hasNext() { return i < n; }
            // Each step builds a new BlockPos and y changes slowest; Minecraft's betweenClosed
            // hands back one reused MutableBlockPos and steps x, then y, then z.
            public BlockPos next() { if (i >= n) throw new NoSuchElementException(); long k = i++; return new BlockPos(x0 + (int) (k % dx), y0 + (int) (k / dx / dz), z0 + (int) (k / dx % dz)); }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }
        public MutableBlockPos m_122178_(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
        @Override public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
