// Stand-in for Minecraft 1.20.1 net.minecraft.client.player.LocalPlayer: the client's own player, moved each tick by its input.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ServerboundPlayerAbilitiesPacket;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends AbstractClientPlayer {
    public Input f_108618_;
    private final Minecraft minecraft;
    private int jumpTriggerTime;
    private Vec3 pushed = Vec3.f_82478_; // what the last tick's push step (LivingEntity) added to the motion, moved by in this tick

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.minecraft = minecraft;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    /**
     * Reads the input, then walks (0.1 a tick, 0.13 sprinting, 0.03 sneaking, plus the last tick's push) and jumps from it, or flies (up 0.375 a tick with jump,
     * down with sneak), stopped by blocks, before the usual tick. Where it may fly, jump pressed twice within 7 ticks starts or stops flying.
     */
    @Override
    public void m_8119_() {
        Abilities abilities = m_150110_();
        boolean wasJumping = f_108618_.f_108572_;
        f_108618_.m_214106_(f_108618_.f_108573_ && !abilities.f_35935_, 0.3F);
        if (jumpTriggerTime > 0) jumpTriggerTime--;
        if (abilities.f_35936_ && !wasJumping && f_108618_.f_108572_) {
            if (jumpTriggerTime == 0) jumpTriggerTime = 7;
            else { abilities.f_35935_ = !abilities.f_35935_; jumpTriggerTime = 0; m_6885_(); }
        }
        boolean flying = abilities.f_35935_, ground = m_20096_();
        float forward = f_108618_.f_108567_, strafe = f_108618_.f_108566_;
        double speed = f_108618_.f_108573_ && !flying ? 0.03 : m_20142_() ? 0.13 : 0.1, yaw = Math.toRadians(m_146908_());
        double dx = (strafe * Math.cos(yaw) - forward * Math.sin(yaw)) * speed + pushed.f_82479_, dz = (forward * Math.cos(yaw) + strafe * Math.sin(yaw)) * speed + pushed.f_82481_;
        double dy = flying ? ((f_108618_.f_108572_ ? 1 : 0) - (f_108618_.f_108573_ ? 1 : 0)) * 0.375 : f_108618_.f_108572_ && ground ? 0.42 : m_20184_().f_82480_;
        m_20334_(dx, dy, dz);
        m_6478_(MoverType.SELF, new Vec3(dx, flying ? dy : 0.0, dz));
        if (!flying) m_6853_(ground); // no gravity here: walking keeps the ground it had
        Vec3 before = m_20184_();
        super.m_8119_();
        pushed = new Vec3(m_20184_().f_82479_ - before.f_82479_, 0.0, m_20184_().f_82481_ - before.f_82481_);
    }

    /** Tells the server that the player started or stopped flying. */
    @Override public void m_6885_() { if (minecraft.m_91403_() != null) minecraft.m_91403_().m_104955_(new ServerboundPlayerAbilitiesPacket(m_150110_().f_35935_)); }
}
