/*
 * Opens the mode wheel, reads the entries the frame's HUD lines show, aims the cursor at one and
 * clicks. It then checks what the server did through console output, the entity list and frames.
 * Entries are found by their place in the shown list, because the host type changes what is
 * offered and so shifts positions. Players added through join are kept in joined and removed after
 * each test, once held keys are released and the bond is ended.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The mode wheel while bonded: each entry picked with the mouse, through its packet to what the server does. */
class ModeWheelTest {
    /**
     * Every label the wheel may show. A HUD line counts as an entry only on an exact match, so a
     * renamed entry drops out of shown and its test fails as not offered.
     */
    private static final List<String> LABELS = List.of("Head Mode", "Tendril Mode", "Half Head Mode", "Head Coverage", "Host Heal", "Eat Host",
            "Entity Detection", "Inventory Suit up Switch", "Partial Transformation", "Symbiote Parachute", "Kick Off", "Arachnid Unique Switch", "Host Switch Hand");

    /** Each test ends unbonded, with its joined players gone, whatever state it stopped in. */
    @AfterEach
    void unbondAndLeave() {
        // Keys and buttons are released before unbonding, so a test stopped mid-hold carries no
        // held input into the next.
        run("key mode_wheel up", "click right up", "key unbond 30", "tick 2");
        // Each player this test joined leaves, so the next test starts without them.
        for (String name : joined) run("leave " + name);
        joined.clear();
    }

    /**
     * Filled by join. JUnit makes a new instance per test by default, so the list holds only this
     * test's players.
     */
    private final List<String> joined = new ArrayList<>();

    private String join(String name) { joined.add(name); return id(run("join " + name)); }

    /** The entries the open wheel shows, in their order (clockwise from the top). */
    private static List<String> shown(String frame) { return frame.lines().filter(l -> l.startsWith("[hud] ")).map(l -> l.substring(6)).filter(LABELS::contains).toList(); }

    /** Holds the wheel key, moves the freed cursor onto the entry, clicks it and lets go; returns what that printed. */
    private static String wheel(String label) {
        // The entries are read from one frame with the key held. The index comes from this shown
        // list, not from LABELS, because each host gets its own set.
        List<String> entries = shown(run("key mode_wheel down", "tick 1", "frame"));
        int i = entries.indexOf(label);
        // A missing label fails with the entries that were shown.
        assertTrue(i >= 0, label + " not offered: " + entries);
        // aim gets the index and the entry count. After the click the key is released, and two
        // ticks pass before the printed text is returned.
        return run(aim(i, entries.size()), "tick 1", "click left", "key mode_wheel up", "tick 2");
    }

    private static double[] at(String text) {
        // Takes the first three numbers after "at", with or without brackets and commas, so it
        // reads both list lines and the frame's camera position; when none are found the test
        // fails.
        Matcher m = Pattern.compile("at \\(?(-?[\\d.]+),? (-?[\\d.]+),? (-?[\\d.]+)").matcher(text);
        assertTrue(m.find(), text);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    /**
     * Straight-line distance, used to check the head's reach from the host.
     */
    private static double distance(double[] a, double[] b) { return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2)); }

    @Test
    void wheelOnlyWhileBondedAndItsCentreJustCloses() {
        // Unbonded, opening the wheel shows no entries.
        assertTrue(shown(run("/Symbioses Dev venom", "tick 1", "key mode_wheel down", "tick 1", "frame")).isEmpty(), "no wheel unbonded");
        run("key mode_wheel up");
        String zombie = id(run("/summon minecraft:zombie 8 65 -8"));
        bond(zombie, 3);
        String opened = run("key mode_wheel down", "tick 1", "frame");
        // Compared in order, so this also fixes the clockwise layout the index in wheel relies on.
        assertEquals(List.of("Head Mode", "Tendril Mode", "Head Coverage", "Entity Detection", "Symbiote Parachute", "Host Switch Hand"), shown(opened), "a zombie host has no inventory switch");
        assertTrue(opened.contains("[hud] release to cancel"));
        // A left click with the cursor still at the centre closes the wheel with no chat or action
        // bar message.
        String closed = run("tick 1", "click left", "tick 1", "frame");
        assertFalse(closed.contains("[chat") || closed.contains("[actionbar") || closed.contains("release to cancel"), closed);
        // Another tick with the key still down must not reopen it.
        assertFalse(run("tick 1", "frame").contains("release to cancel"), "stays shut until the key is let go");
        run("key mode_wheel up", "tick 1");
    }

    @Test
    void headModeLeavesTheHostIsSteeredWithinReachAndReturns() {
        String zombie = id(run("/summon minecraft:zombie -6 65 -6"));
        bond(zombie, 3);
        wheel("Head Mode");
        String list = run("list");
        String head = list.lines().filter(l -> l.contains("symbioses:symbiote_head")).findFirst().orElseThrow(() -> new AssertionError(list));
        // The head's id is the list line from position 1 up to the first space.
        String headId = head.substring(1, head.indexOf(' '));
        // Only z is compared, to show the camera tracks the head.
        assertEquals(at(head)[2], at(run("frame"))[2], 0.01, "the camera follows the head");
        String moved = run("key forward 60", "list");
        double[] host = at(line(moved, zombie)), away = at(line(moved, headId));
        // After sixty forward steps the head must be over 2.5 and at most 3.01 blocks from the
        // host; the extra 0.01 allows for rounding in the printed coordinates.
        assertTrue(distance(host, away) > 2.5 && distance(host, away) <= 3.01, "steered up to 3 blocks from the host: " + moved);
        wheel("Head Mode");
        assertFalse(run("list").contains("symbioses:symbiote_head"), "the head came back");
        // Eye height is 1.66 above the host's feet, within 0.05.
        assertEquals(host[1] + 1.66, at(run("frame"))[1], 0.05, "the view is the host's eyes again");
    }

    @Test
    void tendrilModeMinesAndFetchesTheDrop() {
        String host = join("Tess");
        bond(host, 3);
        run("/setblock 0 65 4 minecraft:dirt");
        wheel("Tendril Mode");
        // The controller is listed as flying while the tendril roams.
        assertTrue(line(run("list"), "1").contains(" flying"), "the controller roams");
        String mined = run("key forward 10", "look 0 0", "look 0 160", "tick 1", "click left 30", "list");
        // An item entity in the list shows the dirt was mined.
        assertTrue(mined.contains("minecraft:item"), "the tendril mined the dirt: " + mined);
        // After the drop settles, a right click makes the tendril carry it into the host's hand,
        // leaving no item entity behind.
        String fetched = run("tick 20", "look 0 -15", "tick 1", "click right", "tick 20", "list");
        assertTrue(line(fetched, host).contains("holding 1 minecraft:dirt") && !fetched.contains("minecraft:item"), "the tendril fetched the drop for the host: " + fetched);
        wheel("Tendril Mode");
        // Turning the mode off ends the flying.
        assertFalse(line(run("list"), "1").contains(" flying"), "roaming ended");
    }

    @Test
    void tendrilModeAnchorsGrabsAndCarriesABlock() {
        String host = join("Tara");
        bond(host, 3);
        String zombie = id(run("/summon minecraft:zombie 0.5 65 7", "/setblock 0 68 4 minecraft:dirt"));
        wheel("Tendril Mode");
        run("key forward 10", "look 0 0", "look 0 -247", "tick 1", "click right", "tick 3");
        // The anchor on the block at (0, 68, 4) pulls the host to z 2.4 within three ticks.
        assertEquals(2.4, at(line(run("list"), host))[2], 0.05, "the anchor pulled the host toward the block");
        run("look 0 247", "click right down", "tick 3", "click right up", "tick 1");
        // The zombie stays at z 7, so no grab happens while anchored.
        assertEquals(7.0, at(line(run("list"), zombie))[2], 0.01, "no grab while anchored");
        // A right click here lets go of the anchor, and the view is turned back.
        run("look 1200 -247", "tick 1", "click right", "tick 2", "look -1200 247");
        String held = run("click right down", "tick 10", "list");
        // The grabbed zombie floats with no gravity and is pulled from z 7 to below 5.5.
        assertTrue(line(held, zombie).contains("no-gravity") && at(line(held, zombie))[2] < 5.5, "let go of the anchor, the tendril grabs: " + held);
        String thrown = line(run("click right up", "tick 2", "list"), zombie);
        // Released, the zombie falls under gravity again and has velocity.
        assertTrue(!thrown.contains("no-gravity") && thrown.contains(" moving ("), "released, it is thrown: " + thrown);
        // In adventure mode a middle click does not pick up the aimed block.
        assertFalse(run("/gamemode adventure", "look 0 -247", "tick 1", "click middle", "tick 1").contains("Tendril block held"), "adventure mode may not build");
        assertTrue(run("/gamemode survival", "tick 1", "click middle", "tick 1").contains("Tendril block held"));
        // Setting the block again succeeds, which shows its old spot emptied on pickup.
        assertTrue(run("/setblock 0 68 4 minecraft:dirt").contains("Changed the block"), "the block left its place");
        assertTrue(run("look 0 640", "tick 1", "click middle", "tick 1").contains("Tendril block placed"));
        // Setting (0, 65, 2) fails, which shows the placed block already sits there.
        assertTrue(run("/setblock 0 65 2 minecraft:dirt").contains("Could not set the block"), "placed on the face aimed at");
        wheel("Tendril Mode");
        // Both spots are cleared after the wheel is closed.
        run("/setblock 0 65 2 minecraft:air", "/setblock 0 68 4 minecraft:air");
    }

    @Test
    void headCoverageDeniesHarmKeepsAirAndShowsOnTheHost() {
        String host = join("Cora");
        bond(host, 3);
        // Water at head height is used to test breath.
        run("/setblock 0 66 0 minecraft:water");
        wheel("Head Coverage");
        assertTrue(run("/effect give Cora minecraft:weakness 10").contains("Unable to apply this effect"), "harmful effect denied");
        assertTrue(run("/effect give Cora minecraft:speed 10").contains("Applied effect minecraft:speed"), "beneficial effect still applies");
        // No air entry in the host's line means its air stays full.
        assertFalse(line(run("tick 5", "list"), host).contains(" air "), "air kept full under water");
        wheel("Head Mode");
        // Head mode views the host from outside, where the frame shows the covered head.
        String seen = line(run("frame").replace("[frame] ", "#"), host);
        assertTrue(seen.contains("drawn by PlayerRenderer") && seen.contains("fsang:textures/models/skin/symbiote2.png"), "the covered head is drawn on the host: " + seen);
        wheel("Head Mode");
        wheel("Head Coverage");
        assertTrue(run("/effect give Cora minecraft:weakness 10").contains("Applied effect"), "uncovered again");
        // Air between 290 and 299 of 300 after five ticks shows breath being lost again.
        assertTrue(line(run("tick 5", "list"), host).matches(".* air 29\\d/300.*"), "the host loses air again");
        run("/setblock 0 66 0 minecraft:air");
    }

    @Test
    void parachuteOpensOverTheHostAndCutsFallDamage() {
        String host = join("Pia");
        bond(host, 3);
        wheel("Symbiote Parachute");
        assertTrue(line(run("list"), host).contains("minecraft:slow_falling"));
        assertTrue(run("frame").contains("AFTER_ENTITIES drew with minecraft:textures/block/white_concrete.png"), "the parachute is drawn");
        run("/damage Pia 10 minecraft:fall", "/damage Pia 2");
        // 20 - 5.2 - 2 = 12.8: the fall damage of 10 is cut to 5.2, while the plain 2 lands whole.
        assertTrue(line(run("list"), host).contains("health 12.8/20.0"), "fall damage 10 -> 5.2, other damage whole");
        wheel("Symbiote Parachute");
        run("/damage Pia 5 minecraft:fall");
        // 12.8 - 5 = 7.8 once the parachute is closed.
        assertTrue(line(run("list"), host).contains("health 7.8/20.0"), "closed: full fall damage");
    }

    @Test
    void entityDetectionGlowsNearEntitiesThenRestores() {
        String zombie = id(run("/summon minecraft:zombie -10 65 10"));
        bond(zombie, 3);
        // The host stands at x -10, so one zombie is 10 blocks away and the other 40, on either
        // side of the 30-block range.
        String near = id(run("/summon minecraft:zombie -20 65 10")), far = id(run("/summon minecraft:zombie 30 65 10"));
        assertTrue(wheel("Entity Detection").contains("Entity Detection enabled"));
        String on = run("tick 1", "frame");
        assertTrue(on.contains(near + " minecraft:zombie drawn by VanillaMobRenderer") && line(on.replace("[frame] ", "#"), near).contains("(glowing)"), on);
        assertFalse(line(on.replace("[frame] ", "#"), far).contains("(glowing)"), "beyond 30 blocks: " + on);
        // While on, the solid and both cutout terrain layers draw at alpha 0.30.
        assertTrue(on.contains("see-through terrain: solid at alpha 0.30, cutout_mipped at alpha 0.30, cutout at alpha 0.30"), on);
        assertTrue(on.contains("post effect symbioses:shaders/post/entity_detection.json: color_convolve, blit"), "the post shader is loaded: " + on);
        assertTrue(wheel("Entity Detection").contains("Entity Detection disabled"));
        String off = run("tick 1", "frame");
        // Once off, no glow, see-through terrain or post shader lines remain.
        assertFalse(off.contains("(glowing)") || off.contains("see-through") || off.contains("post effect"), off);
    }

    @Test
    void hostSwitchHandMovesTheBondOnlyToAValidHostWhileOpen() {
        String host = join("Hal");
        bond(host, 3);
        String villager = id(run("/summon minecraft:villager -3 65 -2"));
        assertTrue(wheel("Host Switch Hand").contains("Host Switch Hand armed"));
        // A second pick before use cancels the armed switch.
        assertTrue(wheel("Host Switch Hand").contains("Host Switch Hand cancelled."));
        assertFalse(run("as Hal use " + villager).contains("Bonded to"), "cancelled window");
        wheel("Host Switch Hand");
        // 101 ticks pass the 5-second window, which is 100 ticks at 20 per second.
        assertFalse(run("tick 101", "as Hal use " + villager).contains("Bonded to"), "the window closes after 5 seconds");
        wheel("Host Switch Hand");
        assertTrue(run("as Hal use 1").contains("That is not a valid host."), "the controller is no host");
        // The rejected try on the controller closes the window, so the villager after it is
        // refused.
        assertFalse(run("as Hal use " + villager).contains("Bonded to"), "a rejected target uses the window up");
        wheel("Host Switch Hand");
        assertTrue(run("as Hal use " + villager).contains("Bonded to minecraft:villager"));
        // Only x is compared, to show the controller now sits at the villager.
        assertEquals(at(line(run("list"), villager))[0], at(line(run("list"), "1"))[0], 0.01, "Dev moved into the new host");
    }

    @Test
    void inventorySuitUpSwitchSharesTheSuitedHostsInventory() {
        String host = join("Ivy");
        run("/give Ivy minecraft:arrow 5");
        bond(host, 3);
        // Refused before the full form.
        assertTrue(wheel("Inventory Suit up Switch").contains("requires Suit Up mode"));
        run("key palladium.ability_1", "tick 5");
        // Allowed once the ability key and five ticks have suited up the controller.
        assertTrue(wheel("Inventory Suit up Switch").contains("Using host inventory."));
        assertTrue(line(run("list"), "1").contains("holding 5 minecraft:arrow"));
        assertTrue(wheel("Inventory Suit up Switch").contains("Returned to Symbiote inventory."));
        assertFalse(line(run("list"), "1").contains("holding"));
        // Toggles the full form off, with enough ticks for the revert's delay.
        run("key palladium.ability_1", "tick 25");
    }

    @Test
    void arachnidSwitchMovesTheSymbiotePowersWithAnArachnidHost() {
        String arachnid = join("Ara");
        run("/superpower Ara fsang:spiderman");
        bond(arachnid, 3);
        // The first pick takes the symbiote powers from the arachnid host back to the symbiote,
        // the second gives them to the host again.
        assertTrue(wheel("Arachnid Unique Switch").contains("Symbiote powers returned to the Symbiote."));
        assertFalse(line(run("list"), arachnid).contains("symbiote_natural"));
        assertTrue(wheel("Arachnid Unique Switch").contains("Arachnid host now has Symbiote powers."));
        assertTrue(line(run("list"), arachnid).contains("fsang_secondary:symbiote_natural"));
    }
}
