// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.Pose: only what the symbioses mod calls.
package net.minecraft.world.entity;

public enum Pose { STANDING }
