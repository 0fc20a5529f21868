/*
 * Drives the game through console lines to check the full form. A bonded controller toggles the
 * suit with its first ability key and picks entries on a six-entry wheel. The tests then read the
 * printed scoreboard, entity list and rendered frames to check health, armour, size, visibility
 * and skins. Most tests suit up through suitUp, act, and end with unbond, while endAnyBond runs
 * before each test so a failed scene leaves no held key, bond or game mode behind. Results depend
 * on the tick counts run before each check, so changing one count can shift later assertions.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The full transformation (Palladium's first ability key), its wheel entries, full tendril mode and the horse suit. */
class FullTransformationTest {
    // the full form's wheel: six entries clockwise from the top
    private static final int TENDRIL = 0, HALF_FACE = 1, INVENTORY = 2, PARACHUTE = 3, KICK_OFF = 5;

    /**
     * Prints the controller's transform score; the tests read "Dev has 0" as unsuited and "Dev has
     * 1" as suited.
     */
    private static String score() { return run("/scoreboard players get Dev FSang.Symbiote.Transform"); }

    /** Dev takes its native body, bonds to the host and toggles the full form; after its delay the host is suited up. */
    private static void suitUp(String hostId) {
        bond(hostId, 3);
        // Three ticks after the key cover the suit-up delay. The check reads armour 6 on the list
        // line rather than the score.
        assertTrue(line(run("key palladium.ability_1", "tick 3", "list"), "1").contains(" armor 6"), "suited up");
    }

    /**
     * Passes every pick to the shared wheel helper with six entries, so the constants above are
     * positions in that clockwise order; the printed result is returned for the callers to match.
     */
    private static String wheel(int entry) { return Console.wheel(entry, 6, 2); }

    /** A scene that failed half way is ended before the next: keys let go, bond released, survival. */
    @BeforeEach
    void endAnyBond() { run("key mode_wheel up", "click right up", "key unbond 30", "/gamemode survival Dev", "tick 2"); }

    /**
     * Holds the unbond key and requires the release message, so a test that has already lost its
     * bond fails here.
     */
    private static void unbond() { assertTrue(run("key unbond 30", "tick 2").contains("bond was released"), "unbonded"); }

    /**
     * One full cycle on a player host. The score is 0 before the key, still 0 in the same tick,
     * and 1 two ticks later. On the revert, the suit's armour outlasts the score's drop at ten
     * ticks and is gone by twenty.
     */
    @Test
    void fullTransformationOfAPlayerHostAndItsRevert() {
        String alex = id(run("join Alex"));
        // The controller starts in its native body and uses the host; the bond message is required
        // before any key is pressed.
        assertTrue(run("/Symbioses Dev venom", "tick 2", "use " + alex, "tick 3").contains("Bonded to Alex"));
        assertTrue(score().contains("Dev has 0"), "not suited before the key");
        run("key palladium.ability_1");
        // Checked in the key's own tick, so a suit-up with no delay would fail here.
        assertTrue(score().contains("Dev has 0"), "the suit-up has its delay");
        run("tick 2");
        assertTrue(score().contains("Dev has 1 [FSang.Symbiote.Transform]"), "suited up");
        String list = run("list");
        // Max health 40 with armour 6 marks the suited controller, which is no longer invisible.
        assertTrue(line(list, "1").contains("/40.0 armor 6") && !line(list, "1").contains("invisible"), list);
        // No size entry means the suited controller keeps a player's box rather than the horse
        // suit's.
        assertFalse(line(list, "1").contains("size"), "a player's size, not the horse suit's, on the server and the client: " + list);
        assertTrue(line(list, alex).contains("invisible no-gravity"), "the host is inside the suit: " + list);
        // The host's player model is cancelled in the pre-render event, so the controller's own
        // view shows only the suit.
        assertTrue(run("frame").contains(alex + " minecraft:player canceled by RenderPlayerEvent.Pre"), "the controller does not see the host's body");

        run("key palladium.ability_1", "tick 10");
        // At ten ticks the score is already 0 while armour 6 and max health 40 remain, so the body
        // changes after the score does.
        assertTrue(score().contains("Dev has 0") && line(run("list"), "1").contains("/40.0 armor 6"), "the revert has its delay");
        run("tick 10");
        list = run("list");
        // By twenty ticks the controller is back to max health 20 and invisible, and the host is
        // visible again.
        assertTrue(line(list, "1").contains("/20.0 invisible") && !line(list, alex).contains("invisible"), list);
        unbond();
    }

    /** The skin texture the frame drew the player with. */
    private static String skin(String frame, String id) {
        // Finds the first player skin path in what drawn reports for the entity; a frame with none
        // fails the test and shows the whole frame.
        Matcher m = Pattern.compile("minecraft:textures/entity/player/[a-z]+/[a-z]+\\.png").matcher(drawn(frame, id));
        assertTrue(m.find(), frame);
        return m.group();
    }

    @Test
    void fullFormWheelHalfFaceInventorySwitchAndParachute() {
        String bea = id(run("join Bea"));
        // The second client sees the host before the suit, so its skin can be compared against
        // later frames.
        run("connect Ivo", "tick 1"); // another player, with a client of its own
        String beaSkin = skin(run("as Ivo frame"), bea);
        // A cookie gives the host inventory an item that shows once the switch shares it.
        run("/give Bea minecraft:cookie");
        suitUp(bea);
        // suit is the first-person arm in the symbiote skin; bare is the arm in the default steve
        // skin.
        String suit = "hand main_hand: arm with fsang:textures/models/skin/symbiote2.png", bare = "hand main_hand: arm with minecraft:textures/entity/player/wide/steve.png";
        assertTrue(run("frame").contains(suit));
        // From the second client, the suited body must not show the host's skin.
        assertFalse(drawn(run("as Ivo frame"), "1").contains(beaSkin), "the suit covers the host's face");
        wheel(HALF_FACE);
        String half = run("frame");
        assertTrue(half.contains(bare) && !half.contains("arm with " + beaSkin),
                "half face: the first-person arm leaves the suit for Dev's own skin (steve), not the host's (" + beaSkin + "): possessedSkinTexture has none for a player host\n" + half);
        assertTrue(drawn(run("as Ivo frame"), "1").contains(beaSkin), "others see half of the host's face");
        run("leave Ivo");
        wheel(HALF_FACE); // off again (the first-person arm stays bare until the body is drawn)
        // Switching in hands the controller the host's cookie and switching back clears it, so
        // these two lines must stay in this order.
        assertTrue(wheel(INVENTORY).contains("Using host inventory.") && line(run("list"), "1").contains("holding 1 minecraft:cookie"));
        assertTrue(wheel(INVENTORY).contains("Returned to Symbiote inventory.") && !line(run("list"), "1").contains("cookie"));
        wheel(PARACHUTE);
        String out = run("tick 2", "list", "frame");
        // Two signs of the open parachute: slow falling on the host and the white concrete texture
        // in the frame.
        assertTrue(line(out, bea).contains("minecraft:slow_falling") && out.contains("minecraft:textures/block/white_concrete.png"), "the parachute opens over the host: " + out);
        // Picked again to close the parachute before unbonding.
        wheel(PARACHUTE);
        unbond();
    }

    /**
     * Reads the percentage from the resistance HUD line. The value -1 means the frame has no bar,
     * which is how the tests check who is shown it.
     */
    private static int resistance(String frame) {
        Matcher m = Pattern.compile("\\[hud\\] Resistance (\\d+)%").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /** The host clicks once, then a tick passes (clicks less than two ticks apart are dropped). */
    private static void hostClicks(String host, int times) { for (int i = 0; i < times; i++) run("as " + host + " click left", "tick 1"); }

    @Test
    void thePlayerHostsClicksBuildResistanceThatForcesHalfFaceOrRevertsTheSuit() {
        String hana = id(run("connect Hana")); // the host plays on a client of its own
        run("connect Jo", "tick 1");
        String hanaSkin = skin(run("as Jo frame"), hana);
        try {
            suitUp(hana);
            assertEquals(0, resistance(run("as Hana frame")), "the host's view of the full body shows the resistance bar");
            // Twenty-four clicks, one per tick, raise the bar to at least 50%.
            hostClicks("Hana", 24);
            // The bar rises to at least 50% in the host's own view.
            assertTrue(resistance(run("as Hana frame")) >= 50, run("as Hana frame"));
            // The controller's frame has no bar at all.
            assertEquals(-1, resistance(run("frame")), "the controller is not shown the host's progress");
            run("tick 21"); // twenty ticks without a click resolve a peak between 50 and 99: the host forces half face
            assertTrue(drawn(run("as Jo frame"), "1").contains(hanaSkin), "others see the host's face: " + run("as Jo frame"));
            assertTrue(score().contains("Dev has 1"), "still suited");
            run("tick 60");
            hostClicks("Hana", 60); // clicking on to 100 reverts the suit
            run("tick 45"); // twenty idle ticks resolve it, then the revert's delay
            // The score drops to 0 and the host is no longer invisible.
            assertTrue(score().contains("Dev has 0") && !line(run("list"), hana).contains("invisible"), run("list"));
            assertEquals(-1, resistance(run("as Hana frame")), "the bar is gone with the full body");
        } finally {
            // Runs even when an assertion fails: the second client leaves, the bond is released,
            // then the host's client leaves.
            run("leave Jo");
            unbond();
            run("leave Hana");
        }
    }

    /**
     * A 100-damage hit on the suited controller is held at one health. Twenty ticks later the suit
     * reverts with max health back to 20 or 24, and ten more ticks take health from 1.0 to 3.0.
     */
    @Test
    void lethalDamageInTheFullFormLeavesOneHealthAndReverts() {
        suitUp(id(run("/summon minecraft:zombie 40 65 0")));
        String hit = run("/damage Dev 100", "list");
        // the maxima allow for the health boost of a bond of 70 % or more (the zombie's UUID is random)
        assertTrue(hit.matches("(?s).*'Dev' at \\(40.00, 65.00, 0.00\\) health 1.0/4[04].0.*"), "held at 1 health: " + hit);
        run("tick 20");
        assertTrue(score().contains("Dev has 0") && line(run("list"), "1").matches(".*health 1.0/2[04].0.*"), "reverted");
        assertTrue(line(run("tick 10", "list"), "1").matches(".*health 3.0/2[04].0.*"), "the symbiote heals after a forced revert");
        unbond();
    }

    /**
     * Suiting a horse host gives a horse's box and a large health bonus. Another player using the
     * controller is seated on it, and both move with the controller until the kick-off entry drops
     * the rider.
     */
    @Test
    void horseSuitCarriesRidersUntilTheKickOff() {
        String horse = id(run("/summon minecraft:horse -40 65 0"));
        suitUp(horse);
        String cam = id(run("join Cam"));
        // The joining player uses the controller a tick after it appears, then two ticks settle
        // the mount.
        String list = run("tick 1", "as Cam use 1", "tick 2", "list");
        // a bond of 70 % or more (the horse's UUID is random) adds its own health boost on top
        Matcher max = Pattern.compile("health [\\d.]+/([\\d.]+) armor 6").matcher(line(list, "1"));
        // 80 is the lowest accepted maximum, since a strong bond may add more on top.
        assertTrue(max.find() && Double.parseDouble(max.group(1)) >= 80.0, "the horse suit's health bonus: " + list);
        // Size 3.00x1.70 with no separate client size means the server and client boxes agree.
        assertTrue(line(list, "1").contains("size 3.00x1.70") && !line(list, "1").contains("client size"), "a horse's size, on the server and the client: " + list);
        assertTrue(line(list, cam).contains("at (-40.00, 66.95, -1.00)") && line(list, cam).contains("riding #" + horse),
                "using the controller mounts its horse, the seat raised 0.75 and one block back: " + list);
        list = run("key forward 5", "list");
        // Both must leave their start points after moving forward; if either is still in place,
        // the check fails.
        assertFalse(line(list, horse).contains("at (-40.00, 65.00, 0.00)") || line(list, cam).contains("at (-40.00, 66.95, -1.00)"), "the horse and its rider follow the controller: " + list);
        wheel(KICK_OFF);
        // After the kick-off the rider's list line no longer says riding.
        assertFalse(line(run("list"), cam).contains("riding"), "kicked off");
        unbond();
    }

    @Test
    void fullTendrilGrabsHoldsWithItsHeartbeatAndThrows() {
        suitUp(id(run("/summon minecraft:zombie 80 65 0")));
        // Turning the mode on prints its confirmation.
        assertTrue(wheel(TENDRIL).contains("Full Suit Tendril Mode enabled"));
        // One scroll step sets the tendril length to 25%, which decides how far out the target is
        // held.
        assertTrue(run("scroll 1").contains("Tendril Length: 25%"));
        String target = id(run("/summon minecraft:zombie 80 65 5"));
        // The button stays down for 120 ticks, past the 100-tick timeout named below, and the
        // target must still be held.
        run("tick 1", "click right down", "tick 120");
        String held = line(run("list"), target);
        // Captures the target's z, which starts at 5 and must be drawn out past 11.
        Matcher z = Pattern.compile("at \\(80.00, [\\d.]+, ([\\d.]+)\\)").matcher(held);
        assertTrue(held.contains("no-gravity") && z.find() && Double.parseDouble(z.group(1)) > 11.0,
                "held at the gaze point, 12.9 blocks out at 25%, past the 100-tick timeout: " + held);
        String thrown = line(run("click right up", "tick 1", "list"), target);
        // The release velocity is matched exactly, so any change to throw speed or direction fails
        // here.
        assertTrue(thrown.contains("moving (0.00, 0.28, 2.25)") && !thrown.contains("no-gravity"), "thrown along the look: " + thrown);
        unbond();
    }

    @Test
    void fullTendrilNeverGrabsItsOwnHost() {
        String host = id(run("/summon minecraft:zombie 120 65 0"));
        suitUp(host);
        wheel(TENDRIL);
        // a console command syncs the host's box back before the click, as a server update may in the game; the client then aims at the host
        String out = run("/summon minecraft:zombie 120 65 -30", "click right down", "tick 10", "list");
        // Any motion on the host would mean the tendril pulled it toward the gaze point.
        assertFalse(line(out, host).contains("moving"), "the host is not pulled toward the gaze point: " + out);
        run("click right up", "tick 1");
        unbond();
    }

    @Test
    void fullTendrilHitsMinesAndPlaces() {
        suitUp(id(run("/summon minecraft:zombie -80 65 0")));
        // A zombie host has no inventory to share, so the switch refuses.
        assertTrue(wheel(INVENTORY).contains("Inventory Suit-up Switch requires a player host."));
        wheel(TENDRIL);
        String target = id(run("/summon minecraft:zombie -80 65 5"));
        // Anything but full health on the target, 5 blocks away, shows the left click hit it.
        assertFalse(line(run("tick 1", "click left", "tick 1", "list"), target).contains("health 20.0/20.0"), "hit 5 blocks away");
        // Turns the view away and back, switches to creative, and places a symbiote block at z -8.
        run("look 0 0", "look 1200 0", "/gamemode creative Dev", "/setblock -80 66 -8 fsang:symbiote_block", "tick 1");
        // Using slot 8 on that position now reports air, so the left click mined the block.
        assertTrue(run("click left", "tick 1", "slot 8", "use -80 66 -8").contains("-> Block{minecraft:air}"), "mined 8 blocks away, looking back");
        // Back in survival, the block is replaced and one is given to slot 0, then a right click
        // places it through the tendril.
        run("/gamemode survival Dev", "/setblock -80 66 -8 fsang:symbiote_block", "slot 0", "/give Dev fsang:symbiote_block", "tick 1", "click right", "tick 1", "slot 8");
        // The new block sits at z -7, against the face of the replaced block.
        assertTrue(run("use -80 66 -7").contains("-> Block{fsang:symbiote_block}"), "placed against the face the tendril aimed at");
        // Slot 0 is empty, so placing used up the given block.
        assertFalse(line(run("slot 0", "list"), "1").contains("holding"), "the placed block was used up");
        // Reverses the earlier 1200 turn.
        run("look -1200 0");
        // Releases the bond and checks the release message.
        unbond();
    }
}
