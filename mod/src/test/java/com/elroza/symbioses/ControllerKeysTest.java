/*
 * Presses the keys of a bonded controller on Dev's client and checks their effect on the host
 * through `list`, `frame` and chat output. Each test places Dev in its own x lane and bonds to a
 * freshly summoned mob or joined player through the local bond helper. It then presses keys,
 * advances ticks and reads health, armour, effects, powers or the HUD gauge by regex. bond always
 * unbonds first and most tests end with unbond, so a bond from one test does not carry into the
 * next.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The bonded controller's keys (G, L, K, Y, B, J, Palladium's ability keys), pressed on Dev's client. */
class ControllerKeysTest {
    /** Dev in native form at x (each test has its own lane), then bonded to the host with that id. */
    private static String bond(int x, int y, String host) {
        unbond(); // from a test that failed half-way
        // Dev is placed at the centre of the lane's block before taking the native body; for x =
        // -12 the teleport goes to -11.5 65 0.5.
        run("/tp Dev " + (x + 0.5) + " " + y + " 0.5", "/Symbioses Dev venom", "tick 2");
        // The use and three ticks must print "Bonded to". The whole output is returned and shown
        // on failure.
        String out = run("use " + host, "tick 3");
        assertTrue(out.contains("Bonded to"), out);
        return out;
    }

    /**
     * Summons the mob at the block centre x + 0.5, runs one tick, and returns the last id printed,
     * or null when none was printed.
     */
    private static String mob(String type, int x, double y, double z) { return lastId(run("/summon minecraft:" + type + " " + (x + 0.5) + " " + y + " " + z, "tick 1")); }

    /**
     * Joins the player, keeps the last printed id, then moves them to x + 0.5, 65, 2.5, two blocks
     * along z from where bond puts Dev.
     */
    private static String player(String name, int x) { String id = lastId(run("join " + name)); run("/tp " + name + " " + (x + 0.5) + " 65 2.5", "tick 1"); return id; }

    /** Whether the frame drew the entity with the partial transformation layer. */
    private static boolean partialLayer(String frame, String id) {
        return drawn(frame, id).contains("PartialTransformationLayer");
    }

    /** Lit segments of the phenethylamine gauge (ten bars in place of the experience bar). */
    private static int gauge(String frame) {
        // The HUD prints "fill 15x3 #ffb85c4d" for one lit bar and "N fills 15x3 ..." for several.
        // A missing count group gives 1, a present one is parsed after trimming its space, and no
        // match gives 0. For "[hud] 10 fills 15x3 #ffb85c4d" the result is 10.
        Matcher m = Pattern.compile("\\[hud\\] (\\d+ )?fills? 15x3 #ffb85c4d").matcher(frame);
        return m.find() ? m.group(1) == null ? 1 : Integer.parseInt(m.group(1).trim()) : 0;
    }

    private static float health(String id) {
        // Reads the number before the slash in the entity's `list` line, or -1 when the entity is
        // not listed or shows no health.
        Matcher m = Pattern.compile("health ([0-9.]+)/").matcher(line(id));
        return m.find() ? Float.parseFloat(m.group(1)) : -1.0F;
    }

    /**
     * The unbond key, with three ticks for the release. It is also called when Dev is not bonded,
     * from bond's first line.
     */
    private static void unbond() { run("key unbond", "tick 3"); }

    @Test
    void partialFormCyclesArmsLegsAndOffOnTheHost() {
        String host = player("Pia", -12);
        bond(-12, 65, host);
        run("key 294"); // third person, so the host is drawn
        try {
            // First press gives the arms: the layer is drawn and the host gains armour 3, but no
            // speed yet.
            String arms = run("key partial_form", "tick 1", "frame");
            assertTrue(partialLayer(arms, host), arms);
            assertTrue(line(host).contains(" armor 3") && !line(host).contains("minecraft:speed"), line(host));
            String joined = run("connect Quin", "tick 1", "as Quin frame"); // a player who comes now starts tracking the host
            run("leave Quin");
            assertTrue(partialLayer(joined, host), "shown to a new tracker: " + joined);
            // Second press gives the legs, which add Speed 4 while the layer stays.
            String legs = run("key partial_form", "tick 1", "frame");
            assertTrue(partialLayer(legs, host) && line(host).contains("minecraft:speed 4"), legs);
            // Third press turns the form off, removing the layer, the armour and the speed.
            String off = run("key partial_form", "tick 1", "frame");
            assertFalse(partialLayer(off, host), off);
            assertFalse(line(host).contains("minecraft:speed") || line(host).contains(" armor 3"), line(host));
        } finally {
            run("key 294", "key 294"); // back to first person
            unbond();
        }
    }

    @Test
    void aMobHostLosesThePartialFormsBonusesWhenReleased() {
        String villager = mob("villager", 10, 65, 2.5);
        bond(10, 65, villager);
        // Two presses reach the legs stage, where the villager shows both armour 3 and Speed 4.
        run("key partial_form", "tick 1", "key partial_form", "tick 1");
        assertTrue(line(villager).contains(" armor 3") && line(villager).contains("minecraft:speed 4"), line(villager));
        // The release comes from the command, not the key, and the mob host must still lose both
        // bonuses.
        assertTrue(run("/SymbiosesUnbond", "tick 2").contains("bond was released"));
        assertFalse(line(villager).contains(" armor 3") || line(villager).contains("minecraft:speed"), "a mob loses them too: " + line(villager));
    }

    @Test
    void partialArmsHitHarderAndMineFaster() {
        String host = player("Abe", -8);
        String zombie = mob("zombie", -8, 65, 4.5);
        run("/setblock -8 66 5 minecraft:bell"); // in front of the host, past the zombie
        bond(-8, 65, host);
        // Arms, then control of the host. Five ticks let the attack charge fill before the left
        // click lands on the zombie.
        run("key partial_form", "key take_give_control", "tick 5", "click left", "tick 2");
        // the host's bare-handed hit (1 at full charge, less the zombie's armour) is tripled; the controller's own hit is not
        assertEquals(16.1F, health(zombie), 0.05F);
        // The zombie is cleared from the line of sight, so the left click held for 80 ticks digs
        // the bell. That covers the 75 ticks the doubled speed needs, half of 150.
        run("/kill @e[type=minecraft:zombie]", "click left 80", "tick 1");
        // a bell (hardness 5) takes 150 ticks by hand: the arms double the dig speed, so it is gone
        assertTrue(run("/setblock -8 66 5 minecraft:bell").contains("Changed the block"));
        unbond();
    }

    @Test
    void partialLegsTakeNoFallDamage() {
        // A single bedrock block at y 75 holds the zombie, and a three-block ledge at y 69 stops
        // the first fall; its top is y 70, as the later position shows.
        run("/setblock 12 75 0 minecraft:bedrock");
        for (int z = 1; z <= 3; z++) run("/setblock 12 69 " + z + " minecraft:bedrock");
        String host = mob("zombie", 12, 76, 0.5);
        bond(12, 76, host);
        // With control taken, Dev walks the host forward for 8 ticks off the perch, and 30 ticks
        // let the drop finish.
        run("key take_give_control", "tick 1", "key forward 8", "tick 30");
        float afterFall = health(host); // six blocks down onto the ledge hurt
        assertTrue(afterFall < 20.0F && line(host).contains("at (12.50, 70.00"), line(host));
        run("key partial_form", "key partial_form", "tick 1", "key forward 20", "tick 30"); // arms, then legs (arms alone cannot walk)
        assertTrue(line(host).contains(", 65.00,"), line(host));
        assertEquals(afterFall, health(host), 0.01F); // legs: five more blocks down, no damage
        unbond();
    }

    @Test
    void takeAndGiveBackControlOfAPlayerHost() {
        String host = player("Lena", -4);
        bond(-4, 65, host);
        // Before control is taken Lena walks herself: 3 ticks forward move her from z 2.5 to 2.8.
        assertTrue(run("as Lena key forward 3").contains("at (-3.50, 65.00, 2.80)"));
        // Once control is taken, Lena's own forward input no longer moves her, so she stays at
        // 2.80, and Dev's main hand is cancelled by RenderHandEvent.
        String taken = run("key take_give_control", "tick 1", "as Lena key forward 3", "frame");
        assertTrue(taken.contains("Lena") && taken.contains("at (-3.50, 65.00, 2.80)"), taken);
        assertTrue(taken.contains("hand main_hand canceled by RenderHandEvent"), taken);
        // Given back, the same 3 ticks move her on to 3.10, and the ordinary arm is drawn again.
        String given = run("key take_give_control", "tick 1", "as Lena key forward 3", "frame");
        assertTrue(given.contains("at (-3.50, 65.00, 3.10)") && given.contains("hand main_hand: arm"), given);
        unbond();
    }

    @Test
    void eatHostDrainsIntegrityFeedsPhenethylamineAndHurtsTheHost() {
        String host = mob("zombie", 0, 65, 2.5);
        bond(0, 65, host);
        int bars = 10;
        // The gauge starts at 10. Up to 25 steps of 1000 ticks, 25000 in all, run until a frame
        // shows fewer bars.
        for (int i = 0; i < 25 && bars == 10; i++) bars = gauge(run("tick 1000", "frame")); // a day (24000 ticks) drains a bar
        String eaten = run("key eat_host", "tick 1", "frame");
        // One eat takes 5% of integrity and lights exactly one more bar than before.
        assertTrue(eaten.contains("Host Integrity: 95%") && gauge(eaten) == bars + 1, eaten);
        run("key eat_host", "tick 1");
        String hurt = line(host); // integrity 90: slowness and weakness at the lowest level
        assertTrue(hurt.contains("minecraft:slowness ") && hurt.contains("minecraft:weakness ") && !hurt.contains("slowness 2"), hurt);
        // Sixteen more presses without a tick: 90 - 16 × 5 = 10%, the level at which slowness
        // reaches 5.
        for (int i = 0; i < 16; i++) run("key eat_host");
        assertTrue(run("frame").contains("Host Integrity: 10%"));
        assertTrue(line(host).contains("minecraft:slowness 5"), line(host));
        // Two more presses: 10 - 2 × 5 = 0.
        run("key eat_host", "key eat_host", "tick 1");
        assertEquals(0.0F, health(host)); // integrity 0 kills the host
        unbond();
    }

    @Test
    void healHostCostsTwoFoodPoints() {
        String host = player("Hana", 4);
        bond(4, 65, host);
        // Hana takes 12 damage, and one eat lowers integrity to 95% so the heal has something to
        // restore.
        run("/damage Hana 12", "key eat_host", "tick 1");
        String healed = run("key host_heal", "tick 1", "frame");
        assertTrue(healed.contains("Host Integrity: 100%"), healed);
        // One heal brings integrity back to 100% and costs 2 of Hana's 20 food, hence food 18.
        assertTrue(line(host).contains("health 18.0/20.0") && line(host).contains("food 18 "), line(host));
        // Nine more heals cost 18 food, 18 - 9 × 2 = 0, so the next heal is refused.
        for (int i = 0; i < 9; i++) run("key host_heal");
        run("tick 1");
        assertTrue(line(host).contains("food 0 "), line(host));
        assertTrue(run("key host_heal", "tick 1").contains("[chat Dev] Not enough hunger to heal the host."));
        unbond();
    }

    @Test
    void headChompNeedsTheSuitArmsAndBitesForItsReward() {
        String host = mob("zombie", 8, 65, 2.5);
        String victim = mob("villager", 8, 65, 4.5);
        bond(8, 65, host);
        assertTrue(run("key head_chomp", "tick 1").contains("[actionbar Dev] Head Chomp requires Suit Up."));
        run("key palladium.ability_1", "tick 100"); // the full transformation suits up
        // The first press arms the chomp. A second press at once only reports the 5-second
        // recharge.
        assertTrue(run("key head_chomp", "tick 1").contains("[actionbar Dev] Head Chomp Armed"));
        assertTrue(run("key head_chomp", "tick 1").contains("[actionbar Dev] Head Chomp recharging: 5s"));
        run("attack " + victim, "tick 1");
        assertEquals(0.0F, health(victim)); // 20 damage kills the villager
        // Entity 1 is Dev, whose line must show saturation and health boost after the bite.
        String dev = line("1");
        assertTrue(dev.contains("minecraft:saturation") && dev.contains("minecraft:health_boost"), dev);
        unbond();
    }

    @Test
    void powerSetSwitchBetweenSymbioteAndHostPowers() {
        String host = player("Kai", -14);
        // Kai gets two superpowers, so the host set has two entries to cycle through.
        run("/superpower Kai fsang:viltrumite", "/superpower Kai fsang:space_power");
        bond(-14, 65, host);
        // Switching to host powers gives Dev (entity 1) Kai's powers, and the HUD box reads HOST.
        String toHost = run("key power_set_switch", "tick 1", "frame");
        assertTrue(toHost.contains("[actionbar Dev] Host Powers selected") && toHost.contains("[hud] HOST"), toHost);
        assertTrue(line("1").contains("fsang:viltrumite") && line("1").contains("fsang:space_power"), line("1"));
        // Each switch_ability_list press moves to the next host power and wraps around,
        // space_power then viltrumite.
        assertTrue(run("key palladium.switch_ability_list").contains("Host powers: fsang:space_power"));
        assertTrue(run("key palladium.switch_ability_list").contains("Host powers: fsang:viltrumite"));
        // Switching back restores Dev's symbiote power list and the SYM box.
        String toSymbiote = run("key power_set_switch", "tick 1", "frame");
        assertTrue(toSymbiote.contains("Symbiote Powers selected") && toSymbiote.contains("[hud] SYM"), toSymbiote);
        assertTrue(line("1").contains("powers [fsang_secondary:symbiote_natural]"), line("1"));
        unbond();
    }

    @Test
    void evokerHostCastsVexesAndFangsWithCooldowns() {
        String host = mob("evoker", 14, 65, 0.5);
        // The villager stands 2.5 blocks in front of the evoker, in reach of a fang line.
        String villager = mob("villager", 14, 65, 3.0);
        bond(14, 65, host);
        run("key palladium.ability_2", "tick 1", "key palladium.ability_2", "tick 1");
        assertEquals(3, vexes()); // the second cast is within the 200-tick cooldown
        // One fang line, given 20 ticks to strike, takes the villager from 20 health to 14.
        run("key palladium.ability_3", "tick 20");
        assertEquals(14.0F, health(villager), 0.01F); // one fang of the line bit it
        // A second cast at once does nothing, so health stays at 14.
        run("key palladium.ability_3", "tick 20");
        assertEquals(14.0F, health(villager), 0.01F);
        // After the 200-tick cooldown a new cast adds three more vexes, six in all.
        run("tick 200", "key palladium.ability_2", "tick 1");
        assertEquals(6, vexes());
        unbond();
    }

    /**
     * Counts "minecraft:vex " in the list output. Split with limit -1 keeps trailing empty pieces,
     * so n matches always give n + 1 parts, even when one ends the text.
     */
    private static int vexes() { return run("list").split("minecraft:vex ", -1).length - 1; }
}
