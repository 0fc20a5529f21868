// Stand-in for Minecraft 1.20.1 net.minecraft.network.protocol.game.ServerboundMovePlayerPacket: the client's movement report.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public abstract class ServerboundMovePlayerPacket implements Packet<ServerGamePacketListener> {
    protected final double x, y, z; protected final float yRot, xRot; protected final boolean onGround, hasPos, hasRot;
    protected boolean horizontalCollision;
    protected ServerboundMovePlayerPacket(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean hasPos, boolean hasRot) {
        this.x = x; this.y = y; this.z = z; this.yRot = yRot; this.xRot = xRot; this.onGround = onGround; this.hasPos = hasPos; this.hasRot = hasRot;
    }
    public double m_134129_(double dflt) { return hasPos ? x : dflt; }
    public double m_134140_(double dflt) { return hasPos ? y : dflt; }
    public double m_134146_(double dflt) { return hasPos ? z : dflt; }
    public float m_134131_(float dflt) { return hasRot ? yRot : dflt; }
    public float m_134142_(float dflt) { return hasRot ? xRot : dflt; }
    public boolean m_134139_() { return onGround; }
    /** Whether the client's player ran into a block sideways this tick: the stand-in's client tells it, the server here cannot see it. */
    public boolean horizontalCollision() { return horizontalCollision; }
    @Override public void handle(ServerGamePacketListener listener) { listener.m_7185_(this); }

    public static class PosRot extends ServerboundMovePlayerPacket {
        public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround) { super(x, y, z, yRot, xRot, onGround, true, true); }
        /**
         * Minecraft's 1.20.1 packet carries no collision flag, so this constructor has no
         * counterpart there.
         */
        public PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision) { this(x, y, z, yRot, xRot, onGround); this.horizontalCollision = horizontalCollision; }
    }
    public static class Pos extends ServerboundMovePlayerPacket {
        public Pos(double x, double y, double z, boolean onGround) { super(x, y, z, 0, 0, onGround, true, false); }
    }
    public static class Rot extends ServerboundMovePlayerPacket {
        public Rot(float yRot, float xRot, boolean onGround) { super(0, 0, 0, yRot, xRot, onGround, false, true); }
    }
}
