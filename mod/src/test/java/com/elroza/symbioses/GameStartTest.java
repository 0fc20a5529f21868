package com.elroza.symbioses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.Function;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

/** The start as the README runs it: the stand-in game loads the mod, then takes console lines. */
class GameStartTest {
    @Test
    void loadsTheModAndTakesConsoleLines() {
        PrintStream console = System.out;
        ByteArrayOutputStream started = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) { console.write(b); started.write(b); }
        }, true));
        Function<String, String> game = Main.start();
        String loaded = started.toString();
        assertTrue(loaded.contains("symbioses=31") && loaded.contains("symbioses:symbiote_unstable")
                && loaded.contains("72 messages on symbioses:bonding") && loaded.contains("mode_wheel"), loaded);

        assertTrue(game.apply("/summon minecraft:zombie 3 65 0").contains("Summoned new minecraft:zombie"));
        assertTrue(game.apply("join Alex").contains("Alex joined"));
        assertTrue(game.apply("key forward 5").contains("Dev"));
        String list = game.apply("list");
        assertTrue(list.contains("minecraft:zombie") && list.contains("'Alex'"), list);
        assertTrue(!list.contains("'Dev' at (0.50, 65.00, 0.50)"), "walking forward moved Dev: " + list);
        assertTrue(game.apply("frame").contains("drawn by VanillaMobRenderer"));
    }
}
