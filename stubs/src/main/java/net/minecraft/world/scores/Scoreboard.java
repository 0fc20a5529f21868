// Stand-in for Minecraft 1.20.1 net.minecraft.world.scores.Scoreboard: only what the symbioses mod calls.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

/** Objectives by name, and each score holder's score per objective. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();

    public Objective m_83477_(String name) { return objectives.get(name); }
    public Objective addObjective(String name) { return objectives.computeIfAbsent(name, Objective::new); }
    public Score m_83471_(String holder, Objective objective) { return scores.computeIfAbsent(holder, h -> new HashMap<>()).computeIfAbsent(objective, o -> new Score()); }
}
