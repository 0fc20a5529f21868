// Stand-in for Minecraft 1.20.1 net.minecraft.world.scores.Objective: only what the symbioses mod calls.
package net.minecraft.world.scores;

public class Objective {
    private final String name;
    public Objective(String name) { this.name = name; }
    @Override public String toString() { return name; }
}
