/*
 * Drives a running game through the shared Console from JUnit: each test issues console commands
 * such as joins, summons, key presses and ticks, then asserts on substrings of the entity list, a
 * rendered frame or chat. The tests share one world and the player Dev, and every test ends with a
 * body-return command for Dev or Pea. Helpers pick a list line, its health text or the lit count
 * of the phenethylamine gauge, and drainOnce advances time until that gauge drops.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Capture in a symbiote container, chocolate and phenethylamine, bells, damage, death and respawn, from the console. */
class CaptureAndSurvivalTest {
    /**
     * Startup output of Console.start, read only by the chocolate test's creative tab check.
     */
    private static String loaded;

    /**
     * Runs once before any test, so loaded is set before the chocolate test reads it.
     */
    @BeforeAll
    static void start() { loaded = Console.start(); }

    /** The list line of a player (by name) or an entity (by id). */
    private static String line(String list, String who) {
        // Matches a line starting with '#', the id and a space, or one holding the name in quotes;
        // the first match wins, and an empty string comes back when none does.
        return list.lines().filter(l -> l.startsWith("#" + who + " ") || l.contains(" '" + who + "' ")).findFirst().orElse("");
    }

    private static String health(String who) {
        // Takes the first 'health current/max' text of that line, e.g. 'health 16.1/20.0'; a
        // missing line or reading gives an empty string.
        Matcher m = Pattern.compile("health [0-9.]+/[0-9.]+").matcher(line(run("list"), who));
        return m.find() ? m.group() : "";
    }

    /** The lit segments of the phenethylamine gauge Dev's HUD draws in place of the experience bar. */
    private static int gauge() {
        String frame = run("frame");
        // The gauge is read only while the HUD cancels the experience bar, so a frame without that
        // cancel fails here.
        assertTrue(frame.contains("experience_bar canceled"), frame);
        Matcher m = Pattern.compile("\\[hud\\] (?:(\\d+) fills|fill) 15x3 #ffb85c4d").matcher(frame);
        // A match like '7 fills 15x3' gives 7, a lone 'fill 15x3' leaves the count group null and
        // gives 1, and no match gives 0.
        return !m.find() ? 0 : m.group(1) == null ? 1 : Integer.parseInt(m.group(1));
    }

    private static int drainOnce() {
        int before = gauge(), now = before;
        // Steps 1000 ticks at a time, at most 30 times, stopping once the reading changes; a gauge
        // that stays put for 30000 ticks fails the assertion below.
        for (int i = 0; i < 30 && now == before; i++) { run("tick 1000"); now = gauge(); }
        assertEquals(before - 1, now, "one unit drains at a time");
        return now;
    }

    @Test
    void captureSealsHoldsTheCameraWearsTheContainerAndReleasesAfter40Ticks() {
        run("join Cap1");
        String plain = lastId(run("join Plain1"));
        run("/Symbioses Dev venom", "/give Cap1 fsang:symbiote_empty_dna");
        // Plain1 is not in symbiote form, so using the empty container on it seals nothing.
        assertFalse(run("as Cap1 use " + plain).contains("sealed"), "only a player in symbiote form is sealed");
        assertTrue(run("as Cap1 use 1").contains("[chat Dev] You were sealed inside a Symbiote Container"));
        assertTrue(run("tick 2", "frame").contains("camera at 0.22 66.07 0.98"), "the camera is held at Cap1's container");
        assertTrue(run("click left", "frame").contains("[hud] Container Integrity at 99%"));
        // Using the container right after the capture does not release; only once 40 more ticks
        // pass does it.
        assertFalse(run("as Cap1 use item").contains("released"), "not within 40 ticks of the capture");
        String released = run("tick 40", "as Cap1 use item");
        assertTrue(released.contains("[chat Dev] You were released from the Symbiote Container"), released);
        assertTrue(run("tick 1", "frame").contains("camera at 0.50 65.28 0.50"), "set free at the holder");
        run("/SymbiosesBodyReturn Dev");
    }

    @Test
    void aDestroyedContainerSendsTheCaptiveBackToSpawn() {
        // Cap2 leaves the game with Dev sealed, and within 20 ticks Dev is told it reformed at
        // spawn.
        run("join Cap2", "/Symbioses Dev venom", "/give Cap2 fsang:symbiote_empty_dna", "as Cap2 use 1", "tick 5", "leave Cap2");
        String out = run("tick 20");
        assertTrue(out.contains("[chat Dev] Your container was destroyed. You reformed at spawn."), out);
        assertTrue(line(run("list"), "Dev").contains("at (0.50, 65.10, 0.50)"), "at spawn, on the floor");
        run("/SymbiosesBodyReturn Dev");
    }

    @Test
    void chocolateFeedsTheBondedSymbioteUpToTheCodesLimits() {
        assertTrue(loaded.contains("creative tab food_and_drinks [1 symbioses:chocolate_bar]"), loaded);
        String zombie = lastId(run("/summon minecraft:zombie 10 65 10"));
        String tooltip = run("/give Dev symbioses:chocolate_bar 1", "tick 20", "tooltip 0");
        assertTrue(tooltip.contains("[tooltip] item.symbioses.chocolate_bar") && !tooltip.contains("Phenethylamine"), "not for a plain player: " + tooltip);
        // Dev eats the first bar while plain, then takes the venom form and bonds the zombie
        // before a new bar, whose tooltip now shows an amount.
        run("use item", "tick 40", "join Choc", "/Symbioses Dev venom", "use " + zombie, "/give Dev symbioses:chocolate_bar 1", "tick 20");
        assertTrue(run("tooltip 0").contains("[tooltip] item.symbioses.chocolate_bar | Phenethylamine Amount: 1 Bar"));
        int drained = drainOnce();
        // Choc hurts the zombie so the fed bar adds, and 'key use 40' holds use for 40 ticks to
        // eat it.
        run("as Choc attack " + zombie, "key take_give_control", "tick 2", "key use 40");
        assertEquals(drained + 1, gauge(), "the last bar, fed to the hurt host, adds one");
        run("/give Dev symbioses:chocolate_bar 10");
        for (int i = 0; i < 9; i++) run("tick 5", "key use 40");
        assertEquals(10, gauge(), "at most 10");
        int again = drainOnce();
        // After one drain the last bar of the stack is eaten, yet the reading stays at the drained
        // value.
        run("tick 5", "key use 40");
        assertEquals(again, gauge(), "no more than 10 bars count");
        run("/SymbiosesUnbond Dev", "/SymbiosesBodyReturn Dev");
    }

    @Test
    void runningOutOfPhenethylamineKillsAndRespawnsAtTheOrigin() {
        run("join Pea", "/Symbioses Pea venom");
        String zombie = lastId(run("/summon minecraft:zombie -20 65 0"));
        assertTrue(run("as Pea use " + zombie).contains("Bonded"));
        // 240040 ticks are ten drains of 24000 ticks plus 40 more.
        run("tick 240040");
        assertEquals("health 0.0/20.0", health("Pea"), "ten drains of 24000 ticks kill");
        assertTrue(run("as Pea respawn").contains("Pea respawned as #"));
        String pea = line(run("tick 5", "list"), "Pea");
        assertTrue(pea.contains("at (0.50, -48.00, 0.50)") && pea.contains("SymbiosesNativeMorph"), pea);
        run("/SymbiosesBodyReturn Pea");
    }

    @Test
    void bellsWeakenTheBondedSymbioteAndEjectItAfterTenRings() {
        String zombie = lastId(run("/summon minecraft:zombie 20 65 20"));
        run("join Ring", "/Symbioses Dev venom", "use " + zombie, "/setblock 22 65 20 minecraft:bell", "/setblock 60 65 20 minecraft:bell");
        // The far bell, 40 blocks from the zombie, adds no effects.
        run("as Ring use 60 65 20");
        assertFalse(line(run("list"), zombie).contains("effects"), "a bell 40 blocks away");
        // The near bell is two blocks from the zombie: four rings weaken and slow the host without
        // making it unstable, the fifth adds the unstable effect, and ten in all eject Dev.
        for (int i = 0; i < 4; i++) run("as Ring use 22 65 20");
        String host = line(run("tick 1", "list"), zombie);
        assertTrue(host.contains("minecraft:weakness") && host.contains("minecraft:slowness 3") && !host.contains("unstable"), host);
        run("as Ring use 22 65 20");
        assertTrue(line(run("list"), zombie).contains("symbioses:symbiote_unstable"));
        assertTrue(run("tick 1", "frame").contains("[hud] fill 427x240 #"), "the sonic exposure covers Dev's screen");
        for (int i = 0; i < 5; i++) run("as Ring use 22 65 20");
        String frame = run("tick 1", "frame");
        assertFalse(frame.contains("Host Integrity") || frame.contains("fill 427x240"), "ejected from the host: " + frame);
        assertFalse(line(run("list"), zombie).contains("effects"), "the released host is cleared");
        run("/SymbiosesBodyReturn Dev");
    }

    @Test
    void aBondedPairCannotHurtEachOtherAndPartialArmsTripleTheHostsPunch() {
        String host = lastId(run("join Hst6")), zombie = lastId(run("/summon minecraft:zombie 30 65 30"));
        run("/Symbioses Dev venom", "use " + host, "tick 10");
        String health = health("Dev");
        // The host punching its controller leaves Dev's health unchanged, and /damage on Dev is
        // refused outright.
        run("as Hst6 attack 1");
        assertEquals(health, health("Dev"), "the host's punch on its controller");
        assertTrue(run("/damage Dev 4").contains("Target is either invulnerable or not damageable"));
        // One plain punch of 0.94 and one with partial arms of 2.94 take 3.88 off 20, shown as
        // 16.1.
        run("tick 10", "as Hst6 attack " + zombie, "key partial_form", "tick 10", "as Hst6 attack " + zombie);
        assertEquals("health 16.1/20.0", health(zombie), "0.94 plain, then 2.94 with the arms");
        run("/SymbiosesUnbond Dev", "/SymbiosesBodyReturn Dev");
    }

    @Test
    void partialLegsTakeNoFallDamage() {
        String plain = lastId(run("/summon minecraft:zombie 50 70 50")), legs = lastId(run("/summon minecraft:zombie 60 70 50"));
        // The zombie starts at y 70 above bedrock at y 60 and lands at y 61, a 9-block fall, while
        // Dev steers it.
        run("/setblock 50 60 50 minecraft:bedrock", "/setblock 60 60 50 minecraft:bedrock", "/Symbioses Dev venom", "use " + plain, "tick 2", "key take_give_control", "tick 40");
        assertTrue(health(plain).startsWith("health 14.1/"), "a fall of 9 blocks hurts the steered host (a strong bond raises its max health): " + health(plain));
        // Two partial_form presses, where one press above gave arms, reach the legs form before
        // the same fall.
        run("/SymbiosesUnbond Dev", "use " + legs, "tick 2", "key partial_form", "tick 2", "key partial_form", "tick 2", "key take_give_control", "tick 40");
        assertTrue(line(run("list"), legs).contains("at (60.00, 61.00, 50.00) health 20.0/"), "the same fall in the legs form");
        run("/SymbiosesUnbond Dev", "/SymbiosesBodyReturn Dev");
    }

    @Test
    void lethalDamageInTheFullFormLeavesTheControllerAtOneHealth() {
        String zombie = lastId(run("/summon minecraft:zombie 40 65 40"));
        // After the full form ability and 100 ticks, 100 damage leaves Dev at 1 health of a 40
        // maximum.
        run("/Symbioses Dev venom", "use " + zombie, "tick 2", "key palladium.ability_1", "tick 100", "/damage Dev 100");
        assertEquals("health 1.0/40.0", health("Dev"));
        run("tick 100", "/SymbiosesUnbond Dev", "/SymbiosesBodyReturn Dev");
    }

    @Test
    void aHostsDeathReleasesItsController() {
        String host = lastId(run("join Host7"));
        run("/Symbioses Dev venom", "use " + host, "tick 2");
        assertTrue(run("/kill Host7").contains("[chat Dev] The Symbiote bond was released"));
        assertFalse(run("tick 1", "frame").contains("Host Integrity"));
        // Host7 respawns once at spawn; a second request errors since it is no longer dead.
        assertTrue(run("as Host7 respawn").contains("[server] Host7 respawned as #" + host + " at (0.50, 65.00, 0.50)"));
        assertTrue(run("as Host7 respawn").contains("error: Host7 is not dead"));
        run("/SymbiosesBodyReturn Dev");
    }

    @Test
    void theDeathBarFallsAndASymbioteRespawnsInItsForm() {
        // Dev dies in venom form and respawns; 320 ticks later the death bar reads 95%, and a
        // further 6000 ticks leave Dev at zero health.
        run("/Symbioses Dev venom", "/kill Dev", "respawn");
        assertTrue(run("tick 320", "frame").contains("[hud] Death Bar: 95%"));
        run("tick 6000");
        assertEquals("health 0.0/20.0", health("Dev"), "the empty bar kills");
        // The respawn after the bar kills brings back the invisible native morph with a full bar.
        run("respawn", "tick 20");
        String dev = line(run("list"), "Dev");
        assertTrue(dev.contains("invisible") && dev.contains("SymbiosesNativeMorph"), "the form comes back after the respawn: " + dev);
        assertTrue(run("frame").contains("[hud] Death Bar: 100%"));
        run("/SymbiosesBodyReturn Dev");
    }
}
