/*
 * Starts the game, checks the mod's load report, then sends console lines for summoning, joining,
 * walking, listing and rendering, matching each reply.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The start as the README runs it: the stand-in game loads the mod, then takes console lines. */
class GameStartTest {
    @Test
    void loadsTheModAndTakesConsoleLines() {
        String loaded = Console.start();
        // The load report must name the mod's count, the unstable symbiote, the bonding message
        // count and the wheel key.
        assertTrue(loaded.contains("symbioses=31") && loaded.contains("symbioses:symbiote_unstable")
                && loaded.contains("72 messages on symbioses:bonding") && loaded.contains("mode_wheel"), loaded);

        assertTrue(run("/summon minecraft:zombie 3 65 0").contains("Summoned new minecraft:zombie"));
        assertTrue(run("join Alex").contains("Alex joined"));
        assertTrue(run("key forward 5").contains("Dev"));
        String list = run("list");
        assertTrue(list.contains("minecraft:zombie") && list.contains("'Alex'"), list);
        // After the forward key the controller must no longer be at (0.50, 65.00, 0.50).
        assertTrue(!list.contains("'Dev' at (0.50, 65.00, 0.50)"), "walking forward moved Dev: " + list);
        assertTrue(run("frame").contains("drawn by VanillaMobRenderer"));
    }
}
