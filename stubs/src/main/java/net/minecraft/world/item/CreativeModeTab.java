// Stand-in for Minecraft 1.20.1 net.minecraft.world.item.CreativeModeTab: a creative tab, known by its key.
package net.minecraft.world.item;

public class CreativeModeTab {}
