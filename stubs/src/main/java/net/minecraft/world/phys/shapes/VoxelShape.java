// Stand-in for Minecraft 1.20.1 net.minecraft.world.phys.shapes.VoxelShape: a block shape is either a full cube or empty here.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    public static final VoxelShape BLOCK = new VoxelShape(false), EMPTY = new VoxelShape(true);
    private final boolean empty;
    private VoxelShape(boolean empty) { this.empty = empty; }
    public boolean m_83281_() { return empty; }
}
