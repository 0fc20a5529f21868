/*
 * Plays scenes through Console's text commands and checks Dev's native symbiote body against the
 * printed entity list, the data dumps, the frame log and the client output. The body must keep its
 * player's position while walking, flying, climbing walls and clinging to ceilings. A departed
 * owner's body must last 100 ticks, and a rejoining player must get the form back. Dev's scenes
 * start with nativeDevAt and set any blocks they placed back to air at their end. devBack then
 * switches back to survival and runs /SymbiosesBodyReturn for Dev, so every scene starts from the
 * same state.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The native body (from /Symbioses) following its player, climbing, and coming back at login. Dev's scenes each have their own place. */
class NativeBodyTest {
    /** x, y, z of the first "at (x, y, z)" in the text. */
    private static double[] at(String text) {
        // Finds the first coordinate triple, where each group is an optional minus sign and then
        // digits and dots. So "Dev at (100.50, 65.00, 0.80)" gives {100.5, 65.0, 0.8}, and a text
        // with no triple fails the test with that text as the message.
        Matcher m = Pattern.compile("at \\((-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)\\)").matcher(text);
        assertTrue(m.find(), text);
        return new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))};
    }

    /**
     * Keeps only the leading id digits of a list line, so "#12 Venom Symbiote ..." runs "data 12".
     * A line that does not start with # and digits is passed on whole, such as the empty string
     * find gives when nothing matches.
     */
    private static String data(String listLine) { return run("data " + listLine.replaceFirst("^#(\\d+) .*", "$1")); }

    /** Dev in its native venom body at (x, 65, 0.5), facing south (+z). */
    private static void nativeDevAt(int x, String... blocks) {
        // Yaw and pitch 0 give the facing the doc comment names, and the single tick runs after
        // the form is given and before any block is placed or key pressed.
        run("/tp Dev " + x + ".5 65 0.5 0 0", "/Symbioses Dev venom", "tick 1");
        // Each block is an "x y z" position filled with bedrock, and the callers set the same
        // positions back to air at the end of their scene.
        for (String block : blocks) run("/setblock " + block + " minecraft:bedrock");
    }

    @AfterEach
    void devBack() { run("/gamemode survival", "/SymbiosesBodyReturn Dev", "tick 1"); }

    @Test
    void bodyFollowsWalkingAndTurning() {
        nativeDevAt(100);
        // After three ticks with forward held, the body reports 0.1 per tick along +z. After
        // release, Dev and the body sit at z 0.80, which is the start 0.50 plus 3 × 0.1.
        run("key forward down", "tick 3");
        assertTrue(data(find("'Venom Symbiote'")).contains("NATIVE_MOTION_Z=0.1, NATIVE_MOVING=true"));
        run("key forward up", "tick 2");
        assertTrue(find("'Dev'").contains("at (100.50, 65.00, 0.80)"), find("'Dev'"));
        assertTrue(find("'Venom Symbiote'").contains("at (100.50, 65.00, 0.80)"));
        // Once the key is up, the body must report zero motion and not moving, instead of gliding
        // on.
        assertTrue(data(find("'Venom Symbiote'")).contains("NATIVE_MOTION_Z=0.0, NATIVE_MOVING=false"));
        run("look 600 0", "key forward 5", "tick 1", "look -600 0"); // a quarter turn west, then forward: along -x
        // The turn moved Dev from x 100.50 to 100.00 with z unchanged, and the body must land on
        // the same spot, so it follows the player's facing rather than a fixed axis.
        assertTrue(find("'Dev'").contains("at (100.00, 65.00, 0.80)"), find("'Dev'"));
        assertTrue(find("'Venom Symbiote'").contains("at (100.00, 65.00, 0.80)"));
    }

    @Test
    void flyingCarriesTheBodyWhereTheGameModeLetsItFly() {
        nativeDevAt(200);
        // Two jump presses a tick apart are the attempt to start flying, and the list line must
        // not say flying while in survival.
        assertFalse(run("key jump 1", "tick 1", "key jump 1", "list").contains("flying"), "survival: the native form may not fly after its first tick");
        run("/gamemode creative", "/Symbioses Dev venom", "tick 1");
        assertTrue(run("key jump 1", "tick 1", "key jump 1", "list").contains("flying"));
        // Four more jump ticks while flying must lift Dev above 66.5, over 1.5 above the start at
        // 65. The body's parsed coordinates must then equal Dev's exactly.
        run("key jump 4", "tick 1");
        double[] dev = at(find("'Dev'"));
        assertTrue(dev[1] > 66.5, find("'Dev'"));
        assertTrue(Arrays.equals(dev, at(find("'Venom Symbiote'"))), find("'Venom Symbiote'"));
        // Two sneak ticks must drop Dev more than 0.5 below that height while the body still
        // matches.
        run("key sneak 2", "tick 1");
        assertTrue(at(find("'Dev'"))[1] < dev[1] - 0.5 && Arrays.equals(at(find("'Dev'")), at(find("'Venom Symbiote'"))));
        // The form is ended before eating starts, and 40 ticks of use must leave both cookies in
        // hand.
        run("/give Dev minecraft:cookie 2", "/SymbiosesBodyReturn Dev", "tick 1", "use item", "tick 40");
        assertTrue(find("'Dev'").contains("holding 2 minecraft:cookie"), "creative eats for free again once the form is gone: " + find("'Dev'"));
    }

    @Test
    void cameraSitsAtTheNativeEyeHeightAndThirdPersonDrawsTheBodyForThePlayer() {
        nativeDevAt(150);
        // Dev's entity id, which the frame log line below must name.
        String dev = find("'Dev'").replaceFirst("^#(\\d+) .*", "$1");
        String frame = run("frame");
        // The first-person camera must sit 0.28 above Dev's feet at 65.00, centred on x 150.5 and
        // z 0.5.
        assertTrue(frame.contains("camera at 150.50 65.28 0.50, yaw 0.0 pitch 0.0, first person"), frame);
        // Only the first press of key 294 comes before the frame, so the frame shows that press,
        // and the other two run after it is taken.
        frame = run("key 294", "frame", "key 294", "key 294");
        assertTrue(frame.contains("third person"), frame);
        // In third person, the player's own model must be cancelled by a RenderPlayerEvent.Pre
        // handler, and that log line must name the white concrete texture.
        assertTrue(frame.contains("[frame] " + dev + " minecraft:player canceled by RenderPlayerEvent.Pre (PlayerRenderer) with minecraft:textures/block/white_concrete.png"), frame);
    }

    @Test
    void climbsAWallTheBodyTiltsAndALostWallLetsGo() {
        // A wall three blocks high stands at z 2, straight ahead of Dev.
        nativeDevAt(300, "300 65 2", "300 66 2", "300 67 2");
        // Dev must halt at z 1.70, which is 0.30 short of the wall's face at z 2.
        assertTrue(run("key forward 14").contains("Dev at (300.50, 65.00, 1.70)"), "stopped by the wall");
        // Holding forward while jumping five ticks must climb. The server's Dev must be above 65.3
        // with no gravity, and the client's own position more than 0.1 higher still.
        run("key forward down");
        String client = run("key jump 5");
        run("key forward up");
        String dev = find("'Dev'");
        assertTrue(at(dev)[1] > 65.3 && dev.contains("no-gravity"), dev);
        assertTrue(at(client)[1] > at(dev)[1] + 0.1, "the client, told it clings, climbs too: " + client);
        // A wall cling tilts the body to 90, where the ceiling scene expects 180 and a lost wall
        // expects 0.
        assertTrue(data(find("'Venom Symbiote'")).contains("NATIVE_SURFACE_TILT=90.0"));
        // Four sneak ticks must take Dev more than 0.2 below where the climb ended.
        run("key sneak 4");
        assertTrue(at(find("'Dev'"))[1] < at(dev)[1] - 0.2, "sneak climbs down");
        // Only the lowest block is removed and the two above it stay. Within 2 ticks, gravity must
        // still return and the tilt go back to 0.
        run("/setblock 300 65 2 minecraft:air", "tick 2");
        assertFalse(find("'Dev'").contains("no-gravity"), find("'Dev'"));
        assertTrue(data(find("'Venom Symbiote'")).contains("NATIVE_SURFACE_TILT=0.0"));
        run("/setblock 300 66 2 minecraft:air", "/setblock 300 67 2 minecraft:air");
    }

    @Test
    void letsGoAtTheWallsTopAndNeverClingsToAFaceOutOfReach() {
        // With a single block at z 2, climbing for 20 ticks must leave Dev neither clinging nor
        // above 66.5.
        nativeDevAt(600, "600 65 2");
        run("key forward 14", "key forward down", "key jump 20", "key forward up");
        assertFalse(find("'Dev'").contains("no-gravity") || at(find("'Dev'"))[1] > 66.5, "over a one-block wall: " + find("'Dev'"));
        // x 700.31 puts Dev's centre 0.31 east of the face at x 700 of the two-high blocks at x
        // 699. The blocks at z 3 close the corner off to the south.
        run("/setblock 600 65 2 minecraft:air", "/tp Dev 700.31 65 2.3 0 0", "tick 1");
        String[] walls = {"699 65 2", "699 66 2", "699 65 3", "700 65 3", "700 66 3"};
        for (String block : walls) run("/setblock " + block + " minecraft:bedrock");
        // pushed west into the wall while facing south, where the probe finds a face 0.7 away: the client is told to let go again
        run("key right down");
        // Over ten jump ticks, the client's height must stay at 65.0 within 0.01, so Dev climbs
        // neither face of the corner.
        String client = run("key jump 10");
        run("key right up");
        assertEquals(65.0, at(client)[1], 0.01, client);
        for (String block : walls) run("/setblock " + block + " minecraft:air");
    }

    @Test
    void clingsUnderACeilingAndMovesAlongIt() {
        // The two ceiling blocks at y 68 cover z 0 and z 1, so the ceiling runs on ahead of Dev.
        nativeDevAt(400, "400 68 0", "400 68 1");
        // Creative mode and a double jump start flying, and six jump ticks carry Dev up to the
        // ceiling.
        run("/gamemode creative", "key jump 1", "tick 1", "key jump 1", "key jump 6");
        // A y of 66.19 leaves 1.81 between Dev's feet and the ceiling's underside at 68.
        assertTrue(find("'Dev'").contains("at (400.50, 66.19, 0.50)"), "flown up to the ceiling and snapped under it: " + find("'Dev'"));
        assertTrue(data(find("'Venom Symbiote'")).contains("NATIVE_SURFACE_TILT=180.0"));
        // Three forward ticks must keep y at exactly 66.19, the two-decimal print parsed back,
        // while z passes 0.9, still under the block at z 1.
        run("key forward 3", "tick 1");
        double[] dev = at(find("'Dev'"));
        assertTrue(dev[1] == 66.19 && dev[2] > 0.9, find("'Dev'"));
        run("/setblock 400 68 0 minecraft:air", "/setblock 400 68 1 minecraft:air");
    }

    @Test
    void jumpIsHeldBackWhileRunningIntoAWall() {
        // A wall five blocks high at z 2, which Dev flies up to.
        nativeDevAt(500, "500 65 2", "500 66 2", "500 67 2", "500 68 2", "500 69 2");
        run("/gamemode creative", "key jump 1", "tick 1", "key jump 1", "key forward 14");
        double y = at(find("'Dev'"))[1];
        // Four jump ticks while pressed against the wall may lift Dev only by climbing, so under
        // 0.6. The same four jump ticks with forward released must lift it over 1.0.
        run("key forward down", "key jump 4", "key forward up");
        double climbed = at(find("'Dev'"))[1];
        assertTrue(climbed > y && climbed < y + 0.6, "only climbing lifts it: " + y + " -> " + climbed);
        run("key jump 4");
        assertTrue(at(find("'Dev'"))[1] > climbed + 1.0, "away from the wall, jump flies up");
        for (int b = 65; b <= 69; b++) run("/setblock 500 " + b + " 2 minecraft:air");
    }

    @Test
    void bodyIsRemoved100TicksAfterItsOwnerIsGone() {
        // Kim's lasher body is left behind when Kim leaves. After 99 ticks it must still be
        // listed, and after the 100th it must be gone.
        run("join Kim", "/Symbioses Kim lasher", "tick 1", "leave Kim", "tick 99");
        assertFalse(find("'Lasher Symbiote'").isEmpty());
        run("tick 1");
        assertEquals("", find("'Lasher Symbiote'"));
    }

    @Test
    void loginGivesTheNativeFormBack() {
        run("join Lou", "/Symbioses Lou scream", "tick 1", "leave Lou");
        // The (?s) flag lets .* cross line breaks, so the new id is taken from "as #N" anywhere in
        // the join output. With no match, the whole output stays and the checks below fail.
        String lou = run("join Lou").replaceFirst("(?s).*as #(\\d+).*", "$1");
        run("tick 1");
        assertTrue(find("'Lou'").contains("invisible"), find("'Lou'"));
        // The body must name the new id as its owner, and the trailing comma stops an id of 4 from
        // matching 45.
        assertTrue(data(find("'Scream Symbiote'")).contains("NATIVE_OWNER_ID=" + lou + ","));
        // Forty-five ticks later, Lou must still be invisible and the body still owned by the new
        // id.
        run("tick 45");
        assertTrue(find("'Lou'").contains("invisible") && data(find("'Scream Symbiote'")).contains("NATIVE_OWNER_ID=" + lou + ","));
        // Ends the form and leaves, so Lou is not left in the world for later tests.
        run("/SymbiosesBodyReturn Lou", "leave Lou");
    }
}
