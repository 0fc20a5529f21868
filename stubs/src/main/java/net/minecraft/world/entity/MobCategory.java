// Stand-in for Minecraft 1.20.1 net.minecraft.world.entity.MobCategory: only what the symbioses mod calls.
package net.minecraft.world.entity;

public enum MobCategory { MONSTER, CREATURE, MISC }
