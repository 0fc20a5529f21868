// Stand-in for Minecraft 1.20.1 net.minecraft.client.model.geom.builders.CubeDeformation: how far a box is grown on each side.
package net.minecraft.client.model.geom.builders;

public record CubeDeformation(float grow) {}
