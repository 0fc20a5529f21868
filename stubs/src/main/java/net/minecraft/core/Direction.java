// Stand-in for Minecraft 1.20.1 net.minecraft.core.Direction: only what the symbioses mod calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);
    private final Vec3i normal;
    Direction(int x, int y, int z) { normal = new Vec3i(x, y, z); }
    public int m_122429_() { return normal.x; }
    public int m_122430_() { return normal.y; }
    public int m_122431_() { return normal.z; }
    public Vec3i m_122436_() { return normal; }
    public Axis m_122434_() { return normal.x != 0 ? Axis.X : normal.y != 0 ? Axis.Y : Axis.Z; }
    public static Direction m_122364_(double yRot) { return new Direction[]{SOUTH, WEST, NORTH, EAST}[Math.floorMod((int) Math.floor(yRot / 90.0D + 0.5D), 4)]; }
    public static Direction m_122372_(double x, double y, double z) {
        // A zero vector gives DOWN here; Minecraft starts from Float.MIN_VALUE, so it returns
        // NORTH.
        Direction best = NORTH; double max = Double.NEGATIVE_INFINITY;
        for (Direction d : values()) { double dot = x * d.normal.x + y * d.normal.y + z * d.normal.z; if (dot > max) { max = dot; best = d; } }
        return best;
    }
    public enum Axis { X, Y, Z }
}
