/*
 * Checks which chat lines the mod hides and how it routes voice packets, read from the console's
 * "[chat ...]" and "[voice] X speaks: ..." output. The routing changes as Dev's symbiote is bonded
 * to players or mobs and switched between modes. It also checks which kills are counted. Each test
 * records the players it joins in joined, and after every test cleanUp unbonds and makes each of
 * them leave. wheel picks a mode by holding the mode wheel key, moving the mouse by raw pixels and
 * clicking. kill repeats attacks until the target's list line shows zero health.
 */
package com.elroza.symbioses;

import static com.elroza.symbioses.Console.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Voice chat routing through the mod's voice chat plugin (console `speak`), and the Remorphed kill hook. */
class VoiceAndKillsTest {
    /**
     * JUnit creates a new instance for each test method by default, so this list starts empty in
     * every test.
     */
    private final List<String> joined = new ArrayList<>();

    /**
     * The name is recorded before joining, so cleanUp still removes the player if a later step
     * fails.
     */
    private String join(String name) { joined.add(name); return id(run("join " + name)); }

    /** Picks a mode wheel entry at (dx, dy) raw mouse pixels from the centre. */
    private static void wheel(int dx, int dy) { run("key mode_wheel down", "tick", "look " + dx + " " + dy, "tick", "click left", "key mode_wheel up", "tick 2"); }

    /**
     * Trimmed so that assertEquals compares the single voice line exactly.
     */
    private static String speak(String name) { return run("speak " + name).trim(); }

    @AfterEach
    void cleanUp() {
        // Unbonds and waits five ticks before the recorded players leave.
        run("key unbond", "tick 5");
        joined.forEach(name -> run("leave " + name));
    }

    @Test
    void symbioteVoiceLinesAreHiddenFromChatAndTheSecondaryAbilityLineOnlyWhileBonded() {
        String secondary = "/tellraw Dev \"You feel your secondary ability being removed from your system.\"";
        // A line shaped like a symbiote's voice, "<Name> text", is hidden even with no bond.
        assertTrue(run("/tellraw Dev \"<Venom> We are Venom\"").contains("[chat Dev hidden] <Venom> We are Venom"));
        assertTrue(run(secondary).contains("[chat Dev] You feel"), "shown while not bonded");
        // Dev takes the venom form and uses a summoned zombie, and after that the
        // secondary-ability line must be hidden.
        String zombie = id(run("/Symbioses Dev venom", "/summon minecraft:zombie 2 65 0"));
        run("tick 2", "use " + zombie, "tick 3");
        assertTrue(run(secondary).contains("[chat Dev hidden] You feel"), "hidden while bonded");
        // A JSON text component that is no voice line must still be shown.
        assertTrue(run("/tellraw Dev {\"text\":\"Hello there\"}").contains("[chat Dev] Hello there"));
        // Bea is recorded first, so cleanUp also removes the client that connect gives her.
        joined.add("Bea");
        run("connect Bea");
        assertTrue(run("/tellraw Bea \"<Death Angel> Fly\"").contains("[chat Bea hidden] <Death Angel> Fly"), "on a client of its own too");
    }

    @Test
    void privateSymbioteVoiceWithoutRouteIsCancelledButNoPlayerConnectionPasses() {
        join("Pia");
        // With no symbiote form, a joined player's voice reaches Dev normally.
        assertEquals("[voice] Pia speaks: heard near by Dev", speak("Pia"));
        run("/Symbioses Dev venom", "tick 2");
        // In venom form with no bond, Dev's own voice must be cancelled.
        assertEquals("[voice] Dev speaks: cancelled", speak("Dev"));
        // A speaker with no player connection is passed on, not cancelled, even though nobody
        // hears it.
        assertEquals("[voice] Ghost (no player connection) speaks: heard near by nobody", speak("Ghost"));
    }

    @Test
    void bondedSymbioteIsHeardOnlyByItsHostPlayerOrByNobody() {
        // Bonded to the player Hana, Dev's voice must reach only Hana, as a private copy. Bonded
        // to a zombie, it must be cancelled with no copy at all.
        bond(join("Hana"), 2);
        assertEquals("[voice] Dev speaks: cancelled; private copy to Hana", speak("Dev"));
        run("key unbond", "tick 5");
        bond(id(run("/summon minecraft:zombie 3 65 0")), 2);
        assertEquals("[voice] Dev speaks: cancelled", speak("Dev"));
    }

    @Test
    void silencedArachnidHostSendsNothing() {
        String host = join("Ara");
        run("/superpower add Ara fsang:spiderman");
        bond(host, 2);
        // With the spiderman superpower added, take_give_control must cancel the host's voice, and
        // a second press must restore normal hearing.
        run("key take_give_control", "tick 2");
        assertEquals("[voice] Ara speaks: cancelled", speak("Ara"));
        run("key take_give_control", "tick 2");
        assertEquals("[voice] Ara speaks: heard near by Dev", speak("Ara"));
    }

    @Test
    void possessedHostInFullFormIsHeardByItsControllerAloneUnlessHalfFace() {
        bond(join("Finn"), 2);
        // After ability_1, the host's voice must go privately to Dev alone.
        run("key palladium.ability_1", "tick 2");
        assertEquals("[voice] Finn speaks: cancelled; private copy to Dev", speak("Finn"));
        wheel(201, -116); // half face: 2nd of the 6 full-form entries
        // In half face, voices in both directions must be heard normally.
        assertEquals("[voice] Finn speaks: heard near by Dev", speak("Finn"));
        assertEquals("[voice] Dev speaks: heard near by Finn", speak("Dev"));
    }

    @Test
    void roamingControllerGetsAPrivateCopyOfItsHostsVoice() {
        bond(join("Rory"), 2);
        // Before the mode change, the host's voice is only heard near by, with no copy.
        assertEquals("[voice] Rory speaks: heard near by Dev", speak("Rory"));
        wheel(181, -145); // tendril (roaming) mode: 2nd of 7 entries
        assertEquals("[voice] Rory speaks: heard near by Dev; private copy to Dev", speak("Rory"));
    }

    @Test
    void headModeVoicePassesUnchanged() {
        bond(join("Hugo"), 2);
        wheel(0, -232); // head mode: the top entry
        // In head mode, Dev's voice must stay heard near by the host, with no private copy.
        assertEquals("[voice] Dev speaks: heard near by Hugo", speak("Dev"));
    }

    private static boolean alive(String id) {
        // Alive means there is a list line starting "#id " without "health 0.0/". The trailing
        // space keeps #12 from matching #123.
        return run("list").lines().anyMatch(l -> l.startsWith("#" + id + " ") && !l.contains("health 0.0/"));
    }

    private static void kill(String killer, String id) {
        // Attacks up to 40 times, 12 ticks apart, and stops as soon as the target is dead, then
        // asserts that it died.
        for (int i = 0; i < 40 && alive(id); i++) run("as " + killer + " attack " + id, "tick 12");
        assertFalse(alive(id), "#" + id + " killed");
    }

    @Test
    void killingAnFsangSpawnedSymbioteCountsNothing() {
        join("Kira");
        // The fsang:symbiote_spawn tag and the exact name "Symbiote" must each exempt a
        // silverfish, so Kira gets no kill line at all.
        kill("Kira", id(run("/summon minecraft:silverfish 1 65 0 {Tags:[\"fsang:symbiote_spawn\"]}")));
        kill("Kira", id(run("/summon minecraft:silverfish 1 65 0 {CustomName:'\"Symbiote\"'}")));
        assertFalse(run("list").contains("remorphed kills of Kira"));
    }

    @Test
    void killingAnyOtherMobCounts() {
        join("Kai");
        // The longer name "Symbiote Pet" must count, and so must a zombie carrying the tag that
        // exempted a silverfish.
        kill("Kai", id(run("/summon minecraft:silverfish 1 65 0 {CustomName:'\"Symbiote Pet\"'}")));
        kill("Kai", id(run("/summon minecraft:zombie 1 65 0 {Tags:[\"fsang:symbiote_spawn\"]}")));
        // orElse("") turns a missing kills line into a failed assertion whose message is empty.
        String kills = run("list").lines().filter(l -> l.startsWith("remorphed kills of Kai:")).findFirst().orElse("");
        assertTrue(kills.contains("minecraft:silverfish=1") && kills.contains("minecraft:zombie=1"), kills);
    }
}
