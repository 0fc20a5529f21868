// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.WalkAnimationState: only what the symbioses mod calls.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speed, position;
    public void m_267566_(float target, float factor) { speed += (target - speed) * factor; position += speed; }
    public float m_267731_() { return speed; }
    public float m_267756_() { return position; }
}
