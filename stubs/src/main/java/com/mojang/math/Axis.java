// Stand-in for Minecraft 1.20.1 com.mojang.math.Axis: only what the symbioses mod calls.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = of(1, 0, 0), f_252436_ = of(0, 1, 0), f_252403_ = of(0, 0, 1);

    Quaternionf m_252961_(float radians);

    default Quaternionf m_252977_(float degrees) { return m_252961_((float) Math.toRadians(degrees)); }

    private static Axis of(float x, float y, float z) { return r -> new Quaternionf().rotationAxis(r, new Vector3f(x, y, z)); }
}
