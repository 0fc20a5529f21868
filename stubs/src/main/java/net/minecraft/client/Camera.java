// Stand-in for Minecraft 1.20.1 net.minecraft.client.Camera: where the view sits and where it looks, set up from an entity each frame.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot, yRot;
    private Entity entity;
    private boolean detached;

    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        m_90572_(entity.f_19859_ + (entity.m_146908_() - entity.f_19859_) * partialTick, entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTick);
        // Minecraft lerps the camera's own eye height over ticks; this adds the entity's current
        // one.
        m_90584_(entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick,
                entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick + entity.m_20192_(),
                entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick);
        if (detached) {
            if (mirrored) m_90572_(yRot + 180.0F, -xRot);
            // Minecraft passes -getMaxZoom(4.0) here, so blocks shorten the distance; this stub
            // always backs off 4.
            m_90568_(-4.0);
        }
    }

    /** Moves back along the view direction, as the third-person camera does (no collision here). */
    protected void m_90568_(double distance) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(yRot);
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        m_90584_(position.f_82479_ + look.f_82479_ * distance, position.f_82480_ + look.f_82480_ * distance, position.f_82481_ + look.f_82481_ * distance);
    }

    protected void m_90572_(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }
    protected void m_90584_(double x, double y, double z) { position = new Vec3(x, y, z); }

    public Vec3 m_90583_() { return position; }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Entity m_90592_() { return entity; }
    public boolean m_90594_() { return detached; }
}
