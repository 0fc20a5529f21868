// Stand-in for Minecraft 1.20.1 net.minecraft.client.player.LocalPlayer: the client's own player, moved each tick by its input.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    /** Reads the input, then walks (0.1 a tick, 0.13 sprinting, 0.03 sneaking) and jumps from it before the usual tick. */
    @Override
    public void m_8119_() {
        f_108618_.m_214106_(f_108618_.f_108573_, 0.3F);
        float forward = f_108618_.f_108567_, strafe = f_108618_.f_108566_;
        double speed = f_108618_.f_108573_ ? 0.03 : m_20142_() ? 0.13 : 0.1, yaw = Math.toRadians(m_146908_());
        double dx = (strafe * Math.cos(yaw) - forward * Math.sin(yaw)) * speed, dz = (forward * Math.cos(yaw) + strafe * Math.sin(yaw)) * speed;
        Vec3 motion = m_20184_();
        double dy = f_108618_.f_108572_ && m_20096_() ? 0.42 : motion.f_82480_;
        m_20334_(dx, dy, dz);
        if (dx != 0 || dz != 0) m_6034_(m_20185_() + dx, m_20186_(), m_20189_() + dz);
        super.m_8119_();
    }
}
