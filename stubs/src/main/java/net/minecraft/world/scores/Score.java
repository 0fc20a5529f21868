// Stand-in for Minecraft 1.20.1 net.minecraft.world.scores.Score: only what the symbioses mod calls.
package net.minecraft.world.scores;

public class Score {
    private int score;
    public int m_83400_() { return score; }
    public void m_83402_(int score) { this.score = score; }
}
