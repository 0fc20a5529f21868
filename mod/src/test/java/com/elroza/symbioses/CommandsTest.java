/*
 * Exercises the mod's four console commands end to end. Each test joins named players, sends slash
 * commands as the operator Dev or, through `as`, as a player, and advances the server with `tick`.
 * It then reads back chat lines, suggestion lists, `list` lines and entity `data`. Player and
 * entity ids are taken from the "as #N" text the console prints and fed into later `use`, `data`
 * and `/summon` lines. Each test ends by returning bodies and making its players leave, so the
 * next test finds no leftover body or player.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The four commands the mod registers, typed at the console (by Dev, the operator, or `as` a joined player). */
class CommandsTest {
    /**
     * Returns the new player's entity id, the digits after the first "as #" in the join output.
     * The assertion fails the test with the player's name when no id was printed, so later lines
     * never receive a null id.
     */
    private static String join(String name) {
        Matcher m = Pattern.compile("as #(\\d+)").matcher(run("join " + name));
        assertTrue(m.find(), name + " joined");
        return m.group(1);
    }

    /**
     * Turns a `list` line such as "#12 venom_symbiote ..." into "12". A line that does not start
     * with "#digits " is returned unchanged, so an empty `find` result gives "".
     */
    private static String id(String listLine) { return listLine.replaceFirst("^#(\\d+) .*", "$1"); }

    @Test
    void symbiosesGivesTheNativeBodyOfAnyTypeInAnyCase() {
        String ana = join("Ana");
        // The type name is matched regardless of case and may span two words: "death angel"
        // resolves to Death Angel. The player turns invisible and able to fly, and a separate body
        // entity appears.
        assertTrue(run("/Symbioses Ana death angel").contains("[chat Ana] You transformed into Death Angel Symbiote"));
        assertTrue(find("'Ana'").contains("invisible may fly"), find("'Ana'"));
        // `find` takes a regex, so the dots and parentheses are escaped to match the literal
        // coordinate text of the new body.
        String body = find("death_angel_symbiote 'Death Angel Symbiote' at \\(0.50, 65.00, 0.50\\)");
        // String concatenation prints the tint constant as a decimal int, which is how `data`
        // shows it. NATIVE_OWNER_ID must equal Ana's id from join.
        assertTrue(run("data " + id(body)).contains("NATIVE_OWNER_ID=" + ana + ", NATIVE_SURFACE_TILT=0.0, NATIVE_TINT=" + 0x4C2266), body);
        // another type replaces the body: one per player
        assertTrue(run("/Symbioses Ana VENOM", "tick 1").contains("[chat Ana] You transformed into Venom Symbiote"));
        // An empty `find` result means no `list` line names the old Death Angel body any more.
        assertEquals("", find("'Death Angel Symbiote'"));
        assertTrue(run("data " + id(find("'Venom Symbiote'"))).contains("NATIVE_OWNER_ID=" + ana + ", NATIVE_SURFACE_TILT=0.0, NATIVE_TINT=" + 0x2A2933));
        run("/SymbiosesBodyReturn Ana", "leave Ana");
    }

    @Test
    void suggestionsListTheTypesAndOnlyOperatorsSeeTheOtherCommands() {
        join("Bea");
        // The argument is quoted so its trailing space reaches the suggester, which then offers
        // every type. The count of 30 comes from splitting the comma-separated list.
        String all = run("suggest \"/Symbioses Bea \"");
        assertEquals(30, all.split(", ").length, all);
        assertTrue(all.contains("Death Angel") && all.contains("Venom") && all.contains("Xenocive"), all);
        // Unquoted, "h" acts as a prefix: only types whose names start with h come back.
        assertEquals("[suggestions] Host Rider, Hybrid\n", run("suggest /Symbioses Bea h"));
        // The meteor command shares the type argument, and "death " with its space still narrows
        // the list to Death Angel.
        assertEquals("[suggestions] Death Angel\n", run("suggest \"/symbiotemeteor Bea death \""));
        // Dev, the operator, sees all four commands starting with "Sym", lower-case symbiotemeteor
        // included. A plain player sees only Symbioses, and an operator command typed by one is
        // reported as unknown.
        assertEquals("[suggestions] Symbioses, SymbiosesBodyReturn, SymbiosesUnbond, symbiotemeteor\n", run("suggest /Sym"));
        assertEquals("[suggestions] Symbioses\n", run("as Bea suggest /Sym"));
        assertTrue(run("as Bea /SymbiosesUnbond").contains("Unknown command"));
        run("leave Bea");
    }

    @Test
    void symbiosesRefusesUnknownTypesAndNonOperatorsTurningOthers() {
        join("Cal");
        join("Dan");
        // An unknown type is reported to the sender, Dev, not to the named player.
        assertTrue(run("/Symbioses Cal blob").contains("[chat Dev] Unknown Symbiote type: blob"));
        // A non-operator may only name themself. The refusal goes to Dan, and Cal staying visible
        // shows nothing was applied.
        assertTrue(run("as Dan /Symbioses Cal venom").contains("[chat Dan] You may only transform yourself unless you are an operator"));
        assertFalse(find("'Cal'").contains("invisible"));
        assertTrue(run("as Dan /Symbioses Dan riot").contains("[chat Dan] You transformed into Riot Symbiote"));
        assertTrue(find("'Dan'").contains("invisible"));
        run("/SymbiosesBodyReturn Dan", "leave Cal", "leave Dan");
    }

    @Test
    void bodyReturnRestoresThePlayerBondedOrNot() {
        join("Eve");
        // (?s) lets .* cross newlines, so the id after "as #" is pulled from anywhere in the
        // multi-line summon output.
        String zombie = run("/summon minecraft:zombie 3 65 0").replaceFirst("(?s).*as #(\\d+).*", "$1");
        run("/Symbioses Eve phage", "tick 1");
        // First case: transformed but not bonded. The restore removes the Phage body and makes Eve
        // visible again.
        assertTrue(run("/SymbiosesBodyReturn Eve", "tick 1").contains("[chat Dev] Restored Eve to their original player body"));
        assertFalse(find("'Eve'").contains("invisible"));
        assertEquals("", find("'Phage Symbiote'"));
        // Second case: Eve uses the zombie by its id and is bonded on the next tick. Restoring
        // must also end that bond, which is why the later unbond finds nothing to release.
        assertTrue(run("/Symbioses Eve phage", "tick 1", "as Eve use " + zombie, "tick 2").contains("[chat Eve] Bonded to"));
        assertTrue(run("/SymbiosesBodyReturn Eve", "tick 1").contains("Restored Eve to their original player body"));
        assertFalse(find("'Eve'").contains("invisible"));
        assertEquals("", find("'Phage Symbiote'"));
        assertTrue(run("/SymbiosesUnbond Eve").contains("Eve is not a bonded symbiote or bonded host"));
        run("leave Eve", "/kill @e[type=minecraft:zombie]");
    }

    @Test
    void unbondReleasesTheSenderAControllerOrTheHostOfOne() {
        String fay = join("Fay");
        join("Gus");
        String zombie = run("/summon minecraft:zombie -3 65 0").replaceFirst("(?s).*as #(\\d+).*", "$1");
        // a host named: its controller is released and told
        run("/Symbioses Gus venom", "tick 1", "as Gus use " + fay, "tick 2");
        String out = run("/SymbiosesUnbond Fay");
        assertTrue(out.contains("[chat Gus] Your Symbiote bond was released by command") && out.contains("[chat Dev] Released the Symbiote bond for Gus"), out);
        // A second unbond on Fay finds nothing, so the bond is gone on both sides.
        assertTrue(run("/SymbiosesUnbond Fay").contains("Fay is not a bonded symbiote or bonded host"));
        // the controller named
        run("/Symbioses Fay carnage", "tick 1", "as Fay use " + zombie, "tick 2");
        assertTrue(run("/SymbiosesUnbond Fay").contains("[chat Dev] Released the Symbiote bond for Fay"));
        // the sender (Dev)
        assertTrue(run("/SymbiosesUnbond").contains("[chat Dev] You are not bonded to a host"));
        run("/Symbioses Dev toxin", "tick 1", "use " + zombie, "tick 2");
        assertTrue(run("/SymbiosesUnbond", "tick 1").contains("[chat Dev] The Symbiote bond was released"));
        // After the release the Toxin body is listed with data again, meaning Dev is back in the
        // native body rather than the host.
        assertTrue(find("'Toxin Symbiote'").contains("data"), "back in its native body");
        // Every body is returned before the players leave, and the final tick lets the server
        // process it.
        run("/SymbiosesBodyReturn Dev", "/SymbiosesBodyReturn Fay", "/SymbiosesBodyReturn Gus", "leave Fay", "leave Gus", "tick 1");
    }

    @Test
    void symbiotemeteorSealsInTheNearestMeteorBlockUntilItBreaks() {
        join("Hal");
        join("Ivy");
        // The type is checked first. A valid type with no meteor placed yet reports the 7000-block
        // search limit instead.
        assertTrue(run("/symbiotemeteor Hal blob").contains("Unknown Symbiote type: blob"));
        assertTrue(run("/symbiotemeteor Hal venom").contains("No symbiote meteor Mysterious Block was found within 7000 blocks of Hal"));
        // 7071 blocks away: out of reach
        run("/place structure fsang:meteor_symbiote 5000 65 5000");
        assertTrue(run("/symbiotemeteor Hal venom").contains("No symbiote meteor Mysterious Block was found within 7000 blocks of Hal"));
        assertFalse(find("'Hal'").contains("invisible"), "nothing changes on an error");
        // Two meteors are now within reach, at 10,10 and -6,-6. Hal is sealed in the nearer one,
        // which the mined block at -6 64 -6 shows to be the second.
        run("/place structure fsang:meteor_symbiote 10 65 10", "/place structure fsang:meteor_symbiote -6 65 -6");
        String out = run("/symbiotemeteor Hal Scorn");
        assertTrue(out.contains("[chat Hal] You transformed into Scorn Symbiote") && out.contains("[chat Hal] You were sealed inside a Mysterious Block")
                && out.contains("[chat Dev] Hal was sealed in the nearest symbiote meteor as Scorn"), out);
        // Hal is teleported out, yet two ticks later he is back at -5.50, 64.35, -5.50 with no
        // gravity. The captive is held inside the block, and the body stays with him.
        run("/tp Hal -5.5 65 -3.5", "tick 2");
        assertTrue(find("'Hal'").contains("at (-5.50, 64.35, -5.50) health 20.0/20.0 invisible no-gravity"), "held in the block");
        assertTrue(find("'Scorn Symbiote'").contains("at (-5.50, 64.35, -5.50)"));
        // punched bare-handed by its captive: released at once
        assertTrue(run("as Hal mine -6 64 -6").contains("[chat Hal] The Mysterious Block broke and released you"));
        // After the release Hal stands at 65.10, above the block, and is still invisible in the
        // Scorn form.
        assertTrue(find("'Hal'").contains("at (-5.50, 65.10, -5.50) health 20.0/20.0 invisible data"), find("'Hal'"));
        // broken by another player: released when the server runs the queued break
        run("/symbiotemeteor Ivy fang");
        // Ivy is sealed in the other meteor, whose block is at 10 64 10.
        assertTrue(find("'Ivy'").contains("at (10.50, 64.35, 10.50)"), find("'Ivy'"));
        assertFalse(run("mine 10 64 10").contains("released you"));
        assertTrue(run("tick 1").contains("[chat Ivy] The Mysterious Block broke and released you"));
        assertTrue(find("'Ivy'").contains("at (10.50, 65.10, 10.50)"), find("'Ivy'"));
        run("/SymbiosesBodyReturn Hal", "/SymbiosesBodyReturn Ivy", "leave Hal", "leave Ivy");
    }
}
